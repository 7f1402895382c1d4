/*
 * Plays a movie stored on a camera connected over Wi-Fi. It receives the movie's audio and video
 * frames as a stream, buffers them, plays the audio through an AudioTrack and draws the frames
 * into an ImageView. open prepares the camera, the frame lists and the outputs; play starts the
 * camera stream from playbackTime; the FrameSink callbacks fill audioFrames and videoFrames until
 * checkBufferReady finds enough frames to start. While playing, the audio output pulls frames one
 * at a time and reports each frame it has played, which sets the playback clock, and a 30 Hz
 * ticker reads that clock to pick the matching video frame. When audio runs low the state moves to
 * Pausing under a watchdog timer, and a silent end frame appended at stream end finishes playback.
 * Callbacks arrive on camera, audio, executor and timer threads, so changes to the frame lists
 * lock on the lists themselves.
 */
package jp.co.sellerex.camerakit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.camerakit.internal.AudioFrame;
import jp.co.sellerex.camerakit.internal.OLYCameraImage;
import jp.co.sellerex.camerakit.internal.VideoFrame;

/**
 * Specifies an object to play the video streams from the OLYCamera instance.
 */
public class CameraStreamPlayer implements FrameSink {

    /**
     * Specifies the quality of the video playback.
     */
    protected enum PlaybackQuality {
        /**
         * Unspecified.
         */
        SpeedUnknown,

        /**
         * Prefers high speed.
         */
        SpeedPriority,

        /**
         * Prefers high image quality.
         */
        ImagePriority,

    }


    /**
     * Receives start, pause, resume, finish, stop, time and rate notifications. Every call site
     * checks it for null, so leaving it unset only silences the notifications.
     */
    private PlayerListener listener = null;

    /**
     * Gets an object to receive notifications.
     * @return The listener.
     */
    protected PlayerListener getListener() {
        return listener;
    }

    /**
     * Sets an object to receive notifications.
     * @param newListener The listener.
     */
    public void setListener(PlayerListener newListener) {
        listener = newListener;
    }

    /**
     * Only prepareStream reads this flag, to decide whether to show the downloaded screennail
     * right after open. Frames shown during playback go through showScreennail whatever its value.
     */
    private boolean showScreennail = true;

    /**
     * Checks whether the screennail will be shown when playing video.
     * @return YES if the screennail will be shown.
     */
    protected boolean isShowScreennail() {
        return showScreennail;
    }

    /**
     * Sets whether the screennail will be shown when playing video.
     * @param show The display status of the screennail.
     */
    public void setShowScreennail(boolean show) {
        showScreennail = show;
    }


    /**
     * Set by open and read by prepareStream to pick the stream settings.
     */
    private PlaybackQuality quality = PlaybackQuality.SpeedUnknown;

    /**
     * The quality of the video playback that has been set up.
     * @return The quality.
     */
    protected PlaybackQuality getQuality() {
        return quality;
    }


    /**
     * Becomes true at the end of prepareStream and false at the end of teardown. play, pause and
     * seek refuse to act without it, and setPreroll refuses to act with it.
     */
    private boolean opened = false;

    /**
     * Checks whether the instance has already completed setup.
     * @return YES if the instance has completed setup.
     */
    protected boolean isOpened() {
        return opened;
    }

    /**
     * True from the moment the camera accepts startPlaybackVideo until stopStreaming. It stays
     * true through prerolling and rebuffering, so it means the camera stream is running, not that
     * sound is audible.
     */
    private boolean playing = false;

    /**
     * Checks whether the instance is currently playing video.
     * @return YES if the instance is currently playing video.
     */
    protected boolean isPlaying() {
        return playing;
    }

    /**
     * playbackTime divided by duration, limited to 0..1 and recomputed by updatePlaybackState.
     */
    private float currentRate = 0.0f;

    /**
     * The current rate of progress in the video playback to the playback duration.
     * @return The rate.
     */
    protected float getCurrentRate() {
        return currentRate;
    }


    /**
     * Copy of playbackTime as of the last updatePlaybackState call.
     */
    private double currentTime = 0.0;

    /**
     * The current time of progress in the video playback.
     * @return The time.
     */
    protected double getCurrentTime() {
        return currentTime;
    }


    /**
     * Seconds parsed from the camera's "playtime" content information. It clamps seek targets and
     * becomes the timestamp of both end sentinels.
     */
    private double duration = 0.0;

    /**
     * The total time of the video playback.
     * @return The time.
     */
    protected double getDuration() {
        return duration;
    }

    /**
     * The minimum preroll time.
     * @return The time.
     */
    protected double getMinPreroll() {
        return minPreroll;
    }

    /**
     * The maximum pause time.
     * @return The time.
     */
    protected double getMaxPause() {
        return maxPause;
    }


    /**
     * Stream parameters sent to the camera as text in startPreroll. audioSampleRate also converts
     * audio timestamps from samples to seconds.
     */
    private int audioSampleRate = 0;
    private int audioChannel = 0;
    private int videoFrameRate = 0;
    private String videoQuality = null;


    /**
     * Length in seconds of one audio frame and of one video frame. Every frame count below is a
     * time divided by one of these.
     */
    private double audioFrameDuration = 0.0;
    private double videoFrameDuration = 0.0;

    /**
     * Thresholds in seconds. setPreroll keeps them ordered as minPreroll <= preroll <= pauseTime
     * <= maxPause, and prepareStream checks the order again.
     */
    private double minPreroll = 0.0;
    private double preroll = 0.0;
    private double pauseTime = 0.0;
    private double maxPause = 0.0;

    /**
     * Delay before the watchdog calls abortStreaming, both while prerolling and while rebuffering.
     */
    private double watchdogSeconds = 0.0;


    /**
     * Held from open until teardown clears them.
     */
    private OLYCamera camera = null;
    private String path = null;
    private Context context = null;
    private ImageView imageView = null;

    /**
     * The camera's run mode and stream listener from before open; teardown puts both back.
     */
    private OLYCamera.RunMode savedRunMode = OLYCamera.RunMode.Unknown;
    private FrameSink savedCallback = null;


    /**
     * Unknown before open and after teardown; Ready when idle; Prerolling while the first buffers
     * fill; Playing; Pausing while rebuffering after audio ran low; Postrolling once the stream
     * has ended and only buffered frames remain.
     */
    private enum PlaybackState {
        Unknown,
        Ready,
        Prerolling,
        Playing,
        Pausing,
        Postrolling,
    }

    private PlaybackState state = PlaybackState.Unknown;

    /**
     * playbackTime is the media time of the last reported audio frame, or the start or seek point.
     * syncTime is playbackTime plus the wall time elapsed since that report, and it chooses which
     * video frame to show.
     */
    private double playbackTime = 0.0;
    private double syncTime = 0.0;
    /**
     * Set once onDidPausePlayingVideo has gone out for the current pause, so a resume is reported
     * only after a reported pause.
     */
    private boolean pauseNotified = false;

    /**
     * Non-null only while a watchdog is armed. abortStreaming returns without acting when it is
     * null, so every cancellation also clears it.
     */
    private Timer watchdogTimer = null;
    private BroadcastReceiver headsetReceiver = null;
    private boolean skipHeadsetEvent = false;

