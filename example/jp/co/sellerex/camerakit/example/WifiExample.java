/*
 * Runs one Wi-Fi session end to end inside a Robolectric test. A StandInCamera is started and an
 * OLYCamera is pointed at its command and event ports. The camera then connects, reads one
 * property, switches to Recording mode and waits for its first live-view frame before
 * disconnecting. A CompletableFuture carries that frame from the live-view listener's thread to
 * the test thread. The finally block stops the StandInCamera whether or not any step throws.
 */
package jp.co.sellerex.camerakit.example;

import android.graphics.BitmapFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.sellerex.camerakit.OLYCamera;
import jp.co.sellerex.camerakit.standin.StandInCamera;

/**
 * An app's first steps with the library, against the stand-in camera on 127.0.0.1:
 * connect over Wi-Fi, read a property, enter Recording mode, take the first live-view frame,
 * disconnect. Robolectric is the Android host. Run it with
 * {@code mvn -q test -Dtest=WifiExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiExample {

    @Test
    public void run() throws Exception {
        StandInCamera standIn = new StandInCamera();
        standIn.start(0, 0);
        try {
            OLYCamera camera = new OLYCamera();
            camera.setContext(RuntimeEnvironment.getApplication());
            camera.setHost("127.0.0.1");
            // Both ports are read from the StandInCamera after start has run, so the camera is
            // given the ports that this started instance reports.
            camera.setCommandPort(standIn.getHttpPort());
            camera.setEventPort(standIn.getEventPort());

            camera.connect(OLYCamera.ConnectionType.WiFi);
            System.out.println("Connected over " + camera.getConnectionType());
            System.out.println("TAKEMODE is " + camera.getCameraPropertyValue("TAKEMODE"));

            CompletableFuture<byte[]> firstFrame = new CompletableFuture<>();
            // The listener is set before the mode change so that a frame sent right after the
            // switch is not missed. complete has no effect once the future is done, so only the
            // first frame is kept.
            camera.setLiveViewListener((c, data, metadata) -> firstFrame.complete(data));
            camera.changeRunMode(OLYCamera.RunMode.Recording);
            // Throws a TimeoutException when no frame arrives within ten seconds, which fails the
            // test.
            byte[] jpeg = firstFrame.get(10, TimeUnit.SECONDS);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeByteArray reads only the JPEG header and fills
            // outWidth and outHeight without building a bitmap.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            System.out.println("First live-view frame: " + bounds.outWidth + "x" + bounds.outHeight
                    + " (" + jpeg.length + " bytes)");

            camera.disconnectWithPowerOff(false);
            System.out.println("Disconnected");
        } finally {
            standIn.stop();
        }
    }
}
