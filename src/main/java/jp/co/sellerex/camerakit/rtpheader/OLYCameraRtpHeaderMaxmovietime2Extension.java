package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about remaining movie recordable time.
 * </p>
 */
public final class OLYCameraRtpHeaderMaxmovietime2Extension extends OLYCameraRtpHeaderExtension {
    private long mRemainingRecordingTime;

    /**
     * <p>
     * Returns the remaining movie recordable time.
     * </p>
     *
     * @return Remaining movie recordable time.
     */
    public long getRemainingRecordableTime() {
        return mRemainingRecordingTime;
    }

    public OLYCameraRtpHeaderMaxmovietime2Extension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);
        long value4bytes = buffer.getUint32();
        long value2bytes = buffer.getUint16();

        // Builds a 48-bit value whose upper 16 bits come from the field read second. For example,
        // 0x0010 low and 0x0001 high gives 0x1_00000010 = 4294967312. value2bytes must stay a
        // long, because an int shifted by 32 is left unchanged in Java.
        mRemainingRecordingTime = (value2bytes << 32) | value4bytes;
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
        return "maxmovietime2";
    }
}
