package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "focalvalue" extension for RTP header.
 */
public final class OLYCameraRtpHeaderFocalvalueExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "focalvalue";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    private float mMaximumFNumber;

    /**
     * Returns the maximum F number.
     * @return The maximum F number.
     */
    public float maximumFNumber() {
        return mMaximumFNumber;
    }

    private float mMinimumFNumber;

    /**
     * Returns the minimum F number.
     * @return The minimum F number.
     */
    public float minimumFNumber() {
        return mMinimumFNumber;
    }

    private float mCurrentFNumber;

    /**
     * Returns the current F number.
     * @return The current F number.
     */
    public float currentFNumber() {
        return mCurrentFNumber;
    }

    private boolean mCurrentFNumberIsHidden;

    /**
     * Returns a boolean value for the extension is not supported by the method.
     * When the return value is true, the extension will be not exists.
     * When the extension is not exists,
     * {@link #maximumFNumber maximumFNumber},
     * {@link #minimumFNumber minimumFNumber}, and
     * {@link #currentFNumber currentFNumber}
     * methods always return 0 (zero).
     * @return A boolean for the extension is not supported by the method.
     * @see maximumFNumber
     * @see minimumFNumber
     * @see currentFNumber
     */
    public boolean currentFNumberIsHidden() {
        return mCurrentFNumberIsHidden;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderFocalvalueExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // Three unsigned 32-bit words in tenths: maximum, minimum and current F number.
        long fnumber10x_max = buffer.getUint32();
        long fnumber10x_min = buffer.getUint32();
        long fnumber10x_cur = buffer.getUint32();

        // Only all three being zero marks the value as hidden; then all three getters return 0 and
        // the flag is true.
        if (fnumber10x_max == 0 && fnumber10x_min == 0 && fnumber10x_cur == 0) {
            mMaximumFNumber = 0;
            mMinimumFNumber = 0;
            mCurrentFNumber = 0;
            mCurrentFNumberIsHidden = true;
        } else {
            // Float division by 10. Example: 56 gives 5.6, and 220 gives 22.0.
            mMaximumFNumber = ((float) fnumber10x_max) / 10;
            mMinimumFNumber = ((float) fnumber10x_min) / 10;
            mCurrentFNumber = ((float) fnumber10x_cur) / 10;
            mCurrentFNumberIsHidden = false;
        }
    }
}
