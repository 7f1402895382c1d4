package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "focusinfo" extension for RTP header.
 */
public final class OLYCameraRtpHeaderFocusinfoExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "focusinfo";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    /**
     * Enum for focus mode values.
     */
    public enum FocusMode {
        /**
         * Unknown value.
         */
        Unknown,
        /**
         * Single auto focusing mode (Single AF).
         */
        SingleAuto,
        /**
         * Continuous auto focusing mode (Continuous AF).
         */
        ContinuousAuto,
        /**
         * Manual focusing mode.
         */
        Manual
    }

    private FocusMode mFocusMode;

    /**
     * Returns the current focus mode.
     * @return The current focus mode.
     */
    public FocusMode focusMode() {
        return mFocusMode;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderFocusinfoExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // One unsigned 16-bit field. Wire values 0, 1 and 2 do not equal the enum ordinals, since
        // Unknown comes first, so values are mapped by switch.
        int focusMode = buffer.getUint16();

        switch (focusMode) {
            case 0:
                mFocusMode = FocusMode.SingleAuto;
                break;
            case 1:
                mFocusMode = FocusMode.ContinuousAuto;
                break;
            case 2:
                mFocusMode = FocusMode.Manual;
                break;
            // Any other value gives Unknown without logging, so focusMode() never returns null.
            default:
                mFocusMode = FocusMode.Unknown;
                break;
        }
    }
}
