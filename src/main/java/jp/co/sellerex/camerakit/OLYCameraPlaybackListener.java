package jp.co.sellerex.camerakit;

/**
 * Receives notifications related to playback. The camera stores it; no notification is defined yet.
 *
 * @see OLYCamera#setPlaybackListener(OLYCameraPlaybackListener)
 */
@OLYPublicAPI
public interface OLYCameraPlaybackListener {
}
