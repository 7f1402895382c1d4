/*
 * Answers at runtime whether Bluetooth LE can be used; both the platform version check and a
 * default adapter must be present.
 */
package jp.co.sellerex.camerakit.internal;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

/**
 * Whether this device can talk to the camera over Bluetooth LE.
 */
public class BluetoothSupport {

    /**
     * Bluetooth LE needs API level 18 or higher and a Bluetooth adapter on the device.
     */
    public static boolean isBluetoothLeAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && BluetoothAdapter.getDefaultAdapter() != null;
    }

}
