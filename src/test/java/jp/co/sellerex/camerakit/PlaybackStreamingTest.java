/*
 * Tests the playback streaming path. Entering Playstream sends ready_moviestream with the
 * configured UDP ports and binds receivers on them; leaving it releases them. startPlaybackVideo
 * streams a movie whose audio packets and JPEG frames reach the FrameSink given to
 * setPlaybackStreamListener. CameraStreamPlayer wraps this with run-mode switching, play, pause,
 * resume and a PlayerListener. Under Robolectric the sound output and the main looper are driven
 * by hand: playAudioInRealTime paces AudioTrack writes and posts position events, and loopUntil
 * runs the main looper while waiting on a latch.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/** Movie playback streaming against the stand-in camera: Playstream mode, FrameSink, CameraStreamPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStreamingTest extends CameraTestSupport {

    private ShadowAudioTrack.OnAudioDataWrittenListener audioDevice;

    /** Collects what OLYCamera hands to its FrameSink. */
    private static final class Sink implements FrameSink {
        /**
         * Filled by whatever thread delivers frames while the test thread reads sizes and entries,
         * hence the copy-on-write lists.
         */
        final List<byte[]> audio = new CopyOnWriteArrayList<>();
        final List<Long> audioTimestamps = new CopyOnWriteArrayList<>();
        final List<byte[]> video = new CopyOnWriteArrayList<>();
        final List<Long> videoTimestamps = new CopyOnWriteArrayList<>();
        /**
         * Opening after 5 audio packets and 2 video frames lets the test wait until streaming is
         * visibly under way before stopping it.
         */
        final CountDownLatch someAudio = new CountDownLatch(5);
        final CountDownLatch someVideo = new CountDownLatch(2);
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Written just before `finished` opens, so a read after awaiting the latch sees the final
         * value.
         */
        volatile boolean finishedSuccessfully;

        @Override
        public void onFinishPlayingVideo(boolean successfully) {
            finishedSuccessfully = successfully;
            finished.countDown();
        }

        @Override
        public void onReceiveAudio(byte[] packet, long timestamp) {
            audio.add(packet);
            audioTimestamps.add(timestamp);
            someAudio.countDown();
        }

        @Override
        public void onReceiveVideo(OLYCameraImage image, long timestamp) {
            // Only the image bytes are kept; the test checks that each starts with the JPEG marker
            // FF D8.
            video.add(image.getData());
            videoTimestamps.add(timestamp);
            someVideo.countDown();
        }
    }

    @Before
    public void connect() throws Exception {
        // Binding to port 0 lets the system pick two free ports; the sockets close at the end of
        // the block so OLYCamera can bind those ports itself when Playstream starts.
        try (DatagramSocket audio = new DatagramSocket(0); DatagramSocket video = new DatagramSocket(0)) {
            camera.setPlaybackStreamingAudioPort(audio.getLocalPort());
            camera.setPlaybackStreamingVideoPort(video.getLocalPort());
        }
        camera.connect(OLYCamera.ConnectionType.WiFi);
    }

    @After
    public void removeAudioDevice() {
        if (audioDevice != null) {
            ShadowAudioTrack.removeAudioDataListener(audioDevice);
        }
    }

    /**
     * Reports whether some socket already holds the port: binding succeeds and is undone if the
     * port is free, and a BindException means it is taken.
     */
    private static boolean isBound(int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (BindException e) {
            return true;
        }
    }

    /**
     * 24000 Hz mono and a video rate of 10 give the counts checked later: one second of movie
     * gives 25 packets of 960 samples (1920 bytes, 2 bytes a sample) and 10 frames.
     */
    private static HashMap<String, Object> format() {
        HashMap<String, Object> format = new HashMap<>();
        format.put("audiosample", "24000");
        format.put("audiochannel", "1");
        format.put("videoquality", "vga");
        format.put("videorate", "10");
        return format;
    }

    @Test
    public void playstreamModeStartsTheReceiversOnThePortsSetAndLeavingItStopsThem() throws Exception {
        int audioPort = camera.getPlaybackStreamingAudioPort();
        int videoPort = camera.getPlaybackStreamingVideoPort();

        camera.changeRunMode(OLYCamera.RunMode.Playstream);
        assertEquals(OLYCamera.RunMode.Playstream, camera.getRunMode());
        // Both ports appear zero-padded to five digits by %05d, so port 4321 would be sent as
        // 04321; the whole log is the failure message.
        assertTrue(standIn.getRequestLog().toString(), standIn.getRequestLog().contains(String.format(
                "GET /ready_moviestream.cgi?audiomethod=RTP&videomethod=RTP&audioport=%05d&videoport=%05d", audioPort, videoPort)));
        // While in Playstream the receivers hold both ports; after returning to Playback they must
        // be free again.
        assertTrue(isBound(audioPort));
        assertTrue(isBound(videoPort));

        camera.changeRunMode(OLYCamera.RunMode.Playback);
        assertEquals(OLYCamera.RunMode.Playback, camera.getRunMode());
        assertTrue(standIn.getRequestLog().contains("GET /exit_moviestream.cgi"));
        assertFalse(isBound(audioPort));
        assertFalse(isBound(videoPort));
    }

    @Test
    public void frameSinkGetsAudioAndJpegFramesWhilePlayingAndTheFinish() throws Exception {
        // The long movie is the first .MOV already on the card (get() throws if there is none);
        // the short one lasts 1 second.
        String longMovie = standIn.getFilePaths().stream().filter(p -> p.endsWith(".MOV")).findFirst().get();
        String shortMovie = standIn.addMovie("P1010009.MOV", 1);

        camera.changeRunMode(OLYCamera.RunMode.Playback);
        assertRefused("The operation requires that the camera entered 'OLYCamera.RunMode#Playstream' mode.",
                () -> camera.startPlaybackVideo(shortMovie, 0, format()));
        // The refused start must not leave the camera streaming.
        assertFalse(standIn.isMovieStreaming());

        camera.changeRunMode(OLYCamera.RunMode.Playstream);
        Sink stopped = new Sink();
        camera.setPlaybackStreamListener(stopped);
        camera.startPlaybackVideo(longMovie, 0, format());
        assertTrue(camera.isPlayingVideo());
        assertTrue(stopped.someAudio.await(10, TimeUnit.SECONDS));
        assertTrue(stopped.someVideo.await(10, TimeUnit.SECONDS));
        camera.stopPlaybackVideo();
        assertFalse(camera.isPlayingVideo());
        assertFalse(standIn.isMovieStreaming());
        // Counts are taken right after stop, and after 500 ms they must not have grown: nothing
        // may reach the sink once playback has stopped.
        int audioCount = stopped.audio.size();
        int videoCount = stopped.video.size();
        Thread.sleep(500);
        assertEquals(audioCount, stopped.audio.size());
        assertEquals(videoCount, stopped.video.size());

        // A fresh Sink for the short movie, so its counts and timestamps start from zero.
        Sink sink = new Sink();
        camera.setPlaybackStreamListener(sink);
        camera.startPlaybackVideo(shortMovie, 0, format());
        assertTrue(sink.finished.await(15, TimeUnit.SECONDS));
        assertTrue(sink.finishedSuccessfully);
        assertFalse(camera.isPlayingVideo());

        // 1 s of movie: 25 packets of 40 ms (960 samples, 1920 bytes) and 10 JPEGs 100 ms apart.
        assertEquals(25, sink.audio.size());
        for (int i = 0; i < sink.audio.size(); i++) {
            assertEquals(1920, sink.audio.get(i).length);
            // Audio timestamps step by 960 per 40 ms packet, 24000 a second, the sample rate asked
            // for in format().
            assertEquals(960L * i, (long) sink.audioTimestamps.get(i));
        }
        assertEquals(10, sink.video.size());
        for (int i = 0; i < sink.video.size(); i++) {
            assertEquals((byte) 0xFF, sink.video.get(i)[0]);
            assertEquals((byte) 0xD8, sink.video.get(i)[1]);
            // Video timestamps step by 9000 per 100 ms frame, 90000 a second.
            assertEquals(9000L * i, (long) sink.videoTimestamps.get(i));
        }
    }

    /** Records a player's events. */
    private static final class Events implements PlayerListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Double> times = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test swaps in a new latch before the second play while callbacks
         * may read the field from another thread.
         */
        volatile CountDownLatch started = new CountDownLatch(1);
        /**
         * Opened by either a stop or a finish, so a wait ends whichever way playback ends.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        final CountDownLatch halfPlayed = new CountDownLatch(1);

        @Override
        public void onDidStartPlayingVideo(CameraStreamPlayer player) {
            events.add("start");
            started.countDown();
        }

        @Override
        public void onDidPausePlayingVideo(CameraStreamPlayer player) {
            events.add("pause");
        }

        @Override
        public void onDidResumePlayingVideo(CameraStreamPlayer player) {
            events.add("resume");
        }

        @Override
        public void onDidStopPlayingVideo(CameraStreamPlayer player, OLYCameraKitException exception) {
            events.add("stop: " + exception.getMessage());
            ended.countDown();
        }

        @Override
        public void onDidFinishPlayingVideo(CameraStreamPlayer player) {
            events.add("finish");
            ended.countDown();
        }

        @Override
        public void onDidChangeCurrentTime(CameraStreamPlayer player) {
            times.add(player.getCurrentTime());
            // Opens on the first reported time of at least 0.5 s, halfway through the 3-second
            // movie.
            if (player.getCurrentTime() >= 0.5) {
                halfPlayed.countDown();
            }
        }

        @Override
        public void onDidChangeCurrentRate(CameraStreamPlayer player) {
        }
    }

    /**
     * Stands in for the sound hardware under Robolectric: each write plays at real time, then the
     * track reports its new position, as the device's periodic notification would.
     */
    private void playAudioInRealTime() throws Exception {
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        audioDevice = (track, data, format) -> {
            try {
                // At 24000 Hz mono with 2 bytes a sample, 48 bytes make one millisecond, so a
                // 1920-byte write sleeps 40 ms and the audio plays at real speed.
                Thread.sleep(data.length / 48);
                // Calls AudioTrack's private static event entry by reflection with the track
                // wrapped in a WeakReference; the new-position event lets the player advance its
                // current time.
                post.invoke(null, new WeakReference<>(track), 4 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
            } catch (Exception e) {
                // A reflection failure is rethrown unchecked from the listener.
                throw new IllegalStateException(e);
            }
        };
        ShadowAudioTrack.addAudioDataListener(audioDevice);
    }

    /** Runs the main looper (position reports, ImageView updates) until the latch opens. */
    private static void loopUntil(CountDownLatch latch) throws InterruptedException {
        // A 30-second limit, so a latch that never opens fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Position reports and ImageView updates are posted to the main looper, which runs
            // nothing here unless idled, so the wait idles it every 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last pass runs anything posted just before the latch opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamPlayerPlaysAMovieToItsEndAndPausesAndResumes() throws Exception {
        playAudioInRealTime();
        String movie = standIn.addMovie("P1010009.MOV", 3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        Events events = new Events();
        CameraStreamPlayer player = new CameraStreamPlayer();
        player.setListener(events);
        // With screennails off, every image the view gets comes from the stream.
        player.setShowScreennail(false);
        // Baseline for the thread-count check at the end.
        int threadsBefore = Thread.activeCount();

        player.open(camera, movie, activity, view, CameraStreamPlayer.PlaybackQuality.ImagePriority);
        assertEquals(OLYCamera.RunMode.Playstream, camera.getRunMode());
        // The duration must equal the 3 seconds the movie was added with.
        assertEquals(3.0, player.getDuration(), 0.0);

        player.play();
        loopUntil(events.started);
        loopUntil(events.halfPlayed);
        player.pause();
        assertFalse(player.isPlaying());
        // Pausing must also stop the camera's stream, not just the local playback.
        assertFalse(standIn.isMovieStreaming());
        double pausedAt = player.getCurrentTime();
        // Index of the first time reported after the resume.
        int resumedAt = events.times.size();

        // The camera streams from the start again; playback goes on from where it paused.
        events.started = new CountDownLatch(1);
        player.play();
        loopUntil(events.started);
        loopUntil(events.ended);
        assertEquals("start", events.events.get(0));
        assertEquals("finish", events.events.get(events.events.size() - 1));
        assertFalse(events.events.toString(), events.events.stream().anyMatch(e -> e.startsWith("stop")));
        // The first time after resuming may be up to 50 ms before the paused position, but no
        // earlier, so playback doesn't restart from zero.
        assertTrue(events.times + " paused at " + pausedAt, events.times.get(resumedAt) >= pausedAt - 0.05);
        // At least one report falls strictly between 1 and 3 seconds, so time advanced through the
        // movie and didn't jump to the end.
        assertTrue(events.times.toString(), events.times.stream().anyMatch(t -> t > 1.0 && t < 3.0));
        // A finished movie leaves the current time exactly at its 3-second duration.
        assertEquals(3.0, player.getCurrentTime(), 0.0);
        assertNotNull(view.getDrawable());

        // The audio output hands its frames on through one thread, not one a frame.
        assertTrue(Thread.activeCount() < threadsBefore + 10);
        player.close();
        assertFalse(camera.isPlayingVideo());
    }
}
