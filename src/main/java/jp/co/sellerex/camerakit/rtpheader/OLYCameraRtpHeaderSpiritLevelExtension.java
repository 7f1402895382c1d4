package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about spirit level information.
 * </p>
 */
public final class OLYCameraRtpHeaderSpiritLevelExtension extends OLYCameraRtpHeaderExtension {
    private boolean mIsRollAngleReliable;
    private boolean mIsPitchAngleReliable;
    private int mPosition;
    private float mRollAngleInDegrees;
    private float mPitchAngleInDegrees;

    /**
     * <p>
     * Returns whether device roll angle is reliable.
     * </p>
     *
     * @return Whether device roll angle is reliable.
     */
    public boolean isRollAngleReliable() {
        return mIsRollAngleReliable;
    }

    /**
     * <p>
     * Returns whether device pitch angle is reliable.
     * </p>
     *
     * @return Whether device pitch angle is reliable.
     */
    public boolean isPitchAngleReliable() {
        return mIsPitchAngleReliable;
    }

    /**
     * <p>
     * Returns the device position.
     * </p>
     *
     * @return Position.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * <p>
     * Returns device roll angle.
     * </p>
     *
     * @return Roll angle.
     */
    public float getRollAngleInDegrees() {
        return mRollAngleInDegrees;
    }

    /**
     * <p>
     * Returns device pitch angle.
     * </p>
     *
     * @return Pitch angle.
     */
    public float getPitchAngleInDegrees() {
        return mPitchAngleInDegrees;
    }

    public OLYCameraRtpHeaderSpiritLevelExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        int dataSupport = buffer.getUint16();
        // The position is passed through without mapping.
        int position = buffer.getUint16();
        // Both angles are read as unsigned 32-bit values, so the converted degrees are never
        // negative. For example, 453 gives about 45.3 degrees.
        long rollAngleInTenthsOfDegree = buffer.getUint32();
        long pitchAngleInTenthsOfDegree = buffer.getUint32();

        // Bit 0x01 of the support word marks roll as reliable and bit 0x02 marks pitch. Both
        // angles are converted even when their bit is clear.
        if ((dataSupport & 0x01) == 0x01) {
            mIsRollAngleReliable = true;
        } else {
            mIsRollAngleReliable = false;
        }

        if ((dataSupport & 0x02) == 0x02) {
            mIsPitchAngleReliable = true;
        } else {
            mIsPitchAngleReliable = false;
        }

        mPosition = position;
        mRollAngleInDegrees = rollAngleInTenthsOfDegree * 0.1f;
        mPitchAngleInDegrees = pitchAngleInTenthsOfDegree * 0.1f;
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
        return "levelvial";
    }
}
