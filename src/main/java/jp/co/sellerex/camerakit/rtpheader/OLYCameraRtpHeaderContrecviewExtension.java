package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "contrecview" extension for RTP header.
 */
public final class OLYCameraRtpHeaderContrecviewExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "contrevciew";

    /**
     * Stored in the header's map under exactly this string, which equals
     * CONTRECVIEW_EXTENSION_KEY; look it up through that constant.
     */
    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    /**
     * Frame size (Byte) of record view image.
     */
    protected long mImageFrameSize;

    /**
     * Returns the frame size of the record view image in bytes.
     * @return The frame size of the record view image.
     */
    public long imageFrameSize() {
        return mImageFrameSize;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderContrecviewExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // One unsigned 32-bit word, kept as long so sizes up to 4294967295 stay positive.
        mImageFrameSize = buffer.getUint32();
    }
}
