/*
 * Robolectric tests that drive OLYCamera over Bluetooth LE against the standIn and bluetooth
 * objects, which expose the camera-side state for assertions. setUp() gives each test a fresh
 * camera with an application Context and the Bluetooth device. tearDown() disconnects first and
 * then stops the Bluetooth side and the camera. The tests check password handling on wakeup,
 * property reads and writes with their notifications, and resetting Bluetooth settings.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.CameraTestSupport.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.sellerex.camerakit.standin.StandInBluetooth;
import jp.co.sellerex.camerakit.standin.StandInCamera;

/** OLYCamera over Bluetooth LE, against the stand-in camera's Bluetooth side. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Expected refusal message when the password set on OLYCamera differs from the one the device
     * requires.
     */
    private static final String AUTHENTICATION_FAILED =
            "Failed to authenticate. Please confirm the value of the property 'bluetoothPassword'.";

    private StandInCamera standIn;
    private StandInBluetooth bluetooth;
    private OLYCamera camera;

    @Before
    public void setUp() {
        standIn = new StandInCamera();
        bluetooth = new StandInBluetooth(standIn);
        camera = new OLYCamera();
        camera.setContext(RuntimeEnvironment.getApplication());
        camera.setBluetoothDevice(bluetooth.getDevice());
    }

    @After
    public void tearDown() throws Exception {
        camera.disconnectWithPowerOff(false);
        bluetooth.stop();
        standIn.stop();
    }

    @Test
    public void passwordSetting() throws Exception {
        // The second argument turns the password requirement on or off, which
        // isConnectingRequiresBluetoothPassword() then reports.
        bluetooth.setPassword("123456", true);
        assertTrue(camera.isConnectingRequiresBluetoothPassword());
        bluetooth.setPassword("123456", false);
        assertFalse(camera.isConnectingRequiresBluetoothPassword());
    }

    @Test
    public void wakeup() throws Exception {
        bluetooth.setPassword("123456", true);
        camera.setBluetoothPassword("654321");
        assertRefused(AUTHENTICATION_FAILED, camera::wakeup);
        camera.setBluetoothPassword("123456");
        camera.wakeup();

        OLYCamera noContext = new OLYCamera();
        noContext.setBluetoothDevice(bluetooth.getDevice());
        // Without setContext() wakeup is refused, so setUp() must set the Context for the other
        // tests.
        assertRefused("Application must set Context before to wakeup camera.", noContext::wakeup);
    }

    @Test
    public void connectOverBluetooth() throws Exception {
        bluetooth.setPassword("123456", true);
        camera.setBluetoothPassword("123456");
        camera.connect(OLYCamera.ConnectionType.BluetoothLE);
        assertEquals(OLYCamera.ConnectionType.BluetoothLE, camera.getConnectionType());
        camera.changeRunMode(OLYCamera.RunMode.Recording);
        // Recording mode shows up on the camera side as the run mode "rec".
        assertEquals("rec", standIn.getRunMode());

        CountDownLatch changed = new CountDownLatch(1);
        camera.setCameraPropertyListener((c, name) -> {
            if (name.equals("TAKEMODE")) {
                changed.countDown();
            }
        });
        assertEquals("<TAKEMODE/P>", camera.getCameraPropertyValue("TAKEMODE"));
        // Values go to OLYCamera in the <NAME/VALUE> form and arrive at the camera side as the
        // bare value.
        camera.setCameraPropertyValue("TAKEMODE", "<TAKEMODE/A>");
        assertEquals("A", standIn.getPropertyValue("TAKEMODE"));
        // The latch waits up to 10 seconds for the TAKEMODE change notification, which may arrive
        // on another thread.
        assertTrue(changed.await(10, TimeUnit.SECONDS));

        assertEquals("<BLE_NAME/CAMERA>", camera.getCameraPropertyValue("BLE_NAME"));
        camera.setCameraPropertyValue("BLE_NAME", "<BLE_NAME/MYCAM>");
        assertEquals("MYCAM", bluetooth.getName());
        camera.setCameraPropertyValue("BLE_PSWD", "<BLE_PSWD/246810>");
        assertEquals("246810", bluetooth.getPassword());
        assertEquals("<BLE_PSWD_ENABLE/ON>", camera.getCameraPropertyValue("BLE_PSWD_ENABLE"));
        camera.setCameraPropertyValue("BLE_PSWD_ENABLE", "<BLE_PSWD_ENABLE/OFF>");
        assertFalse(bluetooth.isPasswordOn());
        String notPermitted = "Changing the value of the property is not permitted.";
        // A nine-character name and a password containing a letter are both refused with the same
        // message.
        assertRefused(notPermitted, () -> camera.setCameraPropertyValue("BLE_NAME", "<BLE_NAME/NINECHARS>"));
        assertRefused(notPermitted, () -> camera.setCameraPropertyValue("BLE_PSWD", "<BLE_PSWD/12345a>"));

        CountDownLatch status = new CountDownLatch(1);
        camera.setCameraStatusListener((c, name) -> {
            if (name.equals("ActualApertureValue")) {
                status.countDown();
            }
        });
        // Sending a live view status over Bluetooth should produce an ActualApertureValue status
        // notification.
        bluetooth.sendLiveViewStatus();
        assertTrue(status.await(10, TimeUnit.SECONDS));
        // The reported aperture matches the camera-side APERTURE property, wrapped in the same
        // <NAME/VALUE> form.
        assertEquals("<APERTURE/" + standIn.getPropertyValue("APERTURE") + ">", camera.getActualApertureValue());

        camera.disconnectWithPowerOff(false);
        assertFalse(camera.isConnected());
    }

    @Test
    public void resetBluetoothSettings() throws Exception {
        bluetooth.setPassword("123456", true);
        camera.setBluetoothPassword("123456");
        camera.connect(OLYCamera.ConnectionType.BluetoothLE);
        // Maintenance mode is entered before resetting, and the reset turns the password
        // requirement off.
        camera.changeRunMode(OLYCamera.RunMode.Maintenance);
        camera.resetBluetoothSettings();
        assertFalse(bluetooth.isPasswordOn());
    }
}
