/*
 * Callback receiving each live view frame as raw bytes plus a metadata map.
 */
package jp.co.sellerex.camerakit;

import java.util.Map;

/**
 * The listener for live view images.
 */
public interface OLYCameraLiveViewListener {

    void onUpdateLiveView(OLYCamera camera, byte[] data, Map<String, Object> metadata);

}
