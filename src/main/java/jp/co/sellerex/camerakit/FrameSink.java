package jp.co.sellerex.camerakit;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * Receives the audio and video of a movie the camera streams while it plays
 * ({@link OLYCamera#setPlaybackStreamListener}).
 */
public interface FrameSink {

    /**
     * The camera reached the end of the movie.
     * @param successfully true if the stream ended normally.
     */
    void onFinishPlayingVideo(boolean successfully);

    /**
     * One audio packet: 16-bit little-endian PCM.
     * @param packet the samples.
     * @param timestamp the media time in samples.
     */
    void onReceiveAudio(byte[] packet, long timestamp);

    /**
     * One video frame: a complete JPEG.
     * @param image the frame.
     * @param timestamp the media time in 90 kHz ticks.
     */
    void onReceiveVideo(OLYCameraImage image, long timestamp);
}
