/*
 * Callback that receives the camera and the name of a status that changed.
 */
package jp.co.sellerex.camerakit;

/**
 * The listener for the camera status.
 */
public interface OLYCameraStatusListener {

    void onUpdateStatus(OLYCamera camera, String name);

}
