package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "framesize" extension for RTP header.
 */
public class OLYCameraRtpHeaderFramesizeExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    protected static final String EXTENSION_KEY = "framesize";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    /**
     * Frame size (Byte) of image of current preview image
     */
    protected long mImageFrameSize;

    /**
     * Returns the frame size of the preview image in bytes.
     * @return The frame size of the preview image.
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
    public OLYCameraRtpHeaderFramesizeExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // One unsigned 32-bit word, kept as long so sizes up to 4294967295 stay positive.
        mImageFrameSize = buffer.getUint32();
    }
}
