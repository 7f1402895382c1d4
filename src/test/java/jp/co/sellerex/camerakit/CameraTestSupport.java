/*
 * Gives each test class a fresh StandInCamera and an OLYCamera pointed at it over loopback, and
 * tears both down after every test. JUnit runs startStandIn before any subclass @Before method, so
 * subclasses can connect in their own setup. stopStandIn then disconnects a connection the test
 * left open and always stops the StandInCamera. Asynchronous camera jobs report into a Recorder,
 * whose latch lets the test thread block until a completion or an error arrives, and assertRefused
 * checks the exact message of a rejected call.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import jp.co.sellerex.camerakit.standin.StandInCamera;

/**
 * Shared fixture: a started stand-in camera and an OLYCamera set up for it over Wi-Fi (not yet
 * connected), stopped again after each test; plus the helpers the tests share.
 */
public abstract class CameraTestSupport {

    protected StandInCamera standIn;
    protected OLYCamera camera;

    @Before
    public void startStandIn() throws Exception {
        // A new StandInCamera per test keeps files, properties and the request log from leaking
        // between tests; its ports are read back after start rather than fixed.
        standIn = new StandInCamera();
        standIn.start(0, 0);
        camera = new OLYCamera();
        // Robolectric supplies the application Context; OLYCameraTest shows that connect fails
        // without one.
        camera.setContext(RuntimeEnvironment.getApplication());
        camera.setHost("127.0.0.1");
        camera.setCommandPort(standIn.getHttpPort());
        camera.setEventPort(standIn.getEventPort());
        // The live view port is a UDP port that was free a moment ago, so no fixed number is
        // shared between runs.
        camera.setLiveViewStreamingPort(freeUdpPort());
    }

    @After
    public void stopStandIn() throws Exception {
        // The finally block stops the StandInCamera even when the disconnect throws, so its
        // sockets never outlive the test.
        try {
            if (camera.isConnected()) {
                // The flag is false here; only connectsAndDisconnectsWithPowerOff passes true and
                // checks that the power-off request arrived.
                camera.disconnectWithPowerOff(false);
            }
        } finally {
            standIn.stop();
        }
    }

    /**
     * Binds a UDP socket without naming a port, so the system picks a free one, reads that number
     * and closes the socket again, leaving the port for the caller to bind.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /** Whether the stand-in received a request containing {@code part}. */
    protected boolean requested(String part) {
        // Scans the whole request log rather than only the last request, so it still finds a
        // request that later traffic has followed.
        return standIn.getRequestLog().stream().anyMatch(line -> line.contains(part));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so camera calls can be passed as
     * lambdas.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which the OLYCameraKitException catch does not swallow, so a
     * call that returns normally fails the test; a refusal passes only when its message matches
     * exactly.
     */
    static void assertRefused(String message, Action action) throws Exception {
        try {
            action.run();
            fail("not refused: " + message);
        } catch (OLYCameraKitException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** The bounds of a JPEG image (outWidth, outHeight). */
    static BitmapFactory.Options jpegBounds(byte[] jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read: no pixels are decoded and no bitmap is kept, but outWidth and
        // outHeight are filled in.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return bounds;
    }

    /** Records the calls of any job callback; done once it completes or fails. Can cancel on the first progress. */
    static final class Recorder implements OLYCamera.ProgressCallback, OLYCamera.CompletedCallback,
            OLYCamera.TakePictureCallback, OLYCamera.DcfGpsCallback, OLYCamera.DownloadContentListCallback,
            OLYCamera.DownloadImageCallback, OLYCamera.DownloadContentCallback, OLYCamera.DownloadLargeContentCallback {
        /**
         * Callbacks arrive on the camera's threads, so the lists are copy-on-write and the
         * single-value fields volatile; the latch also makes everything written before countDown
         * visible to the thread that awaited it.
         */
        final List<Float> rates = new CopyOnWriteArrayList<>();
        final List<OLYCamera.TakingProgress> progress = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        final AtomicInteger completions = new AtomicInteger();
        /**
         * Count of one: the first end report releases it and any later one changes nothing, while
         * completions still counts every completion.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set before the job starts; every progress report then asks the job to cancel.
         */
        boolean cancel;
        int chunkCount;
        volatile OLYCameraAutoFocusResult focus;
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
            // Chunks are appended in arrival order, so when the job ends chunks holds the whole
            // download joined together.
            chunks.write(chunk, 0, chunk.length);
            chunkCount++;
            // Forwards to the plain overload so rates and the cancel request also apply to chunked
            // downloads.
            onProgress(progressEvent);
        }

        @Override
        public void onProgress(OLYCamera camera, OLYCamera.TakingProgress progress, OLYCameraAutoFocusResult result) {
            this.progress.add(progress);
            // Only the EndFocusing step carries the autofocus result that is kept.
            if (progress == OLYCamera.TakingProgress.EndFocusing) {
                focus = result;
            }
        }

        @Override
        public void onCompleted(List<OLYCameraFileInfo> list) {
            this.list = list;
            onCompleted();
        }

        @Override
        public void onCompleted(byte[] data, Map<String, Object> metadata) {
            this.metadata = metadata;
            // Each richer completion stores its own extras and falls through to the plain
            // overload, which alone counts and releases the latch.
            onCompleted(data);
        }

        @Override
        public void onCompleted(byte[] data) {
            this.data = data;
            onCompleted();
        }

        @Override
        public void onCompleted() {
            completions.incrementAndGet();
            done.countDown();
        }

        @Override
        public void onErrorOccurred(OLYCameraKitException cause) {
            // The cast selects the Exception overload; without it the call would resolve to this
            // same method and recurse.
            onErrorOccurred((Exception) cause);
        }

        @Override
        public void onErrorOccurred(Exception cause) {
            error = cause;
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // Waits at most 30 seconds and fails with "no end reported" instead of hanging the
            // test.
            assertTrue("no end reported", done.await(30, TimeUnit.SECONDS));
            return this;
        }

        Recorder completed(boolean withProgress) throws InterruptedException {
            assertNull(await().error);
            if (withProgress) {
                // The last progress rate must be 1.0, so rates 0.25, 0.5, 1.0 pass; an empty list
                // throws IndexOutOfBoundsException here.
                assertEquals(1.0f, rates.get(rates.size() - 1), 1e-6);
            }
            return this;
        }
    }
}