    /**
     * Timestamp of the last frame handed to the audio output. Zero means none since startPreroll,
     * which turns off gap filling for the next frame.
     */
    private double lastAudioTimestamp = 0.0;
    /**
     * End sentinels built in prepareStream and appended to the lists when the stream finishes
     * successfully.
     */
    private AudioFrame audioEndFrame = null;
    private VideoFrame videoEndFrame = null;


    /**
     * Frame equivalents of the thresholds. Min is the first batch handed to the audio output and
     * the low-water mark, preroll is the amount needed to start, and play is the amount needed to
     * resume after a pause.
     */
    private int audioMinFrames = 0;
    private int videoMinFrames = 0;
    private int audioPrerollFrames = 0;
    private int videoPrerollFrames = 0;
    private int audioPlayFrames = 0;
    private int videoPlayFrames = 0;

    /**
     * The receive callbacks stop streaming with an error once a list holds more frames than this.
     */
    private int audioMaxFrames = 0;
    private int videoMaxFrames = 0;


    /**
     * Frames received but not yet consumed, oldest first. Both are null before open and after
     * teardown, which the callbacks use as a signal to ignore input.
     */
    private List<AudioFrame> audioFrames = null;
    private List<VideoFrame> videoFrames = null;

    /**
     * Wall-clock time of the last played-frame report or of the playback start. handleVideoTick
     * measures elapsed time from it, so it must be set before the ticker starts.
     */
    private Date playStartTime;

    private AudioOutput audioOutput = null;
    /**
     * Number of frames held inside AudioOutput below which handleFrameNeeded may pause playback.
     * It also sets the smallest allowed minPreroll: 0.04 * 5 = 0.2 s.
     */
    private int audioBufferLimit = 5;

    /**
     * Drives handleVideoTick; created in prepareStream and started by startPlayback.
     */
    private VideoFrameTicker videoTicker = null;


    // Public Methods

    /**
     * Creates an instance.
     */
    public CameraStreamPlayer() {
        // The defaults keep the order 0.5 <= 2 <= 4 <= 20 that setPreroll and prepareStream
        // require.
        watchdogSeconds = 10.0;

        minPreroll = 0.5;
        preroll = 2.0;
        pauseTime = 4.0;
        maxPause = 20.0;
    }

