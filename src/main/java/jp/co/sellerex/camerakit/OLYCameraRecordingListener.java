/*
 * Callbacks a camera calls when video recording starts or stops and when an auto focus result
 * changes, each given the camera that sent it.
 */
package jp.co.sellerex.camerakit;

/**
 * Receives notifications about video recording and auto focus results.
 *
 * @see OLYCamera#setRecordingListener(OLYCameraRecordingListener)
 */
@OLYPublicAPI
public interface OLYCameraRecordingListener {

    void onStartRecordingVideo(OLYCamera camera);

    void onStopRecordingVideo(OLYCamera camera);

    void onChangeAutoFocusResult(OLYCamera camera, OLYCameraAutoFocusResult result);
}
