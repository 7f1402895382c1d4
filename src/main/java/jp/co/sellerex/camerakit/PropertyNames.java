/*
 * Supplies the property-name sets for each transport: Wi-Fi comes straight from
 * OLYCameraPropertyConstants, while Bluetooth adds three names of its own to the Wi-Fi set and
 * shares the Wi-Fi read-only set.
 */
package jp.co.sellerex.camerakit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The camera property names for each transport.
 */
class PropertyNames {

    private static final Set<String> BLUETOOTH_ONLY_NAMES = new HashSet<>(Arrays.asList("BLE_NAME", "BLE_PSWD", "BLE_PSWD_ENABLE"));

    static Set<String> getWifiPropertyNames() {
        return OLYCameraPropertyConstants.getCameraPropertyNamesWifi();
    }

    static Set<String> getWifiReadOnlyPropertyNames() {
        return OLYCameraPropertyConstants.getReadonlyCameraPropertyNamesWifi();
    }

    static Set<String> getBluetoothPropertyNames() {
        // Builds a new set on each call, so adding the Bluetooth names never changes the set
        // returned for Wi-Fi.
        Set<String> names = new HashSet<>(getWifiPropertyNames());
        names.addAll(BLUETOOTH_ONLY_NAMES);
        return names;
    }

    static Set<String> getBluetoothReadOnlyPropertyNames() {
        return getWifiReadOnlyPropertyNames();
    }

    /**
     * Names whose value list never changes, so a change event keeps the cached list.
     * There are none.
     */
    static Set<String> getStaticListPropertyNames() {
        return Collections.emptySet();
    }

}
