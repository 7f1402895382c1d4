/*
 * Callback through which a camera reports a connection lost to an error, with the cause.
 */
package jp.co.sellerex.camerakit;

/**
 * The listener for the connection with the camera.
 */
public interface OLYCameraConnectionListener {

    void onDisconnectedByError(OLYCamera camera, OLYCameraKitException e);

}
