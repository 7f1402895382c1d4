package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about ISO sensitivity.
 * </p>
 */
public final class OLYCameraRtpHeaderIsospeedvalueExtension extends OLYCameraRtpHeaderExtension {
    private float mCurrentIsoSpeed;
    private boolean mCurrentIsoSpeedIsHidden;
    private boolean mCurrentIsoSpeedIsLow;
    private boolean mAutoIsoSpeed;
    private boolean mAutoIsoSpeedWarning;

    /**
     * <p>
     * Returns whether current ISO value is low or not.
     * </p>
     *
     * @return Whether current ISO value is low or not.
     */
    public boolean isCurrentIsoSpeedIsLow() {
        return mCurrentIsoSpeedIsLow;
    }

    /**
     * <p>
     * Returns current ISO sensitivity.
     * </p>
     *
     * @return Current ISO sensitivity.
     */
    public float currentIsoSpeed() {
        return mCurrentIsoSpeed;
    }

    /**
     * <p>
     * Returns whether current ISO sensitivity is hidden or not.
     * </p>
     *
     * @return Whether current ISO sensitivity is hidden or not.
     */
    public boolean currentIsoSpeedIsHidden() {
        return mCurrentIsoSpeedIsHidden;
    }

    /**
     * <p>
     * Returns whether auto ISO sensitivity was set or not.
     * </p>
     *
     * @return Whether auto ISO sensitivity was set or not.
     */
    public boolean isAutoIsoSpeed() {
        return mAutoIsoSpeed;
    }

    /**
     * <p>
     * Returns auto adjust warning.
     * </p>
     *
     * @return Whether auto adjust warning.
     */
    public boolean isAutoIsoSpeedWarning() {
        return mAutoIsoSpeedWarning;
    }

    public OLYCameraRtpHeaderIsospeedvalueExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);
        int autoIsoSpeed;
        int autoIsoSpeedWarning;

        // The unsigned 32-bit value is stored as a float. Floats hold whole numbers up to 2^24
        // exactly, so the comparisons with 65534 (low) and 65535 (hidden) are exact. The float
        // keeps the raw number even when one of those flags is set.
        mCurrentIsoSpeed = buffer.getUint32();
        mCurrentIsoSpeedIsLow = (mCurrentIsoSpeed == 65534.0f);
        mCurrentIsoSpeedIsHidden = (mCurrentIsoSpeed == 65535.0f);

        // Only 1 turns auto ISO on. Any value other than 0 or 1 is treated as off and logged
        // rather than rejected.
        autoIsoSpeed = buffer.getUint16();
        switch (autoIsoSpeed) {
            case 0:
                mAutoIsoSpeed = false;
                break;
            case 1:
                mAutoIsoSpeed = true;
                break;
            default:
                mAutoIsoSpeed = false;
                Log.d(this.toString(), String.format("Unknown status: autoIsoSpeed=%d", autoIsoSpeed));
                break;
        }

        // Skips the two bytes after the 16-bit auto flag so that the warning field is read from
        // byte 8 of the extension. Dropping this would shift the read.
        buffer.skip(2);
        // A value above Integer.MAX_VALUE becomes negative after the cast, so it lands in the
        // default branch and is treated as no warning.
        autoIsoSpeedWarning = (int) buffer.getUint32();
        switch (autoIsoSpeedWarning) {
            case 0:
                mAutoIsoSpeedWarning = false;
                break;
            case 1:
                mAutoIsoSpeedWarning = true;
                break;
            default:
                mAutoIsoSpeedWarning = false;
                Log.d(this.toString(), String.format("Unknown status: autoIsoSpeedWarning=%d", autoIsoSpeedWarning));
                break;
        }
    }

    /**
     * <p>
     * Returns the key of this extension.
     * </p>
     *
     * @return Key of this extension.
     */
    @Override
    public String getKey() {
        return "isospeedvalue";
    }
}
