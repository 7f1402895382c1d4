package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about video orientation.
 * </p>
 */
public final class OLYCameraRtpHeaderRotationExtension extends OLYCameraRtpHeaderExtension {
    private int mImageOrientation;

    /**
     * <p>
     * Returns the image orientation.
     * </p>
     *
     * @return Image orientation.
     */
    public int imageOrientation() {
        return mImageOrientation;
    }

    public OLYCameraRtpHeaderRotationExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // The unsigned value is passed through unmapped. Values above Integer.MAX_VALUE become
        // negative after the cast.
        mImageOrientation = (int)buffer.getUint32();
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
        return "rotation";
    }
}
