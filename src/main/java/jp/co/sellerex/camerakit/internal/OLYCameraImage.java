/*
 * Holds one image's bytes together with a mutable metadata map that callers fill through
 * getMetadata.
 */
package jp.co.sellerex.camerakit.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OLYCameraImage {
    private byte[] mData;
    private Map<String, Object> mMetadata;

    public OLYCameraImage(byte[] data, int offset, int length) {
        // The slice is copied, so later writes to data do not change this image, while the
        // one-argument constructor keeps the caller's array.
        mData = Arrays.copyOfRange(data, offset, offset + length);
        mMetadata = new HashMap<>();
    }

    public OLYCameraImage(byte[] data) {
        mData = data;
        mMetadata = new HashMap<>();
    }

    public byte[] getData() {
        return mData;
    }

    public Map<String, Object> getMetadata() {
        return mMetadata;
    }
}
