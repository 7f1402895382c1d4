package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.sellerex.camerakit.standin.StandInCamera;

/** Protect, erase, format and GPS jobs in Playmaintenance mode against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackMaintenanceTraitTest {

    private static final String NEEDS_PLAYMAINTENANCE = "The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.";

    private static final List<String> NMEA = Arrays.asList(
            "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A",
            "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");

    private StandInCamera standIn;
    private OLYCamera camera;

    /** Records the calls of a ProgressCallback or DcfGpsCallback; done once it completes or fails. */
    private static final class Progress implements OLYCamera.ProgressCallback, OLYCamera.DcfGpsCallback {
        final List<Float> rates = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile List<OLYCameraFileInfo> files;
        volatile Exception error;

        @Override
        public void onProgress(OLYCamera.ProgressEvent progressEvent) {
            rates.add(progressEvent.getProgress());
        }

        @Override
        public void onCompleted() {
            done.countDown();
        }

        @Override
        public void onCompleted(List<OLYCameraFileInfo> fileList) {
            files = fileList;
            done.countDown();
        }

        @Override
        public void onErrorOccurred(OLYCameraKitException cause) {
            onErrorOccurred((Exception) cause);
        }

        @Override
        public void onErrorOccurred(Exception cause) {
            error = cause;
            done.countDown();
        }

        Progress await() throws InterruptedException {
            assertTrue("no end reported", done.await(30, TimeUnit.SECONDS));
            return this;
        }

        Progress completedWithProgress() throws InterruptedException {
            assertNull(await().error);
            assertEquals(1.0f, rates.get(rates.size() - 1), 1e-6);
            return this;
        }
    }

    @Before
    public void connect() throws Exception {
        standIn = new StandInCamera();
        standIn.start(0, 0);
        camera = new OLYCamera();
        camera.setContext(RuntimeEnvironment.getApplication());
        camera.setHost("127.0.0.1");
        camera.setCommandPort(standIn.getHttpPort());
        camera.setEventPort(standIn.getEventPort());
        camera.connect(OLYCamera.ConnectionType.WiFi);
    }

    @After
    public void disconnect() throws Exception {
        try {
            camera.disconnectWithPowerOff(false);
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void protectedFileSurvivesEraseUntilUnprotected() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        String first = standIn.getFilePaths().get(0);
        String second = standIn.getFilePaths().get(1);

        camera.protectContent(first);
        assertTrue(standIn.isProtected(first));
        try {
            camera.eraseContent(first);
            fail("a protected file was erased");
        } catch (OLYCameraKitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("status 520. (errorcode=PROTECTED)"));
        }
        assertTrue(standIn.getFilePaths().contains(first));

        camera.unprotectContent(first);
        assertFalse(standIn.isProtected(first));

        camera.protectContent(first);
        camera.protectContent(second);
        Progress progress = new Progress();
        camera.unprotectAllContents(progress);
        progress.completedWithProgress();
        assertFalse(standIn.isProtected(first));
        assertFalse(standIn.isProtected(second));
    }

    @Test
    public void eraseRemovesOneFileAndEraseAllAndFormatEmptyTheCard() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        String first = standIn.getFilePaths().get(0);

        camera.eraseContent(first);
        assertFalse(standIn.getFilePaths().contains(first));

        Progress erasing = new Progress();
        camera.eraseAllContents(erasing);
        erasing.completedWithProgress();
        assertEquals(Collections.emptyList(), standIn.getFilePaths());

        standIn.addJpeg("P1010009.JPG");
        Progress formatting = new Progress();
        camera.formatMedia(formatting);
        formatting.completedWithProgress();
        assertEquals(Collections.emptyList(), standIn.getFilePaths());
    }

    @Test
    public void gpsLogIsStoredAndTaggedFilesComeBack() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        Date date = new Date();
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        String log = NMEA.get(0) + "\r\n" + NMEA.get(1) + "\r\n";

        Progress writing = new Progress();
        camera.writeCameraGpsLog(date, NMEA, false, writing);
        assertNull(writing.await().error);
        Progress appending = new Progress();
        camera.writeCameraGpsLog(date, NMEA, true, appending);
        assertNull(appending.await().error);
        assertEquals(log + log, standIn.getGpsLog(day));

        Progress tagging = new Progress();
        camera.attachGpsTagToDcfContents(NMEA, tagging);
        assertNull(tagging.await().error);
        List<String> tagged = new ArrayList<>();
        for (OLYCameraFileInfo file : tagging.files) {
            tagged.add(file.getDirectoryPath() + "/" + file.getFilename());
        }
        List<String> stills = new ArrayList<>(standIn.getFilePaths());
        stills.removeIf(path -> path.endsWith(".MOV"));
        assertEquals(stills, tagged);
    }

    @Test
    public void eachJobIsRefusedOutsidePlaymaintenanceMode() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String path = standIn.getFilePaths().get(0);
        List<OLYCamera.ThrowingFunction<Void, String>> syncJobs = Arrays.asList(
                p -> { camera.protectContent(p); return null; },
                p -> { camera.unprotectContent(p); return null; },
                p -> { camera.eraseContent(p); return null; });
        for (OLYCamera.ThrowingFunction<Void, String> job : syncJobs) {
            try {
                job.apply(path);
                fail("not refused");
            } catch (OLYCameraKitException e) {
                assertEquals(NEEDS_PLAYMAINTENANCE, e.getMessage());
            }
        }
        List<Progress> callbackJobs = Arrays.asList(new Progress(), new Progress(), new Progress(), new Progress(), new Progress());
        camera.unprotectAllContents(callbackJobs.get(0));
        camera.eraseAllContents(callbackJobs.get(1));
        camera.formatMedia(callbackJobs.get(2));
        camera.writeCameraGpsLog(new Date(), NMEA, false, callbackJobs.get(3));
        camera.attachGpsTagToDcfContents(NMEA, callbackJobs.get(4));
        for (Progress job : callbackJobs) {
            assertEquals(NEEDS_PLAYMAINTENANCE, job.await().error.getMessage());
        }
        assertTrue(standIn.getFilePaths().contains(path));
        assertFalse(standIn.isProtected(path));
    }
}