    /**
     * Sets up the instance with the specified settings.
     * @param camera Specifies the OLYCamera instance to play the video on the camera.
     * @param path Specifies the file path of the video in the camera.
     * @param context The context in which it is running.
     * @param imageView An object showing the screennail of the video.
     * @param quality Specifies the quality of the video playback.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void open(OLYCamera camera, String path, Context context, ImageView imageView, PlaybackQuality quality) throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("path=%s", path);

        // A second open is ignored without storing the new arguments.
        if ( opened ) {
            OLYCameraLog.d("The instance is already open.");
            return;
        }


        // Streaming is only offered over a Wi-Fi connection, so other connection types are
        // rejected before any state changes.
        if ( !camera.isConnected() ) {
            theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if ( camera.getConnectionType() != OLYCamera.ConnectionType.WiFi ) {
            theException = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        if ( path == null || path.length() == 0 ) {
            theException = new OLYCameraKitException("The value for parameter 'path' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // Stored before prepareStream because prepareStream reads every one of them. If it throws,
        // opened stays false.
        this.camera = camera;
        this.path = path;
        this.context = context;
        this.imageView = imageView;
        this.quality = quality;


        prepareStream();
    }

    /**
     * Stops video playback and closes the video being played back.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void close() throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("");

        // Closing an instance that is not open does nothing.
        if ( !opened ) {
            OLYCameraLog.d("The instance is already open.");
            return;
        }


        // The connection is required because teardown talks to the camera to stop the stream and
        // restore the run mode.
        if ( !camera.isConnected() ) {
            theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        teardown();
    }


    /**
     * Starts playback of video.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void play() throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("");


        if ( !opened ) {
            theException = new OLYCameraKitException("The instance is not opened.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // A second play while the stream is running is ignored.
        if ( playing ) {
            OLYCameraLog.d("The instance is already playing.");
            return;
        }


        if ( !camera.isConnected() ) {
            theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // prepareStream switched the camera into Playstream mode; if the mode has changed since
        // then, play refuses to start.
        if ( camera.getRunMode() != OLYCamera.RunMode.Playstream ) {
            theException = new OLYCameraKitException("The camera should be has entered 'OLYCameraRunModePlaystream' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        // startPreroll streams from playbackTime, so play after pause or after a seek made while
        // stopped continues from that point.
        startPreroll();
    }

    /**
     * Stops video playback.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void pause() throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("");


        if ( !opened ) {
            theException = new OLYCameraKitException("The instance is not opened.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if ( !playing ) {
            OLYCameraLog.d("The instance is already stopped.");
            return;
        }


        if ( !camera.isConnected() ) {
            theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        // Stops the camera stream and discards buffered frames, but keeps playbackTime. No
        // listener notification is sent from here.
        stopStreaming();
    }


    /**
     * Moves the position to seek to the specified time in video playback.
     * @param time Specifies the time of the position to seek.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void seek(double time) throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("time=%f", time);


        if ( !opened ) {
            theException = new OLYCameraKitException("The instance is not opened.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        if ( !camera.isConnected() ) {
            theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if ( camera.getRunMode() != OLYCamera.RunMode.Playstream ) {
            theException = new OLYCameraKitException("The camera should be has entered 'OLYCameraRunModePlaystream' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        // The target is clamped into 0..duration; with a 120 s movie, seek(-3) goes to 0 and
        // seek(150) goes to 120.
        double newCurrentTime = time;
        if ( newCurrentTime < 0 ) {
            newCurrentTime = 0;
        }
        if ( newCurrentTime > duration ) {
            newCurrentTime = duration;
        }


        // While stopped, only the clock moves; the next play starts at the new time.
        if ( !playing ) {
            playbackTime = newCurrentTime;
            syncTime = newCurrentTime;
            updatePlaybackState();
            return;
        }


            // While streaming, the stream is stopped, a pause is reported and prerolling restarts
            // at the new time. Once the buffers refill, checkBufferReady reports a start, because
            // the state is then Prerolling and not Pausing.
            stopStreaming();

            if ( listener != null ) {
                OLYCameraLog.d("The instance notifies onDidPausePlayingVideo");
                listener.onDidPausePlayingVideo(this);
            }

            playbackTime = newCurrentTime;
            syncTime = newCurrentTime;
            updatePlaybackState();

            startPreroll();
    }


    /**
     * Specifies time settings for real-time playback.
     * @param preroll Specifies the time to provide buffer time for smooth playback.
     * @param pause Specifies the time to interrupt video playback if the video cannot be played back promptly due to receiving insufficient data.
     * @throws OLYCameraKitException Thrown if the function failed for any reason.
     */
    protected void setPreroll(double preroll, double pause) throws OLYCameraKitException {
        OLYCameraKitException theException;
        OLYCameraLog.i("preroll=%f, pause=%f", preroll, pause);


        // The times have to be set before open, because prepareStream turns them into frame
        // counts.
        if ( opened ) {
            theException = new OLYCameraKitException("The instance is already open.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        // With the defaults, (1.0, 3.0) is accepted, (0.3, 3.0) fails for being under 0.5, (2.0,
        // 1.0) fails for a pause shorter than the preroll, and (2.0, 25.0) fails for being over
        // 20.
        if ( preroll < minPreroll ) {
            theException = new OLYCameraKitException("Preroll time is too short.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if ( pause < preroll ) {
            theException = new OLYCameraKitException("Preroll time is too long or pause time is too short.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if ( pause > maxPause ) {
            theException = new OLYCameraKitException("Pause time is too long.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        this.preroll = preroll;
        this.pauseTime = pause;
    }


    // FrameSink Protocol

    /**
     * Called when the stream ended.
     * @param successfully YES if the stream ends successfully.
     */
    @Override
    public void onFinishPlayingVideo(boolean successfully) {
        OLYCameraKitException theException;


        // A null list means the instance was never opened or has been torn down.
        if ( audioFrames == null ) {
            return;
        }

        if ( !opened && !playing ) {
            return;
        }


        // Only an active stream can finish; in Ready or Postrolling the event is ignored.
        if ( state != PlaybackState.Prerolling && state != PlaybackState.Playing && state != PlaybackState.Pausing ) {
            return;
        }


        // A failed ending stops streaming and reports the error. Any error from stopStreaming is
        // swallowed so the listener is still told.
        if ( !successfully ) {

            try {
                stopStreaming();
            } catch (OLYCameraKitException e) {
            }


            if (listener != null) {
                theException = new OLYCameraKitException("The camera aborted the video streaming.");
                OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
                listener.onDidStopPlayingVideo(this, theException);
            }

            return;
        }



        // No more data will arrive, so an armed watchdog could only abort playback that can still
        // drain.
        if ( watchdogTimer != null ) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }


        // The sentinels go after every received frame, so audio and video consumers reach them
        // only once the buffers are empty.
        synchronized (audioFrames) {
            audioFrames.add(audioEndFrame);
        }

        synchronized (videoFrames) {
            videoFrames.add(videoEndFrame);
        }


        boolean notify = false;


        // If the buffers never reached their threshold, because the state is Prerolling or
        // Pausing, playback starts now with whatever is buffered, and a start is reported even
        // when the state was Pausing.
        if ( state != PlaybackState.Playing ) {
            startPlayback();
            notify = true;
        }


        // In Postrolling, handleFrameNeeded keeps draining without pausing, and the receive
        // callbacks drop any late frames.
        state = PlaybackState.Postrolling;


        if ( notify && listener != null ) {
            OLYCameraLog.d("The instance notifies onDidStartPlayingVideo");
            listener.onDidStartPlayingVideo(this);
        }
    }

    /**
     * Called when audio stream was received.
     * @param audio Specifies the bytes of the audio frame.
     * @param timestamp Specifies the timestamp of the frame.
     */
    @Override
    public void onReceiveAudio(byte[] audio, long timestamp) {
        OLYCameraKitException theException;


        if ( audioFrames == null ) {
            return;
        }


        if ( !opened && !playing) {
            return;
        }


        if ( state != PlaybackState.Prerolling && state != PlaybackState.Playing && state != PlaybackState.Pausing ) {
            return;
        }


        // More than audioMaxFrames waiting means frames are not being consumed; at the defaults
        // that is about 500 frames, or 20 s. Streaming is stopped and reported as aborted.
        if ( audioFrames.size() > audioMaxFrames ) {
            try {
                stopStreaming();
            } catch (OLYCameraKitException e) {
            }

            if (listener != null) {
                theException = new OLYCameraKitException("The camera aborted the video streaming.");
                OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
                listener.onDidStopPlayingVideo(this, theException);
            }

            return;
        }



        // Audio timestamps count samples; for example, 48000 at 24000 Hz becomes 2.0 s.
        double correctedTimestamp = (double)timestamp / audioSampleRate;


        AudioFrame frame = new AudioFrame();
        frame.setData(audio);
        frame.setTimestamp(correctedTimestamp);
        frame.setLast(false);


            // Locked because the audio executor thread removes frames from the same list.
            synchronized (audioFrames) {
                audioFrames.add(frame);
            }


        // Every received frame may complete the buffer that starts or resumes playback.
        checkBufferReady();
    }

    /**
     * Called when video stream was received.
     * @param image Specifies the OLYCameraImage instance containing the video frame.
     * @param timestamp Specifies the timestamp of the frame.
     */
    @Override
    public void onReceiveVideo(OLYCameraImage image, long timestamp) {
        OLYCameraKitException theException;


        if ( videoFrames == null ) {
            return;
        }


        if ( !opened && !playing ) {
            return;
        }


        if ( state != PlaybackState.Prerolling && state != PlaybackState.Playing && state != PlaybackState.Pausing ) {
            return;
        }


        // The limit at the defaults is about 200 video frames, the 20 s maximum pause at 10 fps.
        if ( videoFrames.size() > videoMaxFrames ) {
            try {
                stopStreaming();
            } catch (OLYCameraKitException e) {
            }

            if (listener != null) {
                theException = new OLYCameraKitException("The camera aborted the video streaming.");
                OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
                listener.onDidStopPlayingVideo(this, theException);
            }

            return;
        }


        // Video timestamps use a 90 kHz clock; 9000 ticks is 0.1 s.
        double correctedTimestamp = (double)timestamp / 90000.0;


        VideoFrame frame = new VideoFrame();
        frame.setImage(image);
        frame.setTimestamp(correctedTimestamp);


            synchronized (videoFrames) {
                videoFrames.add(frame);
            }


        checkBufferReady();
    }


    // Private Methods

    private void prepareStream() throws OLYCameraKitException {
OLYCameraKitException theException;


            if ( quality == PlaybackQuality.SpeedPriority ) {

                audioSampleRate = 24000;
                audioChannel = 1;
                videoFrameRate = 15;
                videoQuality = "qvga";


                theException = new OLYCameraKitException("The value for parameter 'quality' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }


            // 24 kHz mono audio in 40 ms frames and VGA video at 10 fps, so one video frame spans
            // 0.1 s.
            if ( quality == PlaybackQuality.ImagePriority ) {

                audioSampleRate = 24000;
                audioChannel = 1;
                videoFrameRate = 10;
                videoQuality = "vga";

                audioFrameDuration = 0.04;
                videoFrameDuration = 1.0 / videoFrameRate;


                // Every check only sets the flag, so each bad setting is logged before the single
                // exception is thrown.
                boolean isInvalidAudioParameter = false;
                switch ( audioSampleRate ) {
                    case 11025:
                    case 12000:
                    case 22050:
                    case 24000:
                    case 44100:
                    case 48000:
                        break;
                    default:
                        OLYCameraLog.w("The value for audioSampleRate is invalid.");
                        isInvalidAudioParameter = true;
                        break;
                }

                switch (audioChannel) {
                    case 1:
                    case 2:
                        break;
                    default:
                        OLYCameraLog.w("The value for audioChannel is invalid.");
                        isInvalidAudioParameter = true;
                        break;
                }

                if ( videoFrameRate < 1 || videoFrameRate > 30 ) {
                    OLYCameraLog.w("The value for videoFrameRate is invalid.");
                    isInvalidAudioParameter = true;
                }

                if ( !("vga".equals(videoQuality)) && !("qvga".equals(videoQuality)) ) {
                    OLYCameraLog.w("The value for videoQuality is invalid.");
                    isInvalidAudioParameter = true;
                }

                // Besides the time ordering, minPreroll must cover at least audioBufferLimit audio
                // frames: 0.04 * 5 = 0.2 s, which the default 0.5 s passes.
                if ( maxPause < pauseTime || pauseTime < preroll || preroll < minPreroll || minPreroll < (audioFrameDuration * audioBufferLimit) ) {
                    OLYCameraLog.w("The value for bufferDuration is invalid.");
                    isInvalidAudioParameter = true;
                }

                if ( isInvalidAudioParameter ) {
                    theException = new OLYCameraKitException("The value for audio parameter is invalid.");
                    OLYCameraLog.e(theException.getMessage());
                    throw theException;
                }


                    // Get information about the movie file

                    savedRunMode = camera.getRunMode();
                    // Saved before any mode change, so every failure path below can return the
                    // camera to the mode it was in.
                    savedCallback = camera.getPlaybackStreamListener();

                                try {
                                    // The content information and the screennail are fetched in
                                    // Playback mode; Playstream mode is entered only after both
                                    // have been fetched.
                                    camera.changeRunMode(OLYCamera.RunMode.Playback);
                                } catch (OLYCameraKitException e) {
                                    theException = new OLYCameraKitException(e);
                                    OLYCameraLog.e(theException.getMessage());
                                    throw theException;
                                }

                                try {
                                    // The "playtime" entry is read as a string of seconds. A
                                    // failed inquiry restores the saved mode before rethrowing.
                                    Map<String, Object> info = camera.inquireContentInformation(path);
                                    String playTime = (String) info.get("playtime");
                                    duration = Double.parseDouble(playTime);
                                } catch (OLYCameraKitException e) {
                                    theException = new OLYCameraKitException(e);
                                    OLYCameraLog.e(theException.getMessage());

                                    try {
                                        camera.changeRunMode(savedRunMode);
                                    } catch (OLYCameraKitException ee) {
                                    }

                                    throw theException;
                                }


                        // Download the screennail of the movie file

                        class DownloadResult {
                            /**
                             * Local holder that lets the download callback hand back either the
                             * data or the error, with a latch this thread waits on until either
                             * callback has run.
                             */
                            public byte[] data = null;
                            public Exception error = null;
                            public CountDownLatch latch = new CountDownLatch(1);
                        }

                        final DownloadResult result = new DownloadResult();

                                camera.downloadContentScreennail(path, new OLYCamera.DownloadImageCallback() {
                                    @Override
                                    public void onProgress(OLYCamera.ProgressEvent e) {
                                    }

                                    @Override
                                    public void onErrorOccurred(Exception e) {
                                        result.error = e;
                                        result.latch.countDown();
                                    }

                                    @Override
                                    public void onCompleted(byte[] data, Map<String, Object> metadata) {
                                        result.data = data;
                                        result.latch.countDown();
                                    }
                                });

                                try {
                                    // The wait ends after 10 s even if neither callback has run;
                                    // in that case both data and error stay null and setup goes
                                    // on.
                                    result.latch.await(10, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    result.error = e;
                                }

                                if (result.error != null) {
                                    // Kit exceptions pass through unchanged; anything else,
                                    // including an interruption of the wait, is wrapped.
                                    if (result.error instanceof OLYCameraKitException) {
                                        theException = (OLYCameraKitException) result.error;
                                    } else {
                                        theException = new OLYCameraKitException(result.error);
                                    }

                                    OLYCameraLog.e(theException.getMessage());

                                    try {
                                        camera.changeRunMode(savedRunMode);
                                    } catch (OLYCameraKitException ee) {
                                    }

                                    throw theException;
                                }


                                OLYCameraImage image = new OLYCameraImage(result.data);


                                try {
                                    // Switched to Playstream for the actual stream; play and seek
                                    // check for this mode.
                                    camera.changeRunMode(OLYCamera.RunMode.Playstream);
                                } catch (OLYCameraKitException e) {
                                    theException = new OLYCameraKitException(e);
                                    OLYCameraLog.e(theException.getMessage());

                                    try {
                                        camera.changeRunMode(savedRunMode);
                                    } catch (OLYCameraKitException ee) {
                                    }

                                    throw theException;
                                }


                // From here the camera delivers frames to this object; teardown puts savedCallback
                // back.
                camera.setPlaybackStreamListener(this);


                lastAudioTimestamp = 0.0;


                // At the defaults, audioMinFrames is ceil(0.5 / 0.04) = ceil(12.5) = 13; the
                // preroll, play and max counts come to about 50, 100 and 500.
                audioMinFrames = (int) Math.ceil(minPreroll / audioFrameDuration);
                audioPrerollFrames = (int) Math.ceil(preroll / audioFrameDuration);
                audioPlayFrames = (int) Math.ceil(pauseTime / audioFrameDuration);
                audioMaxFrames = (int) Math.ceil(maxPause / audioFrameDuration);
                audioFrames = new ArrayList<AudioFrame>();


                // Each sample is 2 bytes per channel, so one mono 40 ms frame at 24000 Hz is 2 * 1
                // * 24000 * 0.04 = 1920 bytes.
                int audioBytesPerSample = 2 * audioChannel;
                int audioLastFrameSize = (int)(audioBytesPerSample * audioSampleRate * audioFrameDuration);
                byte[] audioLastFrameData = new byte[audioLastFrameSize];


                // Filled with zeros so that the end sentinel plays as silence.
                Arrays.fill(audioLastFrameData, (byte)0);


                    AudioFrame audioLastFrame = new AudioFrame();
                    audioLastFrame.setData(audioLastFrameData);
                    // Timestamped at the movie's end so the position reaches the full duration
                    // when it plays; the last flag makes handleFramePlayed finish playback.
                    audioLastFrame.setTimestamp(duration);
                    audioLastFrame.setLast(true);


                        audioEndFrame = audioLastFrame;


                // The channel count was checked to be 1 or 2 above, so one of the two cases always
                // replaces the raw count.
                int channelConfig = audioChannel;
                switch ( audioChannel ) {
                    case 1: channelConfig = AudioFormat.CHANNEL_OUT_MONO; break;
                    case 2: channelConfig = AudioFormat.CHANNEL_OUT_STEREO; break;
                }


                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int audioFrameSize = (int)(audioBytesPerSample * audioSampleRate * audioFrameDuration);


                    // The anonymous subclass routes both callbacks to the player. The handlers
                    // ignore calls that come from any output other than the current audioOutput.
                    audioOutput = new AudioOutput(AudioManager.STREAM_MUSIC, audioSampleRate, channelConfig, audioFormat, audioFrameSize, AudioTrack.MODE_STREAM, audioFrameDuration) {
                        @Override
                        void onFrameNeeded(AudioFrame audioFrame) {
                            handleFrameNeeded(this, audioFrame);
                        }

                        @Override
                        void onFramePlayed(AudioFrame audioFrame) {
                            handleFramePlayed(this, audioFrame);
                        }
                    };


                // At the defaults, 0.5 / 0.1 gives 5 frames, and the other counts come to about
                // 20, 40 and 200.
                videoMinFrames = (int)Math.ceil(minPreroll / videoFrameDuration);
                videoPrerollFrames = (int)Math.ceil(preroll / videoFrameDuration);
                videoPlayFrames = (int)Math.ceil(pauseTime / videoFrameDuration);
                videoMaxFrames = (int)Math.ceil(maxPause / videoFrameDuration);
                videoFrames = new ArrayList<VideoFrame>();


                    VideoFrame videoLastFrame = new VideoFrame();
                    // With no image, showScreennail skips this frame, and pollVideoFrame hands it
                    // back without removing it from the list.
                    videoLastFrame.setImage(null);
                    videoLastFrame.setTimestamp(duration);
                    videoLastFrame.setLast(true);


                        videoEndFrame = videoLastFrame;


                    // The 30 Hz ticker runs faster than the 10 fps video, so a due frame is picked
                    // within about one 33 ms tick.
                    videoTicker = new VideoFrameTicker(30.0) {
                        @Override
                        void onTick() {
                            handleVideoTick(this);
                        }
                    };


                playStartTime = null;

                playbackTime = 0.0;
                syncTime = 0.0;
                updatePlaybackState();

                // In Ready the receive callbacks drop frames until startPreroll switches to
                // Prerolling.
                state = PlaybackState.Ready;
                pauseNotified = false;
                watchdogTimer = null;



        // Marked open before the screennail is shown and the headset receiver is registered.
        opened = true;

        if ( showScreennail ) {
            showScreennail(image);
        }


            // Ignore the first event, which is delivered on registration.
            skipHeadsetEvent = true;
            headsetReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if ( skipHeadsetEvent ) {
                                skipHeadsetEvent = false;
                                return;
                            }

                            handleHeadsetIntent(intent);
                        }
                    };

            // Registered on the stored context; teardown unregisters it from the same context.
            context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

            } else {
                theException = new OLYCameraKitException("The value for parameter 'quality' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
    }

    private void teardown() throws OLYCameraKitException {
        OLYCameraKitException theException;


        // The camera stream is stopped first so no further frames arrive while the buffers are
        // dismantled.
        if ( playing ) {
            stopStreaming();
        }


        camera.setPlaybackStreamListener(savedCallback);
        savedCallback = null;


            // Stops the output immediately and releases its current AudioTrack; after that the
            // output cannot be used again, so the reference is dropped.
            audioOutput.stop(true);
            audioOutput.track.release();
            audioOutput = null;


        // With audioOutput already null, this call only stops the ticker and empties the frame
        // lists.
        clearQueuesAndStop();

        audioEndFrame = null;
        audioFrames = null;
        videoFrames = null;
        audioOutput = null;
        videoTicker = null;
        playStartTime = null;

        state = PlaybackState.Unknown;
        pauseNotified = false;


            // Remove the headset observer

        
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                context.unregisterReceiver(headsetReceiver);
            } catch ( IllegalArgumentException e) {
            }



            // Return the previous run mode

            try {
                // Returns the camera to the run mode it had before open.
                camera.changeRunMode(savedRunMode);
            } catch (OLYCameraKitException e) {
                theException = new OLYCameraKitException(e);
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }


        camera = null;
        path = null;
        context = null;
        imageView = null;
        opened = false;
    }


    private void startPreroll() throws OLYCameraKitException {
        // Drops frames and audio left from any earlier run so the new stream starts with empty
        // buffers.
        resetQueues();

        // Zero marks that no audio frame has been queued yet, so the first frame is not treated as
        // following a gap.
        lastAudioTimestamp = 0.0;

        // If the buffers have not filled within watchdogSeconds (10 s by default), abortStreaming
        // stops the stream and reports it. The timer runs on its own thread.
        watchdogTimer = new Timer();
        watchdogTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        abortStreaming();
                    }
                },
                (long)(watchdogSeconds * 1000)
        );

        // The state is set before the stream starts so that frames delivered at once are accepted.
        state = PlaybackState.Prerolling;


        pauseNotified = false;


            // Parameters are passed to the camera as strings. The double-brace initializer makes
            // an anonymous HashMap subclass, which is why it declares a serialVersionUID.
            HashMap<String, Object> format = new HashMap<String, Object>() {
                private static final long serialVersionUID = 3162319292205791375L;

                {
                    put("audiosample", String.format(Locale.US, "%d", audioSampleRate));
                    put("audiochannel", String.format(Locale.US, "%d", audioChannel));
                    put("videoquality", videoQuality);
                    put("videorate", String.format(Locale.US, "%d", videoFrameRate));
                }
            };

        try {
            // The stream starts at playbackTime, which is 0 after open or the time last set by
            // playback or a seek.
            camera.startPlaybackVideo(path, playbackTime, format);
        } catch (OLYCameraKitException e) {
            OLYCameraKitException theException = new OLYCameraKitException(e);
            OLYCameraLog.e(theException.getMessage());

            // On failure the watchdog is cancelled, the state goes back to Ready and playing stays false.
            watchdogTimer.cancel();
            watchdogTimer = null;
            state = PlaybackState.Ready;
            pauseNotified = false;

            throw theException;
        }


        // Set only after the camera has accepted the request; on failure the catch block above has
        // already undone the watchdog and the state.
        playing = true;
    }

    private void stopStreaming() throws OLYCameraKitException {
        OLYCameraKitException theException;


        // The watchdog is cancelled first so it cannot fire in the middle of the shutdown.
        if ( watchdogTimer != null ) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }


        // Silences audio, stops the ticker and empties both lists; with the state back at Ready,
        // callbacks still in flight are ignored.
        resetQueues();
        state = PlaybackState.Ready;


            // The camera is asked to stop only while it reports that it is playing video.
            if ( camera != null && camera.isPlayingVideo() ) {
                try {
                    camera.stopPlaybackVideo();
                } catch (OLYCameraKitException e) {
                    theException = new OLYCameraKitException(e);
                    OLYCameraLog.e(theException.getMessage());
                    throw theException;
                }
            }


        playing = false;
    }


    private void checkBufferReady() {
        // This runs after every received frame and has nothing to do once playing.
        if ( state == PlaybackState.Playing ) {
            return;
        }


        int audioCapacity = 0;
        int videoCapacity = 0;


        // A first start needs the preroll amount, 2 s by default; resuming from Pausing needs the
        // larger pause amount, 4 s by default.
        if ( state == PlaybackState.Prerolling ) {
            audioCapacity = audioPrerollFrames;
            videoCapacity = videoPrerollFrames;
        }
        else {
            audioCapacity = audioPlayFrames;
            videoCapacity = videoPlayFrames;
        }


            // Both lists must reach their amount. For example, prerolling at the defaults waits
            // for about 50 audio and 20 video frames.
            if ( audioFrames.size() < audioCapacity || videoFrames.size() < videoCapacity ) {
                return;
            }


        // Enough data has arrived, so the watchdog for this wait is no longer needed.
        if ( watchdogTimer != null ) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }


        startPlayback();


        boolean wasPausing = false;

        // Read before the state is overwritten, to decide between a start and a resume
        // notification.
        if ( state == PlaybackState.Pausing ) {
            wasPausing = true;
        }

        state = PlaybackState.Playing;


        // A resume is reported only if the ticker had reported the pause; otherwise playback
        // continues silently. Coming from Prerolling, a start is reported instead.
        if ( wasPausing ) {
            if ( pauseNotified ) {
                pauseNotified = false;
                if ( listener != null ) {
                    OLYCameraLog.d("The instance notifies onDidResumePlayingVideo");
                    listener.onDidResumePlayingVideo(this);
                }
            }
        }
        else if ( listener != null ) {
            OLYCameraLog.d("The instance notifies onDidStartPlayingVideo");
            listener.onDidStartPlayingVideo(this);
        }
    }

     private boolean startPlayback() {
        AudioFrame leadingAudioFrame = null;

        // Both callers ensure the list is not empty: checkBufferReady waits for a positive count,
        // and onFinishPlayingVideo appends the sentinel first.
        synchronized (audioFrames) {
            leadingAudioFrame = audioFrames.get(0);
        }


        double audioTimestamp = leadingAudioFrame.getTimestamp();

        // Bytes to samples: 16-bit PCM, audioChannel channels. For example, 1920 bytes of mono at
        // 24000 Hz is 0.04 s.
        double audioDuration = (double) ( leadingAudioFrame.getData().length / (2 * audioChannel) ) / audioOutput.getSampleRate();
        // The start time is the leading frame's timestamp minus its length, so timestamps mark the
        // end of a frame. For example, a timestamp of 1.04 s on a 1920-byte mono frame gives 1.00
        // s; negative results are clamped to 0.
        double startTimestamp = audioTimestamp - audioDuration;

        if ( startTimestamp < 0 ) {
            startTimestamp = 0;
        }


        playbackTime = startTimestamp;
        syncTime = startTimestamp;
        updatePlaybackState();


            synchronized (audioFrames) {
                int enqueueFrames = audioFrames.size();


                // Only the first audioMinFrames (13 at the defaults) go straight to the output;
                // the rest stay in audioFrames and are pulled one at a time by handleFrameNeeded.
                if ( enqueueFrames > audioMinFrames ) {
                    enqueueFrames = audioMinFrames;
                }


                for ( int fi = 0; fi < enqueueFrames; ++fi ) {
                    AudioFrame audioFrame = audioFrames.get(0);
                    audioFrames.remove(0);
                    queueAudioFrame(audioFrame);
                }
            }


        VideoFrame firstVideoFrame = null;

        // The first video frame is kept as a fallback picture.
        synchronized (videoFrames) {
            firstVideoFrame = videoFrames.get(0);
        }


        // pollVideoFrame takes the frame due at syncTime. If none is due yet, the first frame is
        // shown without being removed from the list.
        VideoFrame videoFrame = pollVideoFrame();

        if ( videoFrame == null ) {
            videoFrame = firstVideoFrame;
        }

        showScreennail(videoFrame.getImage());


        // Audio starts, then playStartTime is set, then the ticker starts; handleVideoTick reads
        // playStartTime on its first tick, so the clock must be set before the ticker runs.
        audioOutput.start();
        playStartTime = new Date();


        videoTicker.start();


        return true;
    }

    private boolean pauseAudio() {
        // A non-immediate stop ends the current track and the writer without replacing the track;
        // start is able to resume it later.
        audioOutput.stop(false);

        return true;
    }


    private boolean resetQueues() {
        // Returns false early when called before prepareStream has built the pieces, skipping the
        // later steps.
        if ( audioOutput == null ) {
            return false;
        }

        // An immediate stop discards any audio already written.
        audioOutput.stop(true);


        if ( videoTicker == null ) {
            return false;
        }

        videoTicker.stop();


        if ( audioFrames == null || videoFrames == null ) {
            return false;
        }


            synchronized (audioFrames) {
                audioFrames.clear();
            }

            synchronized (videoFrames) {
                videoFrames.clear();
            }


        return true;
    }

    /**
     * Used by teardown; it checks only audioOutput for null, so the ticker and both lists must
     * still exist.
     */
    private boolean clearQueuesAndStop() {
        if ( audioOutput != null ) {
            audioOutput.stop(true);
        }

        videoTicker.stop();


            synchronized (audioFrames) {
                audioFrames.clear();
            }

            synchronized (videoFrames) {
                videoFrames.clear();
            }


        return true;
    }


    private boolean queueAudioFrame(AudioFrame audioFrame) {
        // The gap is the new frame's start minus the last timestamp. For example, with the last
        // timestamp at 1.00 and the next at 1.22, the gap is 1.18 - 1.00 = 0.18 s, which fills 4
        // frames.
        double droppedDuration = (audioFrame.getTimestamp() - audioFrameDuration) - lastAudioTimestamp;

        if ( droppedDuration < 0.0 ) {
            droppedDuration = 0.0;
        }


        int droppedFrames = (int)(droppedDuration / audioFrameDuration);


        // No filling happens for the first frame after a reset, when lastAudioTimestamp is 0.
        if ( lastAudioTimestamp > 0.0 && droppedFrames > 0) {
            for ( int fi = 0; fi < droppedFrames; ++fi ) {
                AudioFrame frame = new AudioFrame();
                frame.setTimestamp(lastAudioTimestamp + (audioFrameDuration * fi));
                frame.setLast(false);
                // Each filler frame is one zero-filled frame of frameSizeBytes, so it plays as
                // silence. Its timestamp is still reported through handleFramePlayed.
                frame.setData(new byte[audioOutput.getFrameSizeBytes()]);

                if (!audioOutput.enqueue(frame)) {
                    // nothing to do
                }
            }


            OLYCameraLog.d("Now, The audio data for playback from the camera is insufficient. duration=%f", droppedDuration);
        }


        // Recorded whether or not the enqueue below succeeds.
        lastAudioTimestamp = audioFrame.getTimestamp();


        // enqueue fails only while the output is stopping.
        if ( !audioOutput.enqueue(audioFrame) ) {
            return false;
        }


        return true;
    }

    private VideoFrame pollVideoFrame() {
        VideoFrame currentVideoFrame = null;


        // Example with 0.1 s frames and syncTime 1.05: frames at 0.8 and 0.9 end before 1.05 and
        // are dropped; the frame at 1.0 covers 1.05 and is returned; a frame at 1.2 would stay
        // queued.
        while ( videoFrames.size() > 0 ) {
            VideoFrame videoFrame = null;

            synchronized (videoFrames) {
                videoFrame = videoFrames.get(0);
            }


            double frameBeginTime = videoFrame.getTimestamp();
            double frameEndTime = videoFrame.getTimestamp() + videoFrameDuration;


            // The end sentinel is returned but left in the list, so every later poll sees it
            // again.
            if ( videoFrame.isLast() ) {
                currentVideoFrame = videoFrame;
                break;
            }

            // A frame that starts after syncTime is not due yet and stays in the list.
            if ( frameBeginTime > syncTime ) {
                break;
            }

            // A stale frame is dropped but remembered, so it is returned if no later frame is due.
            if ( frameEndTime < syncTime ) {
                synchronized (videoFrames) {
                    videoFrames.remove(0);
                    currentVideoFrame = videoFrame;
                }
            } else {
                // This frame covers syncTime: it is taken and the search ends.
                synchronized (videoFrames) {
                    videoFrames.remove(0);
                    currentVideoFrame = videoFrame;
                }

                break;
            }
        }


        return currentVideoFrame;
    }


    private void updatePlaybackState() {
        double newCurrentTime = playbackTime;
        float newCurrentRate = 0.0f;


        // Float.MIN_VALUE is the smallest positive float, so this catches a zero duration and
        // avoids dividing by it.
        if ( duration <= Float.MIN_VALUE ) {
            newCurrentRate = 0.0f;
        } else if ( newCurrentTime - duration >= Float.MIN_VALUE ) {
            newCurrentRate = 1.0f;
        } else {
            newCurrentRate = (float) (newCurrentTime / duration);
        }


        // Each listener method is called only when its value actually changed, and the time
        // notification goes out before the rate notification.
        boolean currentTimeChanged = currentTime != newCurrentTime;
        boolean currentRateChanged = currentRate != newCurrentRate;


        currentTime = newCurrentTime;
        currentRate = newCurrentRate;


        if ( currentTimeChanged && listener != null ) {
            listener.onDidChangeCurrentTime(this);
        }

        if ( currentRateChanged && listener != null ) {
            listener.onDidChangeCurrentRate(this);
        }
    }


    private void showScreennail(OLYCameraImage image) {
        // Frames without data, such as the end sentinel, are skipped.
        if ( image == null || image.getData() == null ) {
            return;
        }


        final Bitmap bitmap;


        try {
            final byte data[] = image.getData();
            // Decoding runs on the calling thread, which can be a stream or timer thread. An
            // OutOfMemoryError is printed and that frame is skipped.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }


        if ( imageView == null ) {
            return;
        }



            // The weak reference keeps the posted task from holding the view alive.
            final WeakReference<ImageView> imageViewRef = new WeakReference<>(imageView);

            // Callers run off the UI thread, so the bitmap is posted to the view's thread.
            imageView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = imageViewRef.get();

                            if ( imageView == null ) {
                                return;
                            }

                            imageView.setImageBitmap(bitmap);
                        }
                    }
            );

    }


