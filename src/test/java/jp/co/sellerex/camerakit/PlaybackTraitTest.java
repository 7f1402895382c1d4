/*
 * Exercises the Playback-mode jobs of OLYCamera: listing the card, downloads, content information,
 * edits and upload. Each result is checked against `standIn`'s file list and data, or against the
 * requests it logged. The last test runs every job twice: once right after connecting, with no
 * switch to Playback, and once after disconnecting. Each time it expects the same exact refusal
 * message, whether the call throws or reports the error through its Recorder.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content list, downloads, information, edits and upload in Playback mode against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTraitTest extends CameraTestSupport {

    @Before
    public void connect() throws Exception {
        camera.connect(OLYCamera.ConnectionType.WiFi);
    }

    @Test
    public void contentListHoldsEveryFileOfEveryFolder() throws Exception {
        // A file in a second folder, 101STAND, so the listing must cover every folder; it is added
        // before the switch to Playback.
        standIn.addFile("/DCIM/101STAND/P1020001.JPG", new byte[] {1, 2, 3});
        camera.changeRunMode(OLYCamera.RunMode.Playback);

        Recorder result = new Recorder();
        camera.downloadContentList(result);
        List<String> paths = new ArrayList<>();
        // Each entry's size must match the bytes `standIn` holds for that path.
        for (OLYCameraFileInfo file : result.completed(false).list) {
            String path = file.getDirectoryPath() + "/" + file.getFilename();
            paths.add(path);
            assertEquals(standIn.getFileData(path).length, file.getFileSize());
        }
        // Also checks order: the listing must give paths in the same order as the card.
        assertEquals(standIn.getFilePaths(), paths);
    }

    @Test
    public void thumbnailScreennailImagesAndContentsAreDownloaded() throws Exception {
        byte[] large = new byte[200 * 1024];
        // A repeating byte pattern, so a lost, doubled or misplaced chunk changes the content; for
        // example index 37 gives 259, stored as byte 3.
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 7);
        }
        String largePath = standIn.addFile("/DCIM/100STAND/P1010009.MOV", large);
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String path = standIn.getFilePaths().get(0);

        Recorder thumbnail = new Recorder();
        camera.downloadContentThumbnail(path, thumbnail);
        assertEquals("1", thumbnail.completed(false).metadata.get("Orientation"));
        // A positive width from the returned bitmap options shows the thumbnail can be read as a
        // JPEG.
        assertTrue(jpegBounds(thumbnail.data).outWidth > 0);
        Recorder screennail = new Recorder();
        camera.downloadContentScreennail(path, screennail);
        assertTrue(jpegBounds(screennail.completed(false).data).outWidth > 0);

        Recorder original = new Recorder();
        camera.downloadImage(path, OLYCamera.IMAGE_RESIZE_NONE, original);
        // With no resize the download must be byte-for-byte the stored file.
        assertArrayEquals(standIn.getFileData(path), original.completed(true).data);
        Recorder resized = new Recorder();
        camera.downloadImage(path, OLYCamera.IMAGE_RESIZE_1024, resized);
        // The 1024 resize gives an image exactly 1024 wide.
        assertEquals(1024, jpegBounds(resized.completed(true).data).outWidth);

        Recorder content = new Recorder();
        camera.downloadContent(largePath, content);
        assertArrayEquals(large, content.completed(true).data);
        Recorder largeContent = new Recorder();
        camera.downloadLargeContent(largePath, largeContent);
        largeContent.completed(true);
        // 200 KiB must arrive as more than one chunk, and the chunks joined in order must rebuild
        // the file.
        assertTrue(largeContent.chunkCount > 1);
        assertArrayEquals(large, largeContent.chunks.toByteArray());

        Recorder missing = new Recorder();
        camera.downloadContentThumbnail("/DCIM/100STAND/NONE.JPG", missing);
        // A path that is not on the card gives an error, not empty data.
        assertNotNull(missing.await().error);
    }

    @Test
    public void numberOfContentsAndInformationComeFromTheCamera() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playback);

        assertEquals(standIn.getFilePaths().size(), camera.countNumberOfContents());
        // The playtime of 5 and width of 1280 are the values `standIn` holds for these files.
        assertEquals("5", camera.inquireContentInformation("/DCIM/100STAND/P1010004.MOV").get("playtime"));
        assertEquals("1280", camera.inquireContentInformation("/DCIM/100STAND/P1010001.JPG").get("width"));
    }

    @Test
    public void editsAndUploadEndOnTheirEvents() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String still = standIn.getFilePaths().get(0);
        int count = standIn.getFilePaths().size();

        Recorder raw = new Recorder();
        camera.developRawImage(still, "<edit/>", true, raw);
        assertEquals(1024, jpegBounds(raw.completed(true).data).outWidth);

        Recorder merge = new Recorder();
        camera.mergeVideoClips("<edit/>", merge);
        merge.completed(true);
        // A merge adds exactly one file to the card.
        assertEquals(count + 1, standIn.getFilePaths().size());

        Recorder resize = new Recorder();
        // This Recorder asks for the job to be cancelled; the test expects an error, a
        // cancel_editmovie request and no new file.
        resize.cancel = true;
        camera.resizeVideoFrame("/DCIM/100STAND/P1010004.MOV", 1280, OLYCamera.ResizeVideoQuality.Fine, resize);
        assertNotNull(resize.await().error);
        assertTrue(standIn.getRequestLog().contains("GET /cancel_editmovie.cgi"));
        assertEquals(count + 1, standIn.getFilePaths().size());

        byte[] jpeg = standIn.getFileData(still);
        Recorder upload = new Recorder();
        camera.uploadImage(jpeg, 4, 3, new Date(), new Date(), upload);
        upload.completed(true);
        List<String> paths = standIn.getFilePaths();
        assertEquals(count + 2, paths.size());
        // The upload goes to the end of the card listing, and its data must equal the uploaded
        // JPEG.
        assertArrayEquals(jpeg, standIn.getFileData(paths.get(paths.size() - 1)));
    }

    @Test
    public void jobsAreRefusedOutsidePlaybackModeAndWhileDisconnected() throws Exception {
        String path = standIn.getFilePaths().get(0);
        // Two passes: the first runs in the mode the camera has right after connecting, the second
        // after disconnecting, each expecting its own message.
        String[] messages = {
                "The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.",
                "The instance is not connected to the camera."};
        for (String message : messages) {
            if (message.contains("not connected")) {
                // Disconnects without powering off before the second pass.
                camera.disconnectWithPowerOff(false);
            }
            assertRefused(message, () -> camera.countNumberOfContents());
            assertRefused(message, () -> camera.inquireContentInformation(path));
            List<Recorder> results = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                results.add(new Recorder());
            }
            camera.downloadContentList(results.get(0));
            camera.downloadContentThumbnail(path, results.get(1));
            camera.downloadContentScreennail(path, results.get(2));
            camera.downloadImage(path, OLYCamera.IMAGE_RESIZE_1024, results.get(3));
            camera.downloadContent(path, results.get(4));
            camera.downloadLargeContent(path, results.get(5));
            camera.uploadImage(standIn.getFileData(path), 4, 3, new Date(), new Date(), results.get(6));
            camera.developRawImage(path, "<edit/>", true, results.get(7));
            camera.mergeVideoClips("<edit/>", results.get(8));
            camera.resizeVideoFrame(path, 1280, OLYCamera.ResizeVideoQuality.Normal, results.get(9));
            for (Recorder result : results) {
                // Every callback job must report exactly the pass's message.
                assertEquals(message, result.await().error.getMessage());
            }
        }
    }
}
