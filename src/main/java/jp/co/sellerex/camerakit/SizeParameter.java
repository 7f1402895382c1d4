/*
 * Carries a live view width and height, passed unchanged to its superclass.
 */
package jp.co.sellerex.camerakit;

/**
 * The size of the live view image sent to the camera.
 */
class SizeParameter extends OLYCameraCommandLiveViewQuality {

    SizeParameter(int width, int height) {
        super(width, height);
    }

}
