/*
 * Starts and stops the streaming of a movie the camera holds, and keeps one volatile flag,
 * playingVideo, that the receivers' threads read to decide whether to pass frames on.
 * startPlayingVideo raises the flag, sets both receivers' start timestamps, then submits the start
 * command. stopPlayingVideo and didStopPlayingVideo send the same stop command through sendStop
 * and differ only in when the flag drops. stop only clears the flag. A second start is refused
 * until one of these three has lowered the flag.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.error;

import java.util.HashMap;

/**
 * Movie playback streaming: while the camera is in Playstream mode, starts and stops playing a
 * movie it holds. The camera then sends the movie's audio and video to the receivers, and
 * OLYCamera hands them on to its FrameSink while {@link #isPlayingVideo()} is true.
 */
public class OLYCameraPlaybackStreamingTrait {

    /** The stream formats the receivers take: PCM audio and one JPEG per video frame. */
    private static final String AUDIO_CODEC = "pcm";
    private static final String VIDEO_CODEC = "jpeg";

    /**
     * Gives the connection and mode state, the two receivers and the command submission; never
     * null after construction.
     */
    private final OLYCamera.PlaybackStreamingTraitContext context;

    /** Read by the receivers' threads. */
    private volatile boolean playingVideo = false;

    protected OLYCameraPlaybackStreamingTrait(OLYCamera.PlaybackStreamingTraitContext context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    public boolean isPlayingVideo() {
        return playingVideo;
    }

    /**
     * Asks the camera to stream the movie at path. The options give the format as Strings under
     * "audiosample", "audiochannel" and "videoquality"; start_moviestream has no parameter for
     * position or "videorate", so the camera streams from the start at its own rate, and the
     * receivers pass on only the audio and video stamped at or after position (in seconds).
     */
    public void startPlayingVideo(String path, double position, HashMap<String, Object> options) throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
        if (!context.isPlaystreamMode()) {
            throw error("The operation requires that the camera entered 'OLYCamera.RunMode#Playstream' mode.");
        }
        // The flag is the only record of an active stream, so it alone decides whether a start is
        // refused.
        if (playingVideo) {
            throw error("The camera is already playing a video.");
        }
        if (path == null) {
            throw error("The value for parameter 'path' is invalid.");
        }

        // Set before the command, so the packets the camera sends at once are not dropped.
        playingVideo = true;

        try {
            // A missing option becomes the string "null" through String.valueOf, which parseInt
            // rejects; that exception, like a null options map, lands in the catch below, which
            // lowers the flag again.
            final int audioSample = Integer.parseInt(String.valueOf(options.get("audiosample")));
            final int audioChannel = Integer.parseInt(String.valueOf(options.get("audiochannel")));
            final String videoQuality = String.valueOf(options.get("videoquality"));
            // Audio timestamps count samples, video timestamps 90 kHz ticks.
            context.getAudioReceiver().setStartTimestamp((long) Math.ceil(position * audioSample));
            // Math.ceil rounds up so that no packet before position passes: position 2.5 with
            // 48000 samples gives 120000, and at 90 kHz gives 225000.
            context.getVideoReceiver().setStartTimestamp((long) Math.ceil(position * 90000));

            context.submitCommand(session -> {
                session.startPlayingVideo(path, AUDIO_CODEC, audioSample, audioChannel, VIDEO_CODEC, videoQuality, 10.0);
                return null;
            });
        } catch (Exception cause) {
            // Lowered on any failure, so the receivers pass on nothing from a stream that never
            // started and a later start is not refused.
            playingVideo = false;
            throw error(cause);
        }
    }

    /**
     * Asks the camera to stop the movie it is streaming. No more frames reach the FrameSink once
     * this returns.
     */
    public void stopPlayingVideo() throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
        if (!playingVideo) {
            throw error("The camera is not playing a video.");
        }

        // Lowered before the command so the receivers drop frames at once; if the command then
        // fails, the flag stays down and the error is thrown.
        playingVideo = false;
        sendStop();
    }

    /**
     * The camera reported the end of the movie: the stream is closed with the same stop command.
     * The packets the camera sent before its report still reach the FrameSink meanwhile.
     */
    public void didStopPlayingVideo() throws OLYCameraKitException {
        try {
            // The flag stays up while the stop command runs, and the finally lowers it even when
            // the command fails.
            sendStop();
        } finally {
            playingVideo = false;
        }
    }

    /**
     * Forgets the playing state without a command (OLYCamera closes the stream itself).
     */
    public void stop() {
        playingVideo = false;
    }

    /**
     * Shared by both stop paths; any failure of the submitted command is wrapped by error.
     */
    private void sendStop() throws OLYCameraKitException {
        try {
            context.submitCommand(session -> {
                session.stopPlayingVideo(10.0);
                return null;
            });
        } catch (Exception cause) {
            throw error(cause);
        }
    }
}
