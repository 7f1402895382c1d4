/*
 * Checks the maintenance jobs of OLYCamera against a StandInCamera, together with the coordinate
 * conversions between the live image and the viewfinder. Every test connects over Wi-Fi after the
 * inherited setup. Maintenance jobs then need an explicit switch to RunMode.Maintenance, and the
 * refusal test checks the exact message when that switch is missing. Synchronous jobs are compared
 * with the StandInCamera's state, while pixel mapping and firmware update report through a
 * Recorder.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Maintenance jobs against the stand-in camera, and the live image / viewfinder conversions. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTraitTest extends CameraTestSupport {

    /**
     * The exact refusal text; assertRefused and the Recorder errors must match it character for
     * character.
     */
    private static final String NEEDS_MAINTENANCE = "The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.";

    @Before
    public void connect() throws Exception {
        // Runs after CameraTestSupport's @Before, so camera is already configured when it
        // connects.
        camera.connect(OLYCamera.ConnectionType.WiFi);
    }

    @Test
    public void passwordLevelGaugeFirmwareInformationAndFactoryReset() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);

        // true renews the password and false restores the initial one; each returned value must
        // match what the StandInCamera now holds, and the two must differ.
        String renewed = camera.resetWifiPassword(true);
        assertEquals(standIn.getWifiPassword(), renewed);
        String initial = camera.resetWifiPassword(false);
        assertEquals(standIn.getWifiPassword(), initial);
        assertNotEquals(initial, renewed);

        camera.resetLevelGauge(true);
        // getLastRequest shows which CGI command each flag chose.
        assertEquals("GET /req_calibration.cgi?com=calibration", standIn.getLastRequest());
        camera.resetLevelGauge(false);
        assertEquals("GET /req_calibration.cgi?com=reset", standIn.getLastRequest());

        assertEquals("1.2", camera.inquireFirmwareInformation().get("fwversion"));

        // ISO is changed on the StandInCamera directly, so the factory reset has something to
        // undo.
        standIn.setPropertyValue("ISO", "800");
        camera.restoreFactorySettings();
        assertEquals("Auto", standIn.getPropertyValue("ISO"));
    }

    @Test
    public void pixelMappingReportsProgressUntilEndPixelMapping() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        Recorder progress = new Recorder();
        camera.performPixelMapping(progress);
        // Requires no error and a last progress rate of exactly 1.0.
        progress.completed(true);
    }

    @Test
    public void firmwareUpdateSendsTheDataInSplitsThatTheCameraReassembles() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        byte[] firmware = new byte[200_000];
        // The fixed seed gives the same 200,000 pseudo-random bytes on every run, so a mismatch
        // can be reproduced.
        new Random(7).nextBytes(firmware);
        Recorder progress = new Recorder();
        camera.updateFirmware(firmware, progress);
        assertNull(progress.await().error);
        // The StandInCamera joins the splits it received, and the joined bytes must equal the
        // input.
        assertArrayEquals(firmware, standIn.getFirmwareData());
        assertEquals(3, standIn.getFirmwareStatus());
        // 200,000 bytes must yield exactly four progress reports, the fourth being 1.0.
        assertEquals(4, progress.rates.size());
        assertEquals(1.0f, progress.rates.get(3), 1e-6);
    }

    @Test
    public void jobsOutsideMaintenanceModeAndBluetoothResetOverWifiAreRefused() throws Exception {
        // After connect the camera is still in standalone, so each synchronous job must throw the
        // maintenance refusal.
        for (Action job : new Action[] {
                () -> camera.resetWifiPassword(true),
                () -> camera.resetLevelGauge(true),
                () -> camera.restoreFactorySettings(),
                () -> camera.inquireFirmwareInformation()}) {
            assertRefused(NEEDS_MAINTENANCE, job);
        }
        Recorder pixelMapping = new Recorder();
        camera.performPixelMapping(pixelMapping);
        // The asynchronous jobs do not throw; they report the same refusal through the callback's
        // error.
        assertEquals(NEEDS_MAINTENANCE, pixelMapping.await().error.getMessage());
        Recorder update = new Recorder();
        camera.updateFirmware(new byte[] {1}, update);
        assertEquals(NEEDS_MAINTENANCE, update.await().error.getMessage());

        // Even in maintenance mode the Bluetooth reset is refused, because the connection is
        // Wi-Fi.
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        assertRefused("The operation requires that the instance is connected to the camera over Bluetooth LE.",
                () -> camera.resetBluetoothSettings());
    }

    @Test
    public void conversionsRoundTripAPointAndARectangleForEachRotation() {
        float w = 640, h = 480;
        // where the live image's top-left corner lands in the view
        float[][] corner = {{0, 0}, {w, 0}, {w, h}, {0, h}};
        for (int i = 0; i < 4; i++) {
            int degrees = i * 90;
            // The live image point (0, 0) lands on the corner for that rotation, for example (640,
            // 0) at 90 degrees.
            PointF origin = OLYCamera.convertPointOnLiveImageIntoViewfinder(new PointF(0, 0), w, h, degrees);
            assertEquals(corner[i][0], origin.x, 1e-3);
            assertEquals(corner[i][1], origin.y, 1e-3);

            // A normalized point must come back within 1e-5 after converting there and back.
            PointF point = new PointF(0.25f, 0.1f);
            PointF back = OLYCamera.convertPointOnViewfinderIntoLiveImage(
                    OLYCamera.convertPointOnLiveImageIntoViewfinder(point, w, h, degrees), w, h, degrees);
            assertEquals(point.x, back.x, 1e-5);
            assertEquals(point.y, back.y, 1e-5);

            RectF rect = new RectF(0.1f, 0.2f, 0.5f, 0.7f);
            RectF view = OLYCamera.convertRectOnLiveImageIntoViewfinder(rect, w, h, degrees);
            // The converted rectangle stays ordered left to right and top to bottom at every
            // rotation.
            assertTrue(view.left <= view.right && view.top <= view.bottom);
            RectF again = OLYCamera.convertRectOnViewfinderIntoLiveImage(view, w, h, degrees);
            assertEquals(rect.left, again.left, 1e-5);
            assertEquals(rect.top, again.top, 1e-5);
            assertEquals(rect.right, again.right, 1e-5);
            assertEquals(rect.bottom, again.bottom, 1e-5);
        }
    }
}
