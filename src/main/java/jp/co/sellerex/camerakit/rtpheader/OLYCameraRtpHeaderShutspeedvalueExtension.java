package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about shutter speed.
 * </p>
 */
public final class OLYCameraRtpHeaderShutspeedvalueExtension extends OLYCameraRtpHeaderExtension {
    /**
     * <p>
     * An enumeration that represents a shutter speed mode.
     * </p>
     */
    public enum ShutterSpeedMode {
        Unknown,
        Normal;
    }

    /**
     * This stays null when all six shutter fields are zero, because that branch of the constructor
     * never assigns it.
     */
    private ShutterSpeedMode mShutterSpeedMode;
    private float mMaximumShutterSpeedNumerator;
    private float mMaximumShutterSpeedDenominator;
    private float mMinimumShutterSpeedNumerator;
    private float mMinimumShutterSpeedDenominator;
    private float mCurrentShutterSpeedNumerator;
    private float mCurrentShutterSpeedDenominator;
    private boolean mCurrentShutterSpeedIsHidden;

    /**
     * <p>
     * Returns the shutter speed mode.
     * </p>
     *
     * @return Shutter speed mode.
     */
    public ShutterSpeedMode shutterSpeedMode() {
        return mShutterSpeedMode;
    }

    /**
     * <p>
     * Returns the maximum numerator of the shutter speed.
     * </p>
     *
     * @return Maximum numerator of the shutter speed.
     */
    public float maximumShutterSpeedNumerator() {
        return mMaximumShutterSpeedNumerator;
    }

    /**
     * <p>
     * Returns the maximum denominator of the shutter speed.
     * </p>
     *
     * @return Maximum denominator of the shutter speed.
     */
    public float maximumShutterSpeedDenominator() {
        return mMaximumShutterSpeedDenominator;
    }

    /**
     * <p>
     * Returns the minimum numerator of the shutter speed.
     * </p>
     *
     * @return Minimum numerator of the shutter speed.
     */
    public float minimumShutterSpeedNumerator() {
        return mMinimumShutterSpeedNumerator;
    }

    /**
     * <p>
     * Returns the minimum denominator of the shutter speed.
     * </p>
     *
     * @return Minimum denominator of the shutter speed.
     */
    public float minimumShutterSpeedDenominator() {
        return mMinimumShutterSpeedDenominator;
    }

    /**
     * <p>
     * Returns the current numerator of the shutter speed.
     * </p>
     *
     * @return Current numerator of the shutter speed.
     */
    public float currentShutterSpeedNumerator() {
        return mCurrentShutterSpeedNumerator;
    }

    /**
     * <p>
     * Returns the current denominator of the shutter speed.
     * </p>
     *
     * @return Current denominator of the shutter speed.
     */
    public float currentShutterSpeedDenominator() {
        return mCurrentShutterSpeedDenominator;
    }

    /**
     * <p>
     * Returns whether the current numerator or denominator of the shutter speed is hidden or not.
     * </p>
     *
     * @return Whether current numerator or denominator of the shutter speed is hidden or not.
     */
    public boolean currentShutterSpeedIsHidden() {
        return mCurrentShutterSpeedIsHidden;
    }

    public OLYCameraRtpHeaderShutspeedvalueExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);
        int maximumShutterSpeedNumerator;
        int maximumShutterSpeedDenominator;
        int minimumShutterSpeedNumerator;
        int minimumShutterSpeedDenominator;
        int currentShutterSpeedNumerator;
        int currentShutterSpeedDenominator;

        // Six unsigned 16-bit fields are read in this order: maximum, minimum, current, each as
        // numerator then denominator. Changing the order swaps values between getters.
        maximumShutterSpeedNumerator = buffer.getUint16();
        maximumShutterSpeedDenominator = buffer.getUint16();
        minimumShutterSpeedNumerator = buffer.getUint16();
        minimumShutterSpeedDenominator = buffer.getUint16();
        currentShutterSpeedNumerator = buffer.getUint16();
        currentShutterSpeedDenominator = buffer.getUint16();

        // All six fields being zero means there is no shutter data. Every value becomes 0, the
        // hidden flag is set, and the mode is not assigned, so shutterSpeedMode() returns null.
        if (maximumShutterSpeedNumerator == 0 &&
                maximumShutterSpeedDenominator == 0 &&
                minimumShutterSpeedNumerator == 0 &&
                minimumShutterSpeedDenominator == 0 &&
                currentShutterSpeedNumerator == 0 &&
                currentShutterSpeedDenominator == 0) {
            mMaximumShutterSpeedNumerator = 0.0f;
            mMaximumShutterSpeedDenominator = 0.0f;
            mMinimumShutterSpeedNumerator = 0.0f;
            mMinimumShutterSpeedDenominator = 0.0f;
            mCurrentShutterSpeedNumerator = 0.0f;
            mCurrentShutterSpeedDenominator = 0.0f;
            mCurrentShutterSpeedIsHidden = true;
        } else {
            // The mode defaults to Normal. It becomes Unknown only when the current numerator
            // equals the denominator and both are 0xfffc, 0xfffd or 0xfffe. Other equal pairs,
            // such as 1/1, stay Normal.
            mShutterSpeedMode = ShutterSpeedMode.Normal;

            if (currentShutterSpeedNumerator == currentShutterSpeedDenominator) {
                switch (currentShutterSpeedNumerator) {
                    case 0xfffe:
                        mShutterSpeedMode = ShutterSpeedMode.Unknown;
                        break;

                    case 0xfffd:
                        mShutterSpeedMode = ShutterSpeedMode.Unknown;
                        break;

                    case 0xfffc:
                        mShutterSpeedMode = ShutterSpeedMode.Unknown;
                        break;
                }
            }

            // The raw numbers are copied even in Unknown mode, so the three marker values reach
            // the getters unchanged. Hidden is false whenever any field is nonzero.
            mMaximumShutterSpeedNumerator = maximumShutterSpeedNumerator;
            mMaximumShutterSpeedDenominator = maximumShutterSpeedDenominator;
            mMinimumShutterSpeedNumerator = minimumShutterSpeedNumerator;
            mMinimumShutterSpeedDenominator = minimumShutterSpeedDenominator;
            mCurrentShutterSpeedNumerator = currentShutterSpeedNumerator;
            mCurrentShutterSpeedDenominator = currentShutterSpeedDenominator;
            mCurrentShutterSpeedIsHidden = false;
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
        return "shutspeedvalue";
    }
}
