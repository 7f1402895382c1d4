package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about measured value of zoom lens.
 * </p>
 */
public final class OLYCameraRtpHeaderZoominfoExtension extends OLYCameraRtpHeaderExtension {
    private int mFocalLengthAtWide;
    private int mFocalLengthAtTele;
    private int mFocalLength;

    /**
     * <p>
     * Returns the zoom focal length at the wide end.
     * </p>
     *
     * @return Zoom focal length at the wide end.
     */
    public int getFocalLengthAtWide() {
        return mFocalLengthAtWide;
    }

    /**
     * <p>
     * Returns the zoom focal length at the tele end.
     * </p>
     *
     * @return Zoom focal length at the tele end.
     */
    public int getFocalLengthAtTele() {
        return mFocalLengthAtTele;
    }

    /**
     * <p>
     * Returns the current zoom focal length.
     * </p>
     *
     * @return Current zoom focal length.
     */
    public int getFocalLength() {
        return mFocalLength;
    }

    public OLYCameraRtpHeaderZoominfoExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);
        int focalLengthAtWide;
        int focalLengthAtTele;
        int focalLength;

        // The first two bytes are skipped. On the wire the current length sits between the wide
        // and tele ends, so the read order differs from the field order.
        buffer.skip(2);
        focalLengthAtWide = buffer.getUint16();
        focalLength = buffer.getUint16();
        focalLengthAtTele = buffer.getUint16();

        // The values are unsigned 16-bit numbers, 0 to 65535, stored without unit conversion.
        mFocalLengthAtWide = focalLengthAtWide;
        mFocalLength = focalLength;
        mFocalLengthAtTele = focalLengthAtTele;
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
        return "zoominfo";
    }
}
