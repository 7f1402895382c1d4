/*
 * Drives OLYCameraCgiCommand directly against a StandInCamera on loopback, checking the request
 * and reply layer that lies below OLYCamera. Each test gets a freshly started StandInCamera and an
 * opened command object, both closed again afterwards. Results of the CGI calls are compared with
 * what the StandInCamera's own accessors report. The tests cover connect mode, property reads and
 * writes, listing, downloading and erasing files, and the error text of refused commands.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.sellerex.camerakit.standin.StandInCamera;

/** The CGI layer against the stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CgiStandInTest {
    private static final String FOLDER = StandInCamera.MEDIA_FOLDER;
    private StandInCamera camera;
    private OLYCameraCgiCommand cgi;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera();
        camera.start(0, 0);
        cgi = new OLYCameraCgiCommand();
        cgi.setCgiHost("127.0.0.1");
        cgi.setCgiPort(camera.getHttpPort());
        // open comes only after host and port are set; tearDown closes it before stopping the
        // camera.
        cgi.open();
    }

    @After
    public void tearDown() {
        cgi.close();
        camera.stop();
    }

    @Test
    public void connectModeAndProperties() throws Exception {
        // A fresh StandInCamera answers with connect mode OPC, and further down with ISO Auto and
        // TAKEMODE P.
        assertEquals("OPC", cgi.getConnectmode(2.0));
        cgi.switchCommpath("wifi", 5.0);
        assertEquals("OK", cgi.switchCammodeRec(new OLYCameraCommandLiveViewQuality(640, 480), 5.0));
        assertEquals("rec", camera.getRunMode());

        assertEquals("Auto", cgi.getCamprop("ISO", 5.0));
        cgi.setCamprop("ISO", "400", 5.0);
        assertEquals("400", cgi.getCamprop("ISO", 5.0));
        assertEquals("400", camera.getPropertyValue("ISO"));

        // The batch read returns a map keyed by property name, which includes the ISO value
        // written just before.
        Map<String, String> values = cgi.getCampropList(Set.of("ISO", "TAKEMODE"), 5.0);
        assertEquals("400", values.get("ISO"));
        assertEquals("P", values.get("TAKEMODE"));

        // LinkedHashMap keeps WB ahead of TAKEMODE, so the batch goes out in a fixed order.
        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("WB", "MWB_SHADE");
        changes.put("TAKEMODE", "A");
        cgi.setCampropList(changes, 5.0);
        assertEquals("A", camera.getPropertyValue("TAKEMODE"));

        Map<String, Object> all = cgi.getCampropDescAll(5.0);
        assertTrue(all.containsKey("SHUTTER"));
        // Each description is a map whose enum entry lists the allowed values, with 5.6 among the
        // apertures.
        List<?> apertures = (List<?>) ((Map<?, ?>) all.get("APERTURE")).get("enum");
        assertTrue(apertures.contains("5.6"));
        List<?> modes = (List<?>) cgi.getCampropDesc("TAKEMODE", 5.0).get("enum");
        assertTrue(modes.contains("iAuto") && modes.contains("movie"));
    }

    @Test
    public void listDownloadAndErase() throws Exception {
        // Listing and downloading run in play mode.
        assertEquals("OK", cgi.switchCammodePlay(5.0));

        List<OLYCameraFileInfo> folders = cgi.getImglist("/DCIM", 5.0);
        // Listing /DCIM yields folder entries, whose filename is the folder name.
        assertEquals("100STAND", folders.get(0).getFilename());
        List<OLYCameraFileInfo> files = cgi.getImglist(FOLDER, 5.0);
        assertEquals(camera.getFilePaths().size(), files.size());
        OLYCameraFileInfo first = files.get(0);
        String path = first.getDirectoryPath() + "/" + first.getFilename();
        // The listed size must equal the byte length the StandInCamera holds for that path.
        assertEquals(camera.getFileData(path).length, first.getFileSize());

        assertJpeg(cgi.getThumbnail(path, 5.0).getData());
        assertJpeg(cgi.getScreennail(path, 5.0).getData());
        assertJpeg(cgi.getResizeimg(path, 1024, 5.0, null).getData());
        // Both values of the boolean flag must return the file byte for byte.
        assertArrayEquals(camera.getFileData(path), cgi.getDcfFile(path, false, 5.0, null).getData());
        assertArrayEquals(camera.getFileData(path), cgi.getDcfFile(path, true, 5.0, null).getData());

        // The reply is compared ignoring case; after the erase the file is gone from the
        // StandInCamera and from the next listing.
        assertTrue("ok".equalsIgnoreCase(cgi.execErase(path, 5.0)));
        assertFalse(camera.getFilePaths().contains(path));
        assertEquals(files.size() - 1, cgi.getImglist(FOLDER, 5.0).size());
    }

    @Test
    public void refusedCommandCarriesErrorCode() throws Exception {
        String path = camera.getFilePaths().get(0);
        // Protecting the file first makes the following erase fail.
        assertTrue("ok".equalsIgnoreCase(cgi.execProtect("protect", path, 5.0)));
        try {
            cgi.execErase(path, 5.0);
            fail();
        } catch (OLYCameraCommandException e) {
            // The message carries the HTTP status and the camera's errorcode, and the file is
            // still there afterwards.
            assertTrue(e.getMessage(), e.getMessage().contains("status 520") && e.getMessage().contains("(errorcode=PROTECTED)"));
        }
        assertTrue(camera.getFilePaths().contains(path));
        try {
            // 12 is not an allowed ISO value, so the camera refuses it with INVALID_VALUE.
            cgi.setCamprop("ISO", "12", 5.0);
            fail();
        } catch (OLYCameraCommandException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(errorcode=INVALID_VALUE)"));
        }
    }

    private static void assertJpeg(byte[] data) {
        // Java bytes are signed, so each one is masked with 0xFF before it is compared with the
        // JPEG start-of-image marker FF D8; the length check rules out a bare marker.
        assertTrue(data.length > 100 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8);
    }
}