    /**
     * Runs on the output's single-thread executor each time the writer takes a frame to write.
     */
    private void handleFrameNeeded(AudioOutput output, AudioFrame audioFrame) {
        // Calls from an output that has been replaced are ignored.
        if ( audioOutput == null || audioOutput != output ) {
            return;
        }


        if ( !opened && !playing ) {
            return;
        }


        if ( state != PlaybackState.Playing && state != PlaybackState.Pausing && state != PlaybackState.Postrolling ) {
            return;
        }


        // While rebuffering nothing is fed; the refill comes from checkBufferReady.
        if ( state == PlaybackState.Pausing ) {
            return;
        }


        // Moves one frame from the backlog into the output, with gap filling.
        synchronized (audioFrames) {
            if ( audioFrames.size() > 0 ) {
                AudioFrame frame = audioFrames.get(0);
                audioFrames.remove(0);

                queueAudioFrame(frame);
            }
        }


        // Playback continues while the output holds more than 5 frames and the backlog holds more
        // than audioMinFrames (13 at the defaults).
        if ( audioOutput.getBufferedCount() > audioBufferLimit && audioFrames.size() > audioMinFrames ) {
            return;
        }


        // After the stream has ended, the buffers drain to the sentinel without pausing.
        if ( state == PlaybackState.Postrolling ) {
            return;
        }


        // Otherwise audio is running low: the track stops, a watchdog is armed and the state
        // becomes Pausing. The ticker then notices the pause and reports it.
        pauseAudio();


        watchdogTimer = new Timer();
        watchdogTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        abortStreaming();
                    }
                },
                (long)(watchdogSeconds * 1000)
        );


        state = PlaybackState.Pausing;
    }

    /**
     * Called from the AudioTrack position listener once per played frame, in the order the frames
     * were written.
     */
    private void handleFramePlayed(AudioOutput output, AudioFrame audioFrame) {
        if ( audioOutput == null || audioOutput != output ) {
            return;
        }


        if ( !opened && !playing ) {
            return;
        }


        if ( state != PlaybackState.Playing && state != PlaybackState.Pausing && state != PlaybackState.Postrolling ) {
            return;
        }


        // Both clocks jump to the played frame's timestamp, and playStartTime restarts so the
        // ticker measures from this report.
        playbackTime = audioFrame.getTimestamp();
        syncTime = audioFrame.getTimestamp();

        playStartTime = new Date();

        updatePlaybackState();


        // Playing the end sentinel finishes playback: the stream stops and onDidFinishPlayingVideo
        // is sent.
        if ( audioFrame.isLast() ) {
            try {
                stopStreaming();
            } catch (OLYCameraKitException e) {
            }

            if (listener != null) {
                OLYCameraLog.d("The instance notifies onDidFinishPlayingVideo");
                listener.onDidFinishPlayingVideo(this);
            }
        }
    }


    private void handleVideoTick(VideoFrameTicker ticker) {
        // Ticks from a ticker other than the current one are ignored.
        if ( videoTicker == null || videoTicker != ticker ) {
            return;
        }


        if ( !opened && !playing ) {
            return;
        }


        Date currentDate = new Date();

        // Seconds since the last played-frame report. For example, a tick 20 ms after the report
        // gives syncTime = playbackTime + 0.02.
        double offsetTime = (currentDate.getTime() - playStartTime.getTime()) / 1000.0;


        syncTime = playbackTime + offsetTime;
        updatePlaybackState();


        // On the first tick during a pause, the ticker is stopped and the pause is reported once;
        // later queued ticks find it already stopped.
        if ( state == PlaybackState.Pausing ) {
            if ( videoTicker.isRunning() ) {
                videoTicker.stop();

                if (!pauseNotified && listener != null) {
                    OLYCameraLog.d("The instance notifies onDidPausePlayingVideo");
                    listener.onDidPausePlayingVideo(this);
                }

                pauseNotified = true;
            }
            return;
        }


        // No audio frame reported for longer than pauseTime (4 s by default) ends streaming with a
        // synchronization error.
        if ( offsetTime > pauseTime ) {
            try {
                stopStreaming();
            } catch (OLYCameraKitException e) {
            }

            if (listener != null) {
                OLYCameraKitException theException = new OLYCameraKitException("Could not synchronize video to audio.");
                OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
                listener.onDidStopPlayingVideo(this, theException);
            }

            return;
        }


        // More than one audio frame (0.04 s) without a report means audio is behind, so the
        // current picture is kept.
        if ( offsetTime > audioFrameDuration ) {
            return;
        }


        VideoFrame videoFrame = pollVideoFrame();

        // Nothing is due or only the sentinel is left, so the picture stays as it is.
        if ( videoFrame == null || videoFrame.isLast() ) {
            return;
        }


            showScreennail(videoFrame.getImage());
    }


    /**
     * Runs on a watchdog Timer thread.
     */
    private void abortStreaming() {
            OLYCameraKitException theException;

        // A watchdog that has already been cleared does nothing.
        if ( watchdogTimer == null ) {
            return;
        }


        try {
            stopStreaming();
        } catch (OLYCameraKitException e) {
        }


        if (listener != null) {
            theException = new OLYCameraKitException("The camera aborted the video streaming.");
            OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
            listener.onDidStopPlayingVideo(this, theException);
        }
    }


    private void handleHeadsetIntent(Intent intent) {
            // Headset events while idle are ignored.
            if ( state == PlaybackState.Ready ) {
                return;
            }


            String action = intent.getAction();

            if ( action.equals(Intent.ACTION_HEADSET_PLUG) ) {
                // The "state" extra is 1 when a headset is plugged in and 0 when it is removed; a
                // removal stops streaming and reports it as aborted.
                boolean plugged = (intent.getIntExtra("state", 0 ) == 1);

                if ( !plugged ) {
                    try {
                        stopStreaming();
                    } catch (OLYCameraKitException e) {
                    }

                    if (listener != null) {
                        OLYCameraKitException theException = new OLYCameraKitException("The camera aborted the video streaming.");
                        OLYCameraLog.d("The instance notifies onDidStopPlayingVideo");
                        listener.onDidStopPlayingVideo(this, theException);
                    }
                }
            }
    }


    /**
     * Wraps an AudioTrack with a queue of frames waiting to be written, a writer thread and a list
     * of frames written but not yet reported as played. Subclasses receive onFrameNeeded for each
     * frame taken and onFramePlayed for each frame heard.
     */
    private static abstract class AudioOutput {
        private AudioTrack track;

        private int minBufferSize;
        private int mode;

        private double frameDuration;
        private double playbackBase;

        private int frameSizeBytes;

        /**
         * pendingFrames wait to be written; playedFrames have been written and wait for position
         * notifications. Both lists are locked on themselves.
         */
        private ArrayList<AudioFrame> pendingFrames;
        private ArrayList<AudioFrame> playedFrames;

        private Thread writerThread;
        private ExecutorService frameNeededExecutor;
        /**
         * Volatile because the writer thread polls it to end its loop.
         */
        private volatile boolean stopping;
        private boolean started;

        private AudioTrack.OnPlaybackPositionUpdateListener positionListener;


        public AudioOutput(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int frameSizeInBytes, int mode, double audioFrameDuration) {
            frameSizeBytes = frameSizeInBytes;


                // The track gets the minimum buffer size the platform reports for these settings.
                minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                this.mode = mode;
                frameDuration = audioFrameDuration;

                track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, minBufferSize, mode);
                // The notification period is in sample frames: 24000 * 0.04 = 960, so one
                // notification fires per audio frame.
                track.setPositionNotificationPeriod((int) (sampleRateInHz * audioFrameDuration));

                    positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onPeriodicNotification(AudioTrack track) {
                            // Notifications from a track that stop has already replaced are
                            // ignored.
                            if ( AudioOutput.this.track != track ) {
                                return;
                            }


                            // The head position counts samples since play, plus one frame. For
                            // example, 2400 samples at 24000 Hz gives 0.1 + 0.04 = 0.14; with
                            // playbackBase at 0 that is 3 frames, reported oldest first, and
                            // playbackBase moves to about 0.12.
                            double currentTime = ((double)track.getPlaybackHeadPosition() / track.getSampleRate()) + frameDuration;
                            double elapsedTime = currentTime - playbackBase;

                            int elapsedFrameCount = (int)(elapsedTime / frameDuration);
                            int removeCount = 0;


                            synchronized (playedFrames) {
                                while (playedFrames.size() > 0 && elapsedFrameCount > removeCount) {
                                    AudioFrame audioFrame = playedFrames.get(0);
                                    playedFrames.remove(0);

                                    playbackBase += frameDuration;
                                    removeCount += 1;


                                    onFramePlayed(audioFrame);
                                }
                            }
                        }

                        @Override
                        public void onMarkerReached(AudioTrack track) {
                            // no-op
                        }
                    };


                track.setPlaybackPositionUpdateListener(positionListener);


            pendingFrames = new ArrayList<AudioFrame>();
            playedFrames = new ArrayList<AudioFrame>();


                stopping = false;
                started = false;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                // Stopping in finalize ends the writer thread and the executor if the object is
                // collected while running.
                this.stop(true);
            }
        }


        public void start() {
            // start does nothing while already started.
            if ( started ) {
                return;
            }


            // The played list and base are reset so that frame counting restarts at zero for this
            // run.
            playedFrames.clear();
            playbackBase = 0.0;


                track.play();


            stopping = false;
            // A new executor is made on every start because stop shuts the previous one down.
            frameNeededExecutor = Executors.newSingleThreadExecutor();


            writerThread =
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loop polls the pending list and yields between passes until stop
                        // sets stopping.
                        while ( !stopping ) {
                            if ( pendingFrames.size() > 0 ) {
                                final AudioFrame audioFrame;

                                synchronized (pendingFrames) {
                                    audioFrame = pendingFrames.get(0);
                                    pendingFrames.remove(0);
                                }

                                // A frame is recorded as written before the write, so a position
                                // notification can match it.
                                synchronized (playedFrames) {
                                    playedFrames.add(audioFrame);
                                }


                                            // The next frame is requested on the executor before
                                            // the write, so refilling overlaps with the write.
                                            frameNeededExecutor.execute(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onFrameNeeded(audioFrame);
                                                        }
                                                    }
                                            );


                                byte[] audioSample = audioFrame.getData();

                                if (audioSample != null) {
                                    track.write(audioSample, 0, audioSample.length);
                                }
                            }

                            Thread.yield();
                        }
                    }
                }
            );

            writerThread.start();


            started = true;
        }

        public void stop(boolean immediate) {
            if ( !started ) {
                return;
            }


            // Cleared first so repeated stop calls return at once.
            started = false;


                // An immediate stop swaps in a fresh track with the same settings and listener,
                // then detaches, pauses, flushes and releases the old track, dropping audio it
                // still holds.
                if ( immediate ) {
                    int streamType = track.getStreamType();
                    int sampleRateInHz = track.getSampleRate();
                    int channelConfig = track.getChannelConfiguration();
                    int audioFormat = track.getAudioFormat();

                        AudioTrack audioTrack = track;

                            track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, minBufferSize, mode);
                            track.setPositionNotificationPeriod((int) (sampleRateInHz * frameDuration));
                            track.setPlaybackPositionUpdateListener(positionListener);

                        audioTrack.setPlaybackPositionUpdateListener(null);
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.release();
                }
                else {
                    // Otherwise the same track is stopped and kept for the next start.
                    track.stop();
                }


            // The writer loop is ended and awaited, and then the executor is shut down; tasks
            // already queued there still run.
            stopping = true;

            try {
                writerThread.join();
                writerThread = null;
            } catch (InterruptedException e) {
            }
            frameNeededExecutor.shutdown();


            synchronized (pendingFrames) {
                pendingFrames.clear();
            }


            synchronized (playedFrames) {
                playedFrames.clear();
            }


            // Cleared again so enqueue accepts frames after the stop.
            stopping = false;
        }


        public boolean enqueue(AudioFrame audioFrame) {
            // Frames are refused only while a stop is in progress.
            if ( stopping ) {
                return false;
            }


            synchronized (pendingFrames) {
                pendingFrames.add(audioFrame);
            }


            return true;
        }


        public int getBufferedCount() {
            // Counts frames still to be written plus those written but not yet reported.
            return pendingFrames.size() + playedFrames.size();
        }


        public int getSampleRate() {
            return track.getSampleRate();
        }

        public int getFrameSizeBytes() {
            return frameSizeBytes;
        }


        abstract void onFrameNeeded(AudioFrame audioFrame);


        abstract void onFramePlayed(AudioFrame audioFrame);
    }

    /**
     * Calls onTick at a fixed rate on a Timer thread until stopped.
     */
    private static abstract class VideoFrameTicker {
        private double frameRate;
        private Timer timer;
        private boolean running;

        public VideoFrameTicker(double frameRate) {
            this.frameRate = frameRate;
            timer = null;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                this.stop();
            }
        }


        public void start() {
            // start does nothing while a timer already exists.
            if ( timer != null ) {
                return;
            }


                running = true;
                timer = new Timer();
                // The first tick comes at once, then one every (long)(1000 / rate) ms; 30.0 gives
                // 33 ms. Timer.schedule with a period uses fixed-delay execution.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                onTick();
                            }
                        },
                        0,
                        (long) (1000.0 / frameRate)
                );
        }

        public void stop() {
            if ( timer == null ) {
                return;
            }


                // Cancelling discards the timer, so the next start creates a new one.
                timer.cancel();
                timer = null;
                running = false;
        }


        public boolean isRunning() {
            return running;
        }


        abstract void onTick();
    }

}
