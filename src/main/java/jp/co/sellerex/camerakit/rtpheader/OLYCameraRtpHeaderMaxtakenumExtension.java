package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about remaining recordable static images.
 * </p>
 */
public final class OLYCameraRtpHeaderMaxtakenumExtension extends OLYCameraRtpHeaderExtension {
    private long mRemainingRecordableImages;

    /**
     * <p>
     * Returns the remaining recordable static images.
     * </p>
     *
     * @return Remaining recordable static images.
     */
    public long remainingRecordableImages() {
        return mRemainingRecordableImages;
    }

    public OLYCameraRtpHeaderMaxtakenumExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // The unsigned 32-bit count is kept in a long, so counts above Integer.MAX_VALUE stay
        // positive.
        mRemainingRecordableImages = buffer.getUint32();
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
        return "maxtakenum";
    }
}
