package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.sellerex.camerakit.OLYCamera.TakingProgress;

/** Taking pictures, recording video, focus and exposure, in Recording mode against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTraitTest extends CameraTestSupport {

    /**
     * Compared word for word with the error a second startTakingPicture receives, so any change to
     * the library's message text breaks the test.
     */
    private static final String SHOOTING = "The operation is allowed only when the camera is not performing the shooting.";

    /** What the recording listener was told: "start", "stop" or an OLYCameraAutoFocusResult. */
    private final BlockingQueue<Object> told = new LinkedBlockingQueue<>();

    /**
     * Blocks for up to 30 seconds for the listener's next report and takes reports strictly in
     * arrival order. A timeout fails here with a message instead of handing null to the caller's
     * comparison.
     */
    private Object nextTold() throws InterruptedException {
        Object what = told.poll(30, TimeUnit.SECONDS);
        assertNotNull("the recording listener was not told", what);
        return what;
    }

    /**
     * The comparison goes through toString, so it is exact to the last float digit. The expected
     * fractions must therefore be exact quotients such as 140 / 320 = 0.4375.
     */
    private static void assertRect(float l, float t, float r, float b, RectF rect) {
        assertEquals(new RectF(l, t, r, b).toString(), rect.toString());
    }

    /**
     * The listener is set before connect so that no report from connecting or switching mode is
     * missed. Every test then starts connected over Wi-Fi and already in Recording mode.
     */
    @Before
    public void connect() throws Exception {
        camera.setRecordingListener(new OLYCameraRecordingListener() {
            public void onStartRecordingVideo(OLYCamera camera) {
                told.add("start");
            }

            public void onStopRecordingVideo(OLYCamera camera) {
                told.add("stop");
            }

            public void onChangeAutoFocusResult(OLYCamera camera, OLYCameraAutoFocusResult result) {
                told.add(result);
            }
        });
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
    }

    @Test
    public void takePictureFocusesThenCapturesAndRefusesMovieOrASecondShot() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        // The limit must appear as upperlimit=3 on the newstarttake request checked below.
        options.put(OLYCamera.START_TAKING_PICTURE_OPTION_LIMIT_SHOOTINGS_KEY, 3);
        Recorder shot = new Recorder();
        camera.takePicture(options, shot);
        assertNull(shot.await().error);
        assertTrue(requested("exec_takemotion.cgi?com=newstarttake&upperlimit=3"));
        assertEquals(Arrays.asList(TakingProgress.BeginFocusing, TakingProgress.EndFocusing, TakingProgress.ReadyCapturing,
                TakingProgress.BeginCapturing, TakingProgress.EndCapturing, TakingProgress.Finished), shot.progress);
        // The camera focused a 40x30 frame at the centre of the 320x240 live image.
        assertEquals("ok", shot.focus.getResult());
        // Worked numbers: the frame is 320/8 = 40 wide and 240/8 = 30 high, centred on (160, 120).
        // It therefore spans x 140..180 and y 105..135, which gives 0.4375..0.5625 on both axes
        // after dividing by 320 and 240.
        assertRect(0.4375f, 0.4375f, 0.5625f, 0.5625f, shot.focus.getRect());

        // The split form: a second start is refused while the first shot runs.
        Recorder start = new Recorder();
        // Null options are accepted. The shot stays open until stopTakingPicture, so
        // isTakingPicture is true in between.
        camera.startTakingPicture(null, start);
        assertNull(start.await().error);
        assertTrue(camera.isTakingPicture());
        Recorder second = new Recorder();
        camera.startTakingPicture(null, second);
        // The refusal arrives through the second callback rather than as a thrown exception, and
        // the first shot keeps running.
        assertEquals(SHOOTING, second.await().error.getMessage());
        Recorder stop = new Recorder();
        camera.stopTakingPicture(stop);
        assertNull(stop.await().error);
        assertEquals(TakingProgress.Finished, stop.progress.get(stop.progress.size() - 1));
        assertFalse(camera.isTakingPicture());

        // With TAKEMODE on movie, the action type is no longer Single or Sequential, so
        // takePicture is refused with the message below.
        camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/movie>");
        Recorder movie = new Recorder();
        camera.takePicture(null, movie);
        assertEquals("The operation is allowed only when the action type is 'OLYCamera.ActionType#Single' or "
                + "'OLYCamera.ActionType#Sequential'.", movie.await().error.getMessage());
        assertEquals(1, shot.completions.get());
    }

    @Test
    public void capturedImageAndPreviewReachTheRecordingSupportsListener() throws Exception {
        standIn.setPropertyValue("DESTINATION_FILE", "DESTINATION_FILE_WIFI");
        Map<String, byte[]> received = new ConcurrentHashMap<>();
        // Four calls count down: ready and data for the image, then ready and data for the
        // preview. The failure callbacks do nothing, so a failed transfer shows up as the
        // 30-second wait running out.
        CountDownLatch all = new CountDownLatch(4);
        camera.setRecordingSupportsListener(new OLYCameraRecordingSupportsListener() {
            public void onReadyToReceiveCapturedImage(OLYCamera camera) {
                received.put("ready image", new byte[0]);
                all.countDown();
            }

            public void onReceiveCapturedImage(OLYCamera camera, byte[] data, Map<String, Object> metadata) {
                received.put("image", data);
                all.countDown();
            }

            public void onFailToReceiveCapturedImage(OLYCamera camera, Exception e) {
            }

            public void onReadyToReceiveCapturedImagePreview(OLYCamera camera) {
                received.put("ready preview", new byte[0]);
                all.countDown();
            }

            public void onReceiveCapturedImagePreview(OLYCamera camera, byte[] data, Map<String, Object> metadata) {
                received.put("preview", data);
                all.countDown();
            }

            public void onFailToReceiveCapturedImagePreview(OLYCamera camera, Exception e) {
            }

            public void onStopDrivingZoomLens(OLYCamera camera) {
            }
        });
        Recorder shot = new Recorder();
        camera.takePicture(null, shot);
        assertNull(shot.await().error);

        // The message lists the keys that did arrive, which shows which of the four is missing.
        assertTrue(received.keySet().toString(), all.await(30, TimeUnit.SECONDS));
        List<String> files = standIn.getFilePaths();
        // The shot's JPEG has the last path. After the four seeded files the next name is
        // P1010005.JPG, which sorts after P1010004.MOV, and the received image must match it byte
        // for byte.
        assertArrayEquals(standIn.getFileData(files.get(files.size() - 1)), received.get("image"));
        // The preview is a JPEG of the live image's size.
        Bitmap preview = BitmapFactory.decodeByteArray(
                received.get("preview"), 0, received.get("preview").length);
        assertEquals(320, preview.getWidth());
    }

    @Test
    public void videoRecordingIsFollowedAndReportedAlsoWhenTheCameraEndsIt() throws Exception {
        camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/movie>");
        assertNull(startVideo().error);
        assertTrue(requested("com=newstartmovietake"));
        assertTrue(camera.isRecordingVideo());
        assertEquals("start", nextTold());

        Recorder stop = new Recorder();
        camera.stopRecordingVideo(stop);
        assertNull(stop.await().error);
        assertFalse(camera.isRecordingVideo());
        assertEquals("stop", nextTold());

        // The camera stops by itself.
        assertNull(startVideo().error);
        assertEquals("start", nextTold());
        // endMovie stores a movie and pushes EndCapturingVideo, as when the camera ends recording
        // by itself. It returns true only if a recording was running, and the library must then
        // tell the listener stop.
        assertTrue(standIn.endMovie());
        assertEquals("stop", nextTold());
        assertFalse(camera.isRecordingVideo());
    }

    /**
     * Starts video with no options and returns the Recorder once its callback has completed, so
     * callers can read error straight away.
     */
    private Recorder startVideo() throws InterruptedException {
        Recorder start = new Recorder();
        camera.startRecordingVideo(null, start);
        return start.await();
    }

    @Test
    public void autoFocusLocksAndFollowsThePointSetInsideTheEffectiveArea() throws Exception {
        assertRefused("The value for parameter 'point' is invalid.", () -> camera.setAutoFocusPoint(new PointF(0.01f, 0.5f)));
        camera.setAutoFocusPoint(new PointF(0.25f, 0.25f));
        // Fractions become live-view pixels written in four digits: 0.25 × 320 = 80 and 0.25 × 240
        // = 60.
        assertTrue(requested("com=newassignafframe&point=0080x0060"));
        assertEquals(new PointF(0.25f, 0.25f), camera.getActualAutoFocusPoint());

        Recorder lock = new Recorder();
        camera.lockAutoFocus(lock);
        assertNull(lock.await().error);
        assertTrue(requested("com=newexecaflock"));
        assertEquals(Arrays.asList(TakingProgress.BeginFocusing, TakingProgress.EndFocusing), lock.progress);
        // A 40x30 frame around (80, 60) on the 320x240 live image.
        assertRect(0.1875f, 0.1875f, 0.3125f, 0.3125f, lock.focus.getRect());
        // Worked numbers: a 40x30 frame centred on (80, 60) spans x 60..100 and y 45..75. That
        // gives 60/320 = 0.1875, 100/320 = 0.3125, 45/240 = 0.1875 and 75/240 = 0.3125, and the
        // listener must be told the same rectangle the completion carried.
        OLYCameraAutoFocusResult told = (OLYCameraAutoFocusResult) nextTold();
        assertRect(0.1875f, 0.1875f, 0.3125f, 0.3125f, told.getRect());

        camera.unlockAutoFocus();
        assertTrue(requested("com=newreleaseaflock"));
        camera.clearAutoFocusPoint();
        assertTrue(requested("com=newreleaseafframe"));
        assertNull(camera.getActualAutoFocusPoint());
    }

    @Test
    public void autoExposureLocksAndTakesAPoint() throws Exception {
        camera.lockAutoExposure();
        assertTrue(requested("com=newexecaelock"));
        camera.unlockAutoExposure();
        assertTrue(requested("com=newreleaseaelock"));
        camera.setAutoExposurePoint(new PointF(0.5f, 0.75f));
        // 0.5 × 320 = 160 and 0.75 × 240 = 180.
        assertTrue(requested("com=newassignaeframe&point=0160x0180"));
        camera.clearAutoExposurePoint();
        assertTrue(requested("com=newreleaseaeframe"));
    }

    @Test
    public void leavingRecordingModeOrDisconnectingWindsShootingDown() throws Exception {
        Recorder start = new Recorder();
        camera.startTakingPicture(null, start);
        assertNull(start.await().error);
        camera.changeRunMode(OLYCamera.RunMode.Standalone);
        assertFalse(camera.isTakingPicture());
        assertTrue(requested("com=newstoptake"));

        camera.changeRunMode(OLYCamera.RunMode.Recording);
        camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/movie>");
        assertNull(startVideo().error);
        camera.disconnectWithPowerOff(false);
        assertFalse(camera.isRecordingVideo());
        assertFalse(standIn.isRecordingMovie());
    }
}
