/*
 * Checks the Playmaintenance-mode jobs of OLYCamera by driving them through `camera` and then
 * reading the effect back from `standIn`: file paths, protection flags and stored GPS logs. Each
 * test connects over WiFi and then picks its own run mode. Direct calls (protect, unprotect,
 * erase) report failure by throwing. Callback jobs hand their outcome to a Recorder, and the test
 * waits on it with completed or await. The last test shows the mode rule: outside Playmaintenance
 * every job gets one refusal message and the card stays as it was.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Protect, erase, format and GPS jobs in Playmaintenance mode against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackMaintenanceTraitTest extends CameraTestSupport {

    /**
     * Exact refusal text for every job run outside Playmaintenance; callback errors are compared
     * with equals, so any change in its wording fails the last test.
     */
    private static final String NEEDS_PLAYMAINTENANCE = "The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.";

    /**
     * Two sentences reused as the GPS log payload and as the source for tagging; the log test
     * expects them stored in this order, each ending in "\r\n".
     */
    private static final List<String> NMEA = Arrays.asList(
            "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A",
            "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");

    /**
     * Only connects; the run mode is left to each test because the last test needs a mode other
     * than Playmaintenance.
     */
    @Before
    public void connect() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
    }

    @Test
    public void protectedFileSurvivesEraseUntilUnprotected() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        // The tests need at least two files already on the card; get(1) throws if there are fewer.
        String first = standIn.getFilePaths().get(0);
        String second = standIn.getFilePaths().get(1);

        camera.protectContent(first);
        assertTrue(standIn.isProtected(first));
        // The erase must throw; any message containing the camera's status 520 with errorcode
        // PROTECTED passes, and the message itself is shown if it doesn't match.
        try {
            camera.eraseContent(first);
            fail("a protected file was erased");
        } catch (OLYCameraKitException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("status 520. (errorcode=PROTECTED)"));
        }
        // The refused erase must leave the file on the card, not just report an error.
        assertTrue(standIn.getFilePaths().contains(first));

        camera.unprotectContent(first);
        assertFalse(standIn.isProtected(first));

        // Both files are protected so that unprotectAllContents has more than one flag to clear.
        camera.protectContent(first);
        camera.protectContent(second);
        Recorder progress = new Recorder();
        camera.unprotectAllContents(progress);
        progress.completed(true);
        assertFalse(standIn.isProtected(first));
        assertFalse(standIn.isProtected(second));
    }

    @Test
    public void eraseRemovesOneFileAndEraseAllAndFormatEmptyTheCard() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        String first = standIn.getFilePaths().get(0);

        // One file is erased first, so eraseAllContents is then shown clearing the remaining
        // files, not a full card.
        camera.eraseContent(first);
        assertFalse(standIn.getFilePaths().contains(first));

        Recorder erasing = new Recorder();
        camera.eraseAllContents(erasing);
        erasing.completed(true);
        assertEquals(Collections.emptyList(), standIn.getFilePaths());

        // A file is added after erase-all so formatMedia has something to remove; without it the
        // empty-list check after formatting would pass even if the format did nothing.
        standIn.addJpeg("P1010009.JPG");
        Recorder formatting = new Recorder();
        camera.formatMedia(formatting);
        formatting.completed(true);
        assertEquals(Collections.emptyList(), standIn.getFilePaths());
    }

    @Test
    public void gpsLogIsStoredAndTaggedFilesComeBack() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playmaintenance);
        Date date = new Date();
        // The stored log is looked up by the day of `date` as yyyyMMdd in the default time zone,
        // the same day the writes below are given.
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        String log = NMEA.get(0) + "\r\n" + NMEA.get(1) + "\r\n";

        Recorder writing = new Recorder();
        camera.writeCameraGpsLog(date, NMEA, false, writing);
        assertNull(writing.await().error);
        Recorder appending = new Recorder();
        // The second write uses append true, so the expected log holds two copies of the
        // sentences; an overwrite would leave only one.
        camera.writeCameraGpsLog(date, NMEA, true, appending);
        assertNull(appending.await().error);
        assertEquals(log + log, standIn.getGpsLog(day));

        Recorder tagging = new Recorder();
        camera.attachGpsTagToDcfContents(NMEA, tagging);
        assertNull(tagging.await().error);
        List<String> tagged = new ArrayList<>();
        // Rebuilds "directory/filename" paths from the file infos the tagging job returned, in the
        // order it gave them.
        for (OLYCameraFileInfo file : tagging.list) {
            tagged.add(file.getDirectoryPath() + "/" + file.getFilename());
        }
        List<String> stills = new ArrayList<>(standIn.getFilePaths());
        // Only stills are expected to be tagged; the expected list is the card's paths in card
        // order, minus every path ending in .MOV.
        stills.removeIf(path -> path.endsWith(".MOV"));
        assertEquals(stills, tagged);
    }

    @Test
    public void eachJobIsRefusedOutsidePlaymaintenanceMode() throws Exception {
        // Playback is a valid mode that is not Playmaintenance, so every job below must be
        // refused.
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String path = standIn.getFilePaths().get(0);
        // The direct calls refuse by throwing at once, before any request reaches the card.
        assertRefused(NEEDS_PLAYMAINTENANCE, () -> camera.protectContent(path));
        assertRefused(NEEDS_PLAYMAINTENANCE, () -> camera.unprotectContent(path));
        assertRefused(NEEDS_PLAYMAINTENANCE, () -> camera.eraseContent(path));
        // One Recorder per callback job, so each job's refusal is checked on its own.
        List<Recorder> callbackJobs = Arrays.asList(new Recorder(), new Recorder(), new Recorder(), new Recorder(), new Recorder());
        camera.unprotectAllContents(callbackJobs.get(0));
        camera.eraseAllContents(callbackJobs.get(1));
        camera.formatMedia(callbackJobs.get(2));
        camera.writeCameraGpsLog(new Date(), NMEA, false, callbackJobs.get(3));
        camera.attachGpsTagToDcfContents(NMEA, callbackJobs.get(4));
        for (Recorder job : callbackJobs) {
            assertEquals(NEEDS_PLAYMAINTENANCE, job.await().error.getMessage());
        }
        // No refused job may have erased or protected the file.
        assertTrue(standIn.getFilePaths().contains(path));
        assertFalse(standIn.isProtected(path));
    }
}
