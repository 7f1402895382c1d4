/*
 * Gathers the property-name and value sets a property trait consults behind one static facade,
 * each delegated to OLYCameraPropertyConstants or PropertyNames.
 */
package jp.co.sellerex.camerakit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The property sets the property trait consults.
 */
class CameraPropertyRegistry {

    static Map<String, Set<String>> inactivePropertyNameMap() {
        return OLYCameraPropertyConstants.getInactiveCameraPropertyNamesMap();
    }

    /**
     * Takes no connection argument, so it always returns the Wi-Fi read-only set.
     */
    static HashSet<String> readonlyPropertyNames() {
        return OLYCameraPropertyConstants.getReadonlyCameraPropertyNamesWifi();
    }

    static Set<String> inactivePropertyValues() {
        return OLYCameraPropertyConstants.getInactiveCameraPropertyValues();
    }

    /**
     * Names whose cached value and list are kept; the same set as the static-list names.
     */
    static Set<String> persistentPropertyNames() {
        return PropertyNames.getStaticListPropertyNames();
    }

}
