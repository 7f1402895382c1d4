package jp.co.sellerex.camerakit.rtpheader;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * <p>
 * Represents the extension about the storage medium status.
 * </p>
 */
public final class OLYCameraRtpHeaderMntmediainfoExtension extends OLYCameraRtpHeaderExtension {
    private boolean mIsMediaMounted;
    private boolean mIsMediaFull;
    private boolean mIsMediaReadOnly;
    private boolean mIsMediaError;
    private boolean mIsMediaBusy;

    /**
     * <p>
     * Returns whether a storage medium is mounted.
     * </p>
     *
     * @return Whether a storage medium is mounted.
     */
    public boolean isMediaMounted() {
        return mIsMediaMounted;
    }

    /**
     * <p>
     * Returns whether the storage medium is full.
     * </p>
     *
     * @return Whether the storage medium is full.
     */
    public boolean isMediaFull() {
        return mIsMediaFull;
    }

    /**
     * <p>
     * Returns whether the storage medium is read-only.
     * </p>
     *
     * @return Whether the storage medium is read-only.
     */
    public boolean isMediaReadOnly() {
        return mIsMediaReadOnly;
    }

    /**
     * <p>
     * Returns whether the storage medium has an error.
     * </p>
     *
     * @return Whether the storage medium has an error.
     */
    public boolean isMediaError() {
        return mIsMediaError;
    }

    /**
     * <p>
     * Returns whether the storage medium is busy.
     * </p>
     *
     * @return Whether the storage medium is busy.
     */
    public boolean isMediaBusy() {
        return mIsMediaBusy;
    }

    public OLYCameraRtpHeaderMntmediainfoExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // A single 32-bit status word. Bits above 0x20 are ignored.
        long mediaStatus = buffer.getUint32();

        // Mounted requires both 0x01 and 0x02, so either bit alone reads as not mounted. The other
        // flags are independent bits and are decoded even when not mounted. For example, 0x05
        // gives not mounted and full.
        mIsMediaMounted = (mediaStatus & (0x01 | 0x02)) == (0x01 | 0x02);
        mIsMediaFull = (mediaStatus & 0x04) == 0x04;
        mIsMediaReadOnly = (mediaStatus & 0x08) == 0x08;
        mIsMediaError = (mediaStatus & 0x10) == 0x10;
        mIsMediaBusy = (mediaStatus & 0x20) == 0x20;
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
        return "mntmediainfo";
    }
}
