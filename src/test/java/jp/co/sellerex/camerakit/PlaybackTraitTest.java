package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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

/** Content list, downloads, information, edits and upload in Playback mode against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTraitTest {

    private StandInCamera standIn;
    private OLYCamera camera;

    /** Records every playback callback; done once it completes or fails. Can cancel on the first progress. */
    private static final class Result implements OLYCamera.DownloadContentListCallback, OLYCamera.DownloadImageCallback,
            OLYCamera.DownloadContentCallback, OLYCamera.DownloadLargeContentCallback, OLYCamera.ProgressCallback {
        final List<Float> rates = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        boolean cancel;
        int chunkCount;
        volatile List<OLYCameraFileInfo> list;
        volatile byte[] data;
        volatile Map<String, Object> metadata;
        volatile Exception error;

        @Override
        public void onProgress(OLYCamera.ProgressEvent progressEvent) {
            rates.add(progressEvent.getProgress());
            if (cancel) {
                progressEvent.requestCancellation();
            }
        }

        @Override
        public void onProgress(byte[] chunk, OLYCamera.ProgressEvent progressEvent) {
            chunks.write(chunk, 0, chunk.length);
            chunkCount++;
            onProgress(progressEvent);
        }

        @Override
        public void onCompleted(List<OLYCameraFileInfo> list) {
            this.list = list;
            done.countDown();
        }

        @Override
        public void onCompleted(byte[] data, Map<String, Object> metadata) {
            this.metadata = metadata;
            onCompleted(data);
        }

        @Override
        public void onCompleted(byte[] data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onCompleted() {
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

        Result await() throws InterruptedException {
            assertTrue("no end reported", done.await(30, TimeUnit.SECONDS));
            return this;
        }

        Result completed(boolean withProgress) throws InterruptedException {
            assertNull(await().error);
            if (withProgress) {
                assertEquals(1.0f, rates.get(rates.size() - 1), 1e-6);
            }
            return this;
        }
    }

    private static int jpegWidth(byte[] jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return bounds.outWidth;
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
    public void contentListHoldsEveryFileOfEveryFolder() throws Exception {
        standIn.addFile("/DCIM/101OLYMP/P1020001.JPG", new byte[] {1, 2, 3});
        camera.changeRunMode(OLYCamera.RunMode.Playback);

        Result result = new Result();
        camera.downloadContentList(result);
        List<String> paths = new ArrayList<>();
        for (OLYCameraFileInfo file : result.completed(false).list) {
            String path = file.getDirectoryPath() + "/" + file.getFilename();
            paths.add(path);
            assertEquals(standIn.getFileData(path).length, file.getFileSize());
        }
        assertEquals(standIn.getFilePaths(), paths);
    }

    @Test
    public void thumbnailScreennailImagesAndContentsAreDownloaded() throws Exception {
        byte[] large = new byte[200 * 1024];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 7);
        }
        String largePath = standIn.addFile("/DCIM/100OLYMP/P1010009.MOV", large);
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String path = standIn.getFilePaths().get(0);

        Result thumbnail = new Result();
        camera.downloadContentThumbnail(path, thumbnail);
        assertEquals("1", thumbnail.completed(false).metadata.get("Orientation"));
        assertTrue(jpegWidth(thumbnail.data) > 0);
        Result screennail = new Result();
        camera.downloadContentScreennail(path, screennail);
        assertTrue(jpegWidth(screennail.completed(false).data) > 0);

        Result original = new Result();
        camera.downloadImage(path, OLYCamera.IMAGE_RESIZE_NONE, original);
        assertArrayEquals(standIn.getFileData(path), original.completed(true).data);
        Result resized = new Result();
        camera.downloadImage(path, OLYCamera.IMAGE_RESIZE_1024, resized);
        assertEquals(1024, jpegWidth(resized.completed(true).data));

        Result content = new Result();
        camera.downloadContent(largePath, content);
        assertArrayEquals(large, content.completed(true).data);
        Result largeContent = new Result();
        camera.downloadLargeContent(largePath, largeContent);
        largeContent.completed(true);
        assertTrue(largeContent.chunkCount > 1);
        assertArrayEquals(large, largeContent.chunks.toByteArray());

        Result missing = new Result();
        camera.downloadContentThumbnail("/DCIM/100OLYMP/NONE.JPG", missing);
        assertNotNull(missing.await().error);
    }

    @Test
    public void numberOfContentsAndInformationComeFromTheCamera() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playback);

        assertEquals(standIn.getFilePaths().size(), camera.countNumberOfContents());
        assertEquals("5", camera.inquireContentInformation("/DCIM/100OLYMP/P1010004.MOV").get("playtime"));
        assertEquals("1280", camera.inquireContentInformation("/DCIM/100OLYMP/P1010001.JPG").get("width"));
    }

    @Test
    public void editsAndUploadEndOnTheirEvents() throws Exception {
        camera.changeRunMode(OLYCamera.RunMode.Playback);
        String still = standIn.getFilePaths().get(0);
        int count = standIn.getFilePaths().size();

        Result raw = new Result();
        camera.developRawImage(still, "<edit/>", true, raw);
        assertEquals(1024, jpegWidth(raw.completed(true).data));

        Result merge = new Result();
        camera.mergeVideoClips("<edit/>", merge);
        merge.completed(true);
        assertEquals(count + 1, standIn.getFilePaths().size());

        Result resize = new Result();
        resize.cancel = true;
        camera.resizeVideoFrame("/DCIM/100OLYMP/P1010004.MOV", 1280, OLYCamera.ResizeVideoQuality.Fine, resize);
        assertNotNull(resize.await().error);
        assertTrue(standIn.getRequestLog().contains("GET /cancel_editmovie.cgi"));
        assertEquals(count + 1, standIn.getFilePaths().size());

        byte[] jpeg = standIn.getFileData(still);
        Result upload = new Result();
        camera.uploadImage(jpeg, 4, 3, new Date(), new Date(), upload);
        upload.completed(true);
        List<String> paths = standIn.getFilePaths();
        assertEquals(count + 2, paths.size());
        assertArrayEquals(jpeg, standIn.getFileData(paths.get(paths.size() - 1)));
    }

    @Test
    public void jobsAreRefusedOutsidePlaybackModeAndWhileDisconnected() throws Exception {
        String path = standIn.getFilePaths().get(0);
        String[] messages = {
                "The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.",
                "The instance is not connected to the camera."};
        for (String message : messages) {
            if (message.contains("not connected")) {
                camera.disconnectWithPowerOff(false);
            }
            for (OLYCamera.ThrowingFunction<Object, String> job : List.<OLYCamera.ThrowingFunction<Object, String>>of(
                    p -> camera.countNumberOfContents(), p -> camera.inquireContentInformation(p))) {
                try {
                    job.apply(path);
                    fail("not refused");
                } catch (OLYCameraKitException e) {
                    assertEquals(message, e.getMessage());
                }
            }
            List<Result> results = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                results.add(new Result());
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
            for (Result result : results) {
                assertEquals(message, result.await().error.getMessage());
            }
        }
    }
}
