/*
 * Callbacks for a stream player: start, pause, resume, stop, finish, and changes of current time
 * or rate; only the stop callback carries an exception.
 */
package jp.co.sellerex.camerakit;

/**
 * Receives the playback events of a {@link CameraStreamPlayer}.
 */
public interface PlayerListener {

    void onDidStartPlayingVideo(CameraStreamPlayer player);

    void onDidPausePlayingVideo(CameraStreamPlayer player);

    void onDidResumePlayingVideo(CameraStreamPlayer player);

    void onDidStopPlayingVideo(CameraStreamPlayer player, OLYCameraKitException exception);

    void onDidFinishPlayingVideo(CameraStreamPlayer player);

    void onDidChangeCurrentTime(CameraStreamPlayer player);

    void onDidChangeCurrentRate(CameraStreamPlayer player);
}
