/*
 * Covers the OLYCamera calls made over Wi-Fi against a StandInCamera: probing and connecting, run
 * modes, status and property access, time and location, live view and one recording command. Each
 * test connects the fixture's camera itself. It then checks results both through OLYCamera's
 * getters and through what the StandInCamera recorded or holds. Listener calls arrive on other
 * threads and reach the test through blocking queues or latches with bounded waits, and awaitName
 * skips unrelated updates until the expected name appears.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi core jobs of OLYCamera against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class OLYCameraTest extends CameraTestSupport {

    @Test
    public void canConnectOnlyToAListeningCameraOverWifi() throws Exception {
        // A Wi-Fi probe to the listening StandInCamera succeeds, while a Bluetooth LE probe on
        // this Wi-Fi setup fails.
        assertTrue(camera.canConnect(OLYCamera.ConnectionType.WiFi, 3000));
        assertFalse(camera.canConnect(OLYCamera.ConnectionType.BluetoothLE, 3000));
        // The server socket is closed when the block ends, so the port it held now refuses
        // connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            camera.setCommandPort(closed.getLocalPort());
        }
        assertFalse(camera.canConnect(OLYCamera.ConnectionType.WiFi, 3000));

        // A negative timeout takes the default of about two seconds for a camera that never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // This socket listens but never accepts or answers, so the probe has to give up on its
            // timeout.
            camera.setCommandPort(silent.getLocalPort());
            // Runs on another thread with a 30-second cap, so a probe that never returns fails the
            // test instead of hanging it.
            CompletableFuture<Boolean> probe = CompletableFuture.supplyAsync(
                    () -> camera.canConnect(OLYCamera.ConnectionType.WiFi, -1));
            assertFalse(probe.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void connectsAndDisconnectsWithPowerOff() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
        assertTrue(camera.isConnected());
        assertEquals(OLYCamera.ConnectionType.WiFi, camera.getConnectionType());
        // A fresh connection starts in Standalone.
        assertEquals(OLYCamera.RunMode.Standalone, camera.getRunMode());
        camera.disconnectWithPowerOff(true);
        assertFalse(camera.isConnected());
        // true asks the camera to power off, and the StandInCamera records that it received the
        // request.
        assertTrue(standIn.isPowerOffReceived());
    }

    @Test
    public void connectingWithoutAContextFails() {
        // setContext is never called, so connect must fail with a message naming the Context and
        // leave the instance disconnected.
        OLYCamera noContext = new OLYCamera();
        noContext.setHost("127.0.0.1");
        noContext.setCommandPort(standIn.getHttpPort());
        try {
            noContext.connect(OLYCamera.ConnectionType.WiFi);
            fail();
        } catch (OLYCameraKitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Context"));
        }
        assertFalse(noContext.isConnected());
    }

    @Test
    public void aDroppedEventConnectionDisconnectsWithAnError() throws Exception {
        CountDownLatch dropped = new CountDownLatch(1);
        // The connection listener fires from another thread when the event socket drops.
        camera.setConnectionListener((c, e) -> dropped.countDown());
        camera.connect(OLYCamera.ConnectionType.WiFi);
        // Cutting only the event connection is enough to end the whole connection.
        standIn.dropEventConnection();
        assertTrue(dropped.await(10, TimeUnit.SECONDS));
        assertFalse(camera.isConnected());
    }

    @Test
    public void changesRunModes() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
        // Each mode in this order must be reported back; ending on Standalone leaves the
        // StandInCamera in standalone.
        for (OLYCamera.RunMode mode : new OLYCamera.RunMode[] { OLYCamera.RunMode.Recording, OLYCamera.RunMode.Playback,
                OLYCamera.RunMode.Maintenance, OLYCamera.RunMode.Playmaintenance, OLYCamera.RunMode.Standalone }) {
            camera.changeRunMode(mode);
            assertEquals(mode, camera.getRunMode());
        }
        assertEquals("standalone", standIn.getRunMode());
    }

    @Test
    public void reportsTheCameraStatus() throws Exception {
        BlockingQueue<String> updates = new ArrayBlockingQueue<>(16);
        camera.setCameraStatusListener((c, name) -> updates.add(name));
        camera.connect(OLYCamera.ConnectionType.WiFi);
        // The capacities and mount states come from the StandInCamera's defaults once connected.
        assertTrue(camera.getRemainingMediaCapacity() > 0);
        assertTrue(camera.getRemainingImageCapacity() > 0);
        assertTrue(camera.getRemainingVideoCapacity() > 0);
        assertEquals("normal", camera.getMediaMountStatus());
        assertTrue(camera.getLensMountStatus().startsWith("normal"));
        assertFalse(camera.isMediaBusy());
        assertFalse(camera.isMediaError());
        assertFalse(camera.isHighTemperatureWarning());
        Map<String, Object> hardware = camera.inquireHardwareInformation();
        assertNotNull(hardware.get(OLYCamera.HARDWARE_INFORMATION_CAMERA_MODEL_NAME_KEY));

        standIn.setHighTemperature(true);
        // Raising the flag alone changes nothing until event 133 is pushed; the status listener
        // must then name HighTemperatureWarning and the getter turn true.
        standIn.pushEvent(133, null);
        awaitName(updates, "HighTemperatureWarning");
        assertTrue(camera.isHighTemperatureWarning());
    }

    /**
     * Takes names until one matches; ten seconds of silence gives null, which fails the final
     * assertion.
     */
    static void awaitName(BlockingQueue<String> names, String name) throws InterruptedException {
        String next;
        do {
            next = names.poll(10, TimeUnit.SECONDS);
        } while (next != null && !next.equals(name));
        assertEquals(name, next);
    }

    @Test
    public void readsAndSetsCameraProperties() throws Exception {
        BlockingQueue<String> changed = new ArrayBlockingQueue<>(16);
        camera.setCameraPropertyListener((c, name) -> changed.add(name));
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertTrue(camera.getCameraPropertyNames().contains("ISO"));
        // OLYCamera wraps values as <NAME/value>, while the StandInCamera stores the bare value,
        // so <ISO/200> is held as 200.
        assertEquals("<ISO/Auto>", camera.getCameraPropertyValue("ISO"));
        List<String> isoValues = camera.getCameraPropertyValueList("ISO");
        assertTrue(isoValues.contains("<ISO/200>"));
        // Reading the same title twice must give the same result.
        assertEquals(camera.getCameraPropertyTitle("ISO"), camera.getCameraPropertyTitle("ISO"));
        assertNotNull(camera.getCameraPropertyValueTitle("<ISO/200>"));
        assertEquals("M-I.S. On", camera.getCameraPropertyValueTitle("<ANTI_SHAKE_MOVIE/ON>"));
        assertTrue(camera.canSetCameraProperty("ISO"));
        // BATTERY_LEVEL is reported as not settable.
        assertFalse(camera.canSetCameraProperty("BATTERY_LEVEL"));

        camera.setCameraPropertyValue("ISO", "<ISO/200>");
        assertEquals("200", standIn.getPropertyValue("ISO"));
        // The write also raises a property-change notice for ISO.
        awaitName(changed, "ISO");

        // LinkedHashMap sends WB before ISO.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("WB", "<WB/WB_AUTO>");
        values.put("ISO", "<ISO/400>");
        camera.setCameraPropertyValues(values);
        assertEquals("<ISO/400>", camera.getCameraPropertyValues(values.keySet()).get("ISO"));

        // A batch with a mode name drops the cached values, as a single write of it does.
        awaitName(changed, "ISO");
        assertEquals("<ISO/400>", camera.getCameraPropertyValue("ISO"));
        // ISO is changed on the StandInCamera behind OLYCamera's back; only a dropped cache makes
        // the new 800 visible.
        standIn.setPropertyValue("ISO", "800");
        camera.setCameraPropertyValues(Map.of("TAKEMODE", "<TAKEMODE/A>"));
        assertEquals("<ISO/800>", camera.getCameraPropertyValue("ISO"));

        try {
            // 123 is not among the allowed ISO values, so the write throws.
            camera.setCameraPropertyValue("ISO", "<ISO/123>");
            fail();
        } catch (OLYCameraKitException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void numbersTravelInLatinDigitsWhateverTheDefaultLocale() throws Exception {
        BlockingQueue<String> updates = new ArrayBlockingQueue<>(64);
        camera.setCameraStatusListener((c, name) -> updates.add(name));
        camera.connect(OLYCamera.ConnectionType.WiFi);
        Locale saved = Locale.getDefault();
        // Under ar-EG, default formatting can produce non-Latin digits, so this checks that
        // requests still carry ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            camera.changeTime(new Date(0));
            // Date(0) is time zero and goes out in UTC with zero-padded fields.
            assertTrue(standIn.getLastRequest().contains("utctime=19700101T000000"));
            camera.changeRunMode(OLYCamera.RunMode.Recording);
            // The default live view size goes out zero-padded, as 0320x0240.
            assertTrue(requested("lvqty=0320x0240"));

            // Waits for the aperture update so the actual value is known before it is read.
            awaitName(updates, "ActualApertureValue");
            assertEquals("<APERTURE/5.6>", camera.getActualApertureValue());
            List<String> apertures = camera.getCameraPropertyValueList("APERTURE");
            assertEquals("<APERTURE/3.5>", apertures.get(0));
            assertEquals("<APERTURE/22>", apertures.get(apertures.size() - 1));
            // The aperture list runs from 3.5 to 22 in 17 entries, all parsed from digits whatever
            // the locale.
            assertEquals(17, apertures.size());
        } finally {
            // Restored in finally so the changed locale cannot reach other tests.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void setsTheTimeAndTheGeolocation() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeTime(new Date(0));
        assertTrue(standIn.getLastRequest().contains("set_utctimediff.cgi?utctime=19700101T000000"));
        // An NMEA GPGGA sentence, including its trailing newline.
        camera.setGeolocation("$GPGGA,085120.307,3541.1493,N,13945.3994,E,1,08,1.0,6.9,M,35.9,M,,0000*5E\n");
        assertTrue(standIn.getLastRequest().contains("send_locationinfo.cgi"));
        camera.clearGeolocation();
        // Clearing is sent as location=void.
        assertTrue(standIn.getLastRequest().contains("location=void"));
    }

    @Test
    public void liveViewDeliversFramesAndStatus() throws Exception {
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(64);
        // offer drops frames once 64 are waiting instead of blocking the live view thread.
        camera.setLiveViewListener((c, data, metadata) -> frames.offer(data));
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        assertTrue(camera.isLiveViewEnabled());
        // The first frame after entering recording is 320x240, the default size requested.
        assertSize(frames.poll(10, TimeUnit.SECONDS), 320, 240);

        camera.changeLiveViewSize(OLYCamera.LiveViewSize.VGA);
        // Frames already queued or in flight may still be 320 wide, so the loop skips them until
        // one is 640 wide.
        frames.clear();
        byte[] frame;
        do {
            frame = frames.poll(10, TimeUnit.SECONDS);
        } while (BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth() != 640);
        assertSize(frame, 640, 480);

        assertNotNull(camera.getActualShutterSpeed());
        assertNotNull(camera.getActualApertureValue());
        assertNotNull(camera.getActualIsoSensitivity());
        assertNotNull(camera.getActualExposureCompensation());
        assertTrue(camera.getActualFocalLength() > 0);
        // These getters must all answer once live view frames have arrived.
        assertNotNull(camera.getLevelGauge());
        assertNotNull(camera.getDetectedHumanFaces());

        // Stopping and restarting live view flips isLiveViewEnabled each time.
        camera.stopLiveView();
        assertFalse(camera.isLiveViewEnabled());
        camera.startLiveView();
        assertTrue(camera.isLiveViewEnabled());
    }

    private static void assertSize(byte[] jpeg, int width, int height) {
        BitmapFactory.Options bounds = jpegBounds(jpeg);
        // Comparing both dimensions as one list shows width and height together when the assertion
        // fails.
        assertEquals(Arrays.asList(width, height), Arrays.asList(bounds.outWidth, bounds.outHeight));
    }

    @Test
    public void executesTheRecordingModeCommand() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // The recording mode command must reach the camera as register_myset.cgi.
        camera.executeRecordingModeCommand();
        assertTrue(standIn.getLastRequest().contains("register_myset.cgi"));
    }
}
