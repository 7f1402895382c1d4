/*
 * Receives a camera and the name of a property whose value was updated.
 */
package jp.co.sellerex.camerakit;

/**
 * The listener for camera property values.
 */
public interface OLYCameraPropertyListener {

    void onUpdateCameraProperty(OLYCamera camera, String name);

}
