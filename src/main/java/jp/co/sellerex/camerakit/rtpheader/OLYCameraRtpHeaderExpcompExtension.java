package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "expcomp" extension for RTP header.
 */
public final class OLYCameraRtpHeaderExpcompExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "expcomp";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    private float mMaximumExposureCompensation;

    /**
     * Returns the maximum exposure compensation value.
     * @return The maximum exposure compensation value.
     */
    public float maximumExposureCompensation() {
        return mMaximumExposureCompensation;
    }

    private float mMinimumExposureCompensation;

    /**
     * Returns the minimum exposure compensation value.
     * @return The minimum exposure compensation value.
     */
    public float minimumExposureCompensation() {
        return mMinimumExposureCompensation;
    }

    private float mCurrentExposureCompensation;

    /**
     * Returns the current exposure compensation value.
     * @return The current exposure compensation value.
     */
    public float currentExposureCompensation() {
        return mCurrentExposureCompensation;
    }

    private boolean mCurrentExposureCompensationIsHidden;

    /**
     * Returns a boolean value for the extension is not supported by the method.
     * When the return value is true, the extension will be not exists.
     * When the extension is not exists,
     * {@link #maximumExposureCompensation maximumExposureCompensation},
     * {@link #minimumExposureCompensation minimumExposureCompensation}, and
     * {@link #currentExposureCompensation currentExposureCompensation}
     * methods always return 0 (zero).
     * @return A boolean for the extension is not supported by the method.
     * @see maximumExposureCompensation
     * @see minimumExposureCompensation
     * @see currentExposureCompensation
     */
    public boolean currentExposureCompensationIsHidden() {
        return mCurrentExposureCompensationIsHidden;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderExpcompExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // Three signed 32-bit words in tenths: maximum, minimum and current. They are signed
        // because compensation can be negative.
        long expcomp10x_max = (long)buffer.getSint32();
        long expcomp10x_min = (long)buffer.getSint32();
        long expcomp10x_cur = (long)buffer.getSint32();

        // Only all three being zero marks the value as hidden. A current value of 0 with a nonzero
        // range is a real 0.0 and is not hidden.
        if (expcomp10x_max == 0 && expcomp10x_min == 0 && expcomp10x_cur == 0) {
            mMaximumExposureCompensation = 0;
            mMinimumExposureCompensation = 0;
            mCurrentExposureCompensation = 0;
            mCurrentExposureCompensationIsHidden = true;
        } else {
            // Float division keeps one decimal place. Example: 30 gives 3.0, and -17 gives -1.7.
            mMaximumExposureCompensation = ((float) expcomp10x_max) / 10;
            mMinimumExposureCompensation = ((float) expcomp10x_min) / 10;
            mCurrentExposureCompensation = ((float) expcomp10x_cur) / 10;
            mCurrentExposureCompensationIsHidden = false;
        }
    }
}
