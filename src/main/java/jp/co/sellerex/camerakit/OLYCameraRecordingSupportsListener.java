/*
 * Callbacks for the captured image and for its preview, each reported in three steps: ready to
 * receive, received with data and metadata, or failed with the exception. onStopDrivingZoomLens
 * reports that a zoom lens drive has ended.
 */
package jp.co.sellerex.camerakit;

import java.util.Map;

/**
 * Receives the captured images and their previews, and the end of a zoom lens drive.
 *
 * @see OLYCamera#setRecordingSupportsListener(OLYCameraRecordingSupportsListener)
 */
@OLYPublicAPI
public interface OLYCameraRecordingSupportsListener {

    void onReadyToReceiveCapturedImage(OLYCamera camera);

    void onReceiveCapturedImage(OLYCamera camera, byte[] data, Map<String, Object> metadata);

    void onFailToReceiveCapturedImage(OLYCamera camera, Exception e);

    void onReadyToReceiveCapturedImagePreview(OLYCamera camera);

    void onReceiveCapturedImagePreview(OLYCamera camera, byte[] data, Map<String, Object> metadata);

    void onFailToReceiveCapturedImagePreview(OLYCamera camera, Exception e);

    void onStopDrivingZoomLens(OLYCamera camera);
}
