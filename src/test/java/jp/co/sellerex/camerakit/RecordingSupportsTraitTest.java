/*
 * Covers the Recording-mode support features of OLYCamera: the zoom drive, digital zoom, magnified
 * live view and the last captured image. @Before sets a listener whose only non-empty callback
 * releases a permit whenever a zoom drive stops. It then connects and enters Recording mode, so
 * every test starts ready to shoot. Tests check what was sent through requested, check state
 * through the camera's getters, and wait on the semaphore for zoom stops.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zoom, digital zoom, magnified live view and the last captured image, in Recording mode against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingSupportsTraitTest extends CameraTestSupport {

    /**
     * Starts with no permits, and each zoom stop adds one, so each tryAcquire consumes exactly one
     * stop event.
     */
    private final Semaphore zoomStops = new Semaphore(0);

    @Before
    public void connect() throws Exception {
        // Set before connecting, so the listener is in place when the first zoom stop arrives.
        camera.setRecordingSupportsListener(new OLYCameraRecordingSupportsListener() {
            public void onReadyToReceiveCapturedImage(OLYCamera camera) {
            }

            public void onReceiveCapturedImage(OLYCamera camera, byte[] data, Map<String, Object> metadata) {
            }

            public void onFailToReceiveCapturedImage(OLYCamera camera, Exception e) {
            }

            public void onReadyToReceiveCapturedImagePreview(OLYCamera camera) {
            }

            public void onReceiveCapturedImagePreview(OLYCamera camera, byte[] data, Map<String, Object> metadata) {
            }

            public void onFailToReceiveCapturedImagePreview(OLYCamera camera, Exception e) {
            }

            public void onStopDrivingZoomLens(OLYCamera camera) {
                zoomStops.release();
            }
        });
        camera.connect(OLYCamera.ConnectionType.WiFi);
        camera.changeRunMode(OLYCamera.RunMode.Recording);
    }

    @Test
    public void zoomDrivesUntilStoppedOrUntilTheCameraEndsIt() throws Exception {
        String busy = "The operation is allowed only when the zoom lens is not driving.";

        // Tele at Normal speed must be sent as dir=tele&method=normal.
        camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Tele, OLYCamera.DrivingZoomLensSpeed.Normal);
        assertTrue(requested("com=newctrlzoom&ctrl=start&dir=tele&method=normal"));
        assertTrue(camera.isDrivingZoomLens());
        // While the lens drives, a second drive request is refused with the busy message.
        assertRefused(busy, () -> camera.startDrivingZoomLensToFocalLength(25));
        camera.stopDrivingZoomLens();
        // The driving flag clears as soon as stop returns; the stop callback may come later, hence
        // the 30-second wait.
        assertFalse(camera.isDrivingZoomLens());
        assertTrue(zoomStops.tryAcquire(30, TimeUnit.SECONDS));

        // The drive to a focal length ends by itself with the camera's EndZooming event.
        camera.startDrivingZoomLensToFocalLength(25);
        assertTrue(requested("dir=fix&focallen=25"));
        assertTrue(zoomStops.tryAcquire(30, TimeUnit.SECONDS));
        assertFalse(camera.isDrivingZoomLens());

        // While a picture is being taken (between the start and the stop of the shot).
        Recorder focused = new Recorder();
        // Starting a shot with startTakingPicture leaves the camera shooting until the shot is
        // stopped, so after its callback a zoom drive must be refused.
        camera.startTakingPicture(null, focused);
        assertNull(focused.await().error);
        assertRefused("The operation is allowed only when the camera is not performing the shooting.",
                () -> camera.startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection.Wide, OLYCamera.DrivingZoomLensSpeed.Fast));
        assertFalse(camera.isDrivingZoomLens());
    }

    @Test
    public void digitalZoomScaleStaysInTheCameraRange() throws Exception {
        Map<String, Float> range = camera.getDigitalZoomScaleRange();
        assertEquals(1.0f, range.get(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MINIMUM_KEY), 0);
        assertEquals(4.0f, range.get(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MAXIMUM_KEY), 0);

        camera.changeDigitalZoomScale(2.5f);
        // A scale of 2.5 is sent as scope=25, ten times the scale.
        assertTrue(requested("com=newctrldigizoom&scope=25"));
        // A scale of 4.5 is above the maximum of 4.0 and is refused.
        assertRefused("The value for parameter 'scale' is invalid.", () -> camera.changeDigitalZoomScale(4.5f));
    }

    @Test
    public void magnifiedLiveViewScrollsAndRescales() throws Exception {
        assertRefused("The operation is allowed only when the live view is magnifying.",
                () -> camera.changeMagnifyingLiveViewArea(OLYCamera.MagnifyingLiveViewScrollDirection.Right));

        // Starting without a point sends assign=invalid; starting at a point sends
        // assign=available.
        camera.startMagnifyingLiveView(OLYCamera.MagnifyingLiveViewScale.X7);
        assertTrue(requested("start_lv.cgi?scale=7&assign=invalid"));
        assertTrue(camera.isMagnifyingLiveView());
        camera.stopMagnifyingLiveView();
        assertFalse(camera.isMagnifyingLiveView());

        // (0.25, 0.5) on the 320x240 live image; a x5 view shows 64x48 of it.
        camera.startMagnifyingLiveViewAtPoint(new PointF(0.25f, 0.5f), OLYCamera.MagnifyingLiveViewScale.X5);
        // The point is scaled to the 320x240 image and zero-padded to four digits: 0.25 x 320 = 80
        // and 0.5 x 240 = 120 give 0080x0120.
        assertTrue(requested("start_lv.cgi?scale=5&assign=available&point=0080x0120"));
        Map<String, Object> area = camera.getMagnifyingLiveViewArea();
        assertEquals(new Size(320, 240), area.get(OLYCamera.MAGNIFYING_OVERALL_VIEW_SIZE_KEY));
        // The 64x48 view is centred on (80, 120): 80 - 32 = 48, 120 - 24 = 96, 80 + 32 = 112 and
        // 120 + 24 = 144.
        assertEquals(new Rect(48, 96, 112, 144), area.get(OLYCamera.MAGNIFYING_DISPLAY_AREA_RECT_KEY));

        camera.changeMagnifyingLiveViewArea(OLYCamera.MagnifyingLiveViewScrollDirection.Right);
        camera.changeMagnifyingLiveViewScale(OLYCamera.MagnifyingLiveViewScale.X10);
        assertTrue(requested("exec_lvscroll.cgi?scale=10"));
        // After the scroll right and the change to x10, the view is 32x24 (320/10 by 240/10),
        // centred on (112, 120).
        assertEquals(new Rect(96, 108, 128, 132), camera.getMagnifyingLiveViewArea().get(OLYCamera.MAGNIFYING_DISPLAY_AREA_RECT_KEY));

        camera.stopMagnifyingLiveView();
        assertFalse(camera.isMagnifyingLiveView());
    }

    @Test
    public void lastCapturedImageIsDownloadedWithProgress() throws Exception {
        Recorder none = new Recorder();
        camera.downloadLastCapturedImage(none);
        // Before any shot there is no last captured image, so the camera answers with status 520;
        // the error text is the failure message.
        assertTrue(String.valueOf(none.await().error), none.error.getMessage().contains("status 520."));

        Recorder shot = new Recorder();
        camera.takePicture(null, shot);
        assertNull(shot.await().error);
        List<String> files = standIn.getFilePaths();

        Recorder download = new Recorder();
        camera.downloadLastCapturedImage(download);
        // The download must equal the newest file on the card, the one the shot just added.
        assertArrayEquals(standIn.getFileData(files.get(files.size() - 1)), download.completed(true).data);
        assertNotNull(download.metadata);
    }
}
