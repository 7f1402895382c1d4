/*
 * Reads, validates and writes camera properties, keeping each value as an encoded "<NAME/DATA>"
 * string and caching selected values and the camera's lists of allowed values. setupCameraProperty
 * must run before the getters and setters, because they use the name sets and caches it creates,
 * and teardownCameraProperty clears them again. Reads go to a Wi-Fi camera session or, for a few
 * BLE names, to a Bluetooth session, and each result is encoded through PropertyValue. Writes are
 * checked against the connection, run mode, read-only and inactive names and the filtered value
 * list, then sent. onPropertyChanged or updateInactiveCameraPropertyNames then picks the
 * inactive-name set from a static map keyed by the current mode value, and clears the caches that
 * the change makes stale.
 */
package jp.co.sellerex.camerakit;

import android.annotation.SuppressLint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the property state for a single camera context; the fields below are replaced on each
 * setupCameraProperty call.
 */
public class OLYCameraPropertyTrait {
    /**
     * Source of connection state, run mode, live-view size, status readings and the session
     * invocations that every camera request goes through.
     */
    private OLYCamera.PropertyTraitContext camera;

    /**
     * Names accepted by every getter and setter; failing this membership check is what yields the
     * "name is invalid" errors.
     */
    private Set<String> cameraPropertyNames;
    private Set<String> readonlyCameraPropertyNames;
    /**
     * Names that canSetCameraProperty refuses; null means no name is blocked for being inactive.
     */
    private Set<String> inactivePropertyNames;
    /**
     * Names whose values are stored in valueCache after a read or write; every other name is
     * fetched from the camera on each read.
     */
    private Set<String> cacheablePropertyNames;
    /**
     * Encoded values keyed by property name, holding only names from cacheablePropertyNames.
     */
    private Map<String, String> valueCache;
    /**
     * Unfiltered encoded value lists keyed by name; filterValueList is applied to them on every
     * read, so the cache never holds a filtered list.
     */
    private Map<String, List<String>> listCache;

    /**
     * Maps an encoded TAKEMODE or EXPOSE_MOVIE_SELECT value, such as "<TAKEMODE/P>", to the names
     * that cannot be set in that mode; filled once when the class loads.
     */
    private static Map<String, Set<String>> inactivePropertyNameMap;
    static {
        initInactivePropertyNameMap();
    }

    protected OLYCameraPropertyTrait(OLYCamera.PropertyTraitContext adapter) {
        // A null context is rejected at once, since almost every method calls through it.
        if (adapter == null) {
            throw new NullPointerException();
        }

        if (!(adapter instanceof OLYCamera.PropertyTraitContext)) {
            throw new IllegalAccessError();
        }

        camera = adapter;
    }

    private static void initInactivePropertyNameMap() {
        inactivePropertyNameMap = CameraPropertyRegistry.inactivePropertyNameMap();
    }

    public void setupCameraProperty(Set<String> cameraPropertyNames, Set<String> readonlyCameraPropertyNames) {
        // Rebuilt on each setup; only these names are ever stored in valueCache.
        cacheablePropertyNames = new HashSet<String>() {{
            add("TAKEMODE");
            add("TAKE_DRIVE");
            add("EXPOSE_MOVIE_SELECT");

            add("ISO");
            add("RECENTLY_ART_FILTER");
            add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
            add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
            add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
            add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
        }};

        // Both caches start empty on every setup, so a reconnect never serves values cached from
        // an earlier session.
        listCache = new ConcurrentHashMap<String, List<String>>();
        valueCache = new ConcurrentHashMap<String, String>();
        
        this.cameraPropertyNames = cameraPropertyNames;
        this.readonlyCameraPropertyNames = readonlyCameraPropertyNames;
        // The inactive set starts as the full name set, so canSetCameraProperty refuses every name
        // until updateInactiveCameraPropertyNames or a TAKEMODE or EXPOSE_MOVIE_SELECT write
        // replaces it.
        this.inactivePropertyNames = this.cameraPropertyNames;
    }

    /**
     * After this, the clear methods find null caches and do nothing, while the getters and setters
     * need setupCameraProperty to run again; cacheablePropertyNames is kept.
     */
    public void teardownCameraProperty() {
        this.cameraPropertyNames = null;
        this.inactivePropertyNames = null;
        this.readonlyCameraPropertyNames = null;
        this.valueCache = null;
        this.listCache = null;
    }

    /**
     * Drops cached values and lists for every known name except those in the registry's persistent
     * set, which keep both entries.
     */
    public void clearCacheAll() {
        if (valueCache != null) {
            for (final String name : cameraPropertyNames) {
                if (CameraPropertyRegistry.persistentPropertyNames().contains(name)) {
                    continue;
                }
                valueCache.remove(name);
            }
        }
        if (listCache != null) {
            for (final String name : cameraPropertyNames) {
                if (CameraPropertyRegistry.persistentPropertyNames().contains(name)) {
                    continue;
                }
                // Locks on listCache, matching the block in setCameraPropertyValue that reads the
                // filtered and raw APERTURE lists as one pair.
                synchronized (listCache) {
                    listCache.remove(name);
                }
            }
        }
    }

    /**
     * Unlike clearCacheAll, this removes the given names even when they are persistent; a null set
     * does nothing.
     */
    public void clearValueCache(Set<String> cameraPropertyNames) {
        if (cameraPropertyNames == null) {
            return;
        }
        if (valueCache != null) {
            for (final String name : cameraPropertyNames) {
                valueCache.remove(name);
            }
        }
    }

    /**
     * Same rule as clearValueCache, applied to the list cache: persistent names are removed too
     * and a null set does nothing.
     */
    public void clearListCache(Set<String> cameraPropertyNames) {
        if (cameraPropertyNames == null) {
            return;
        }
        if (listCache != null) {
            for (final String name : cameraPropertyNames) {
                synchronized (listCache) {
                    listCache.remove(name);
                }
            }
        }
    }

    public Set<String> getCameraPropertyNames() {
        return Collections.unmodifiableSet(cameraPropertyNames);
    }

    /**
     * Returns the allowed encoded values for a name: the raw list comes from the cache or from the
     * camera's property description, and the filter is applied on each call.
     */
    public List<String> getCameraPropertyValueList(final String name) throws OLYCameraKitException {
        OLYCameraLog.i("name=%s", name);

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // A cache hit still goes through filterValueList, so a lens change or the start of live
        // view alters the result without a new camera request.
        if (listCache.containsKey(name)) {
            final List<String> cachedList = listCache.get(name);
            return Collections.unmodifiableList(filterValueList(name, cachedList));
        }

        Map<String, Object> cameraDescription;

        // Over Bluetooth, BLE_PSWD_ENABLE gets a fixed description whose only allowed value is
        // OFF, and no session call is made.
        if (camera.isBluetoothConnection() && name.equals("BLE_PSWD_ENABLE")) {
            cameraDescription = new HashMap<String, Object>() {{
                put("enum", new ArrayList<String>() {{
                    add("OFF");
                }});
            }};
        } else {
            try {
                cameraDescription = camera.invoke(new OLYCamera.ThrowingFunction<Map<String, Object>, CameraSession>() {
                    @Override
                    public Map<String, Object> apply(CameraSession session) throws Exception {
                        return session.getPropertyDescription(name, 10.0);
                    }
                });
            } catch (Exception e) {
                OLYCameraKitException theException = new OLYCameraKitException(e);
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
        }

        List<String> list = new ArrayList<String>();
        // The description's "enum" entry holds the raw values; when it is absent, an empty list is
        // cached and returned.
        Object enumElement = cameraDescription.get("enum");
        if (enumElement != null) {
            // The enum entry must be an ArrayList of strings for this cast and loop to work.
            ArrayList<String> cameraValueList = (ArrayList<String>)enumElement;
            for (String cameraValue : cameraValueList) {
                // Each raw value is wrapped with the property name, so name ISO and raw value
                // "200" become "<ISO/200>".
                list.add(PropertyValue.of(name, cameraValue).encode());
            }
        }
        // The unfiltered list is cached so that later calls can filter it again under new lens or
        // live-view conditions.
        listCache.put(name, list);

        return Collections.unmodifiableList(filterValueList(name, list));
    }

    /**
     * Returns the encoded current value, taken from the cache when present, otherwise read from
     * the camera and cached for names in cacheablePropertyNames.
     */
    public String getCameraPropertyValue(final String name) throws OLYCameraKitException {
        OLYCameraLog.i("name=%s", name);

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // Only cacheable names are ever stored here, so a hit skips the camera request entirely.
        if (valueCache.containsKey(name)) {
            return valueCache.get(name);
        }

        // These names are read through the Bluetooth session when the link is Bluetooth; on any
        // other link they go through the ordinary property read below.
        Set<String> specialNames = new HashSet<String>() {{
            add("BLE_NAME");
            add("BLE_PSWD");
            add("BLE_PSWD_ENABLE");
        }};

        String cameraValue;

        if (camera.isBluetoothConnection() && specialNames.contains(name)) {
            try {
                if (name.equals("BLE_NAME")) {
                    cameraValue = camera.invokeBluetooth(new OLYCamera.ThrowingFunction<String, BluetoothLeSession>() {
                        @Override
                        public String apply(BluetoothLeSession session) throws Exception {
                            return session.getBleName(10.0);
                        }
                    });
                } else if (name.equals("BLE_PSWD")) {
                    cameraValue = camera.invokeBluetooth(new OLYCamera.ThrowingFunction<String, BluetoothLeSession>() {
                        @Override
                        public String apply(BluetoothLeSession session) throws Exception {
                            return session.getBlePassword(10.0);
                        }
                    });
                } else if (name.equals("BLE_PSWD_ENABLE")) {
                    cameraValue = camera.invokeBluetooth(new OLYCamera.ThrowingFunction<String, BluetoothLeSession>() {
                        @Override
                        public String apply(BluetoothLeSession session) throws Exception {
                            return session.getBlePasswordEnable(10.0);
                        }
                    });
                } else {
                    // Not reachable, because the enclosing branch runs only for the three names
                    // tested above.
                    throw new AssertionError();
                }
            } catch (Exception e) {
                OLYCameraKitException theException = new OLYCameraKitException(e);
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
        } else {
            try {
                cameraValue = camera.invoke(new OLYCamera.ThrowingFunction<String, CameraSession>() {
                    @Override
                    public String apply(CameraSession session) throws Exception {
                        return session.getPropertyValue(name, 10.0);
                    }
                });
            } catch (Exception e) {
                OLYCameraKitException theException = new OLYCameraKitException(e);
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
        }

        // The raw reply is wrapped with the name, so TAKEMODE with reply "P" becomes
        // "<TAKEMODE/P>".
        String value = PropertyValue.of(name, cameraValue).encode();

        if (cacheablePropertyNames.contains(name)) {
            valueCache.put(name, value);
        }

        return value;
    }

    /**
     * Fetches several values in one Wi-Fi request; every name is checked before the request, so
     * one unknown name fails the whole call.
     */
    public Map<String, String> getCameraPropertyValues(final Set<String> names) throws OLYCameraKitException {
        OLYCameraLog.i("names=%s", names);

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isWifiConnection()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (names == null || names.size() == 0) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'names' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        for (String name : names) {
            if (!cameraPropertyNames.contains(name)) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'names' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
        }

        Map<String, String> cameraValues;

        try {
            cameraValues = camera.invoke(new OLYCamera.ThrowingFunction<Map<String, String>, CameraSession>() {
                @Override
                public Map<String, String> apply(CameraSession session) throws Exception {
                    return session.getPropertyValues(names, 10.0);
                }
            });
        } catch (Exception e) {
            OLYCameraKitException theException = new OLYCameraKitException(e);
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        Map<String, String> encodedValues = new HashMap<String, String>();
        // Iterates the names the camera returned, which need not match the requested set exactly.
        for (String key : cameraValues.keySet()) {
            // Built through the private constructor, so a null value in the reply throws
            // IllegalArgumentException, which the catch above does not wrap.
            PropertyValue propertyValue = new PropertyValue(key, cameraValues.get(key));
            encodedValues.put(key, propertyValue.encode());

            if (cacheablePropertyNames.contains(key)) {
                // Same caching rule as the single-value getter: only cacheable names are stored.
                valueCache.put(key, propertyValue.encode());
            }
        }

        return  encodedValues;
    }

    /**
     * Returns the touch autofocus area as fractions of the live-view size; it needs Wi-Fi,
     * recording mode and a running live view.
     */
    public RectF getCameraPropertyValueAutoFocusEffectiveAreaRect() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isWifiConnection()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isRecordingMode()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isLiveViewStarted()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        OLYCamera.LiveViewSize liveViewSize = camera.getLiveImageSize();
        // The zero checks keep the divisions at the end of the method from dividing by zero.
        if (liveViewSize == null || liveViewSize.getWidth() == 0 || liveViewSize.getHeight() == 0) {
            OLYCameraKitException theException = new OLYCameraKitException("The value of 'liveViewSize' property is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        int left;
        int top;
        int right;
        int bottom;
        // Read through getCameraPropertyValue, so this cacheable corner is requested from the
        // camera once and then served from valueCache until a clear.
        String upperLeft = getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
        upperLeft = PropertyValue.parse(upperLeft).getData();
        // The data part must be exactly 8 hex digits: the first four give x and the last four give
        // y.
        if (upperLeft == null || upperLeft.length() != 8) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        String lowerRight = getCameraPropertyValue("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
        lowerRight = PropertyValue.parse(lowerRight).getData();
        if (lowerRight == null || lowerRight.length() != 8) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            // For upper-left data "00400030", left = 0x0040 = 64 and top = 0x0030 = 48.
            left = Integer.parseInt(upperLeft.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            top = Integer.parseInt(upperLeft.substring(4, 8), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            right = Integer.parseInt(lowerRight.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            bottom = Integer.parseInt(lowerRight.substring(4, 8), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        RectF rect = new RectF();
        // Pixel positions become fractions of the live-view size; left 64 on a 640-wide view gives
        // 0.1, and a position past the size gives a value above 1.
        rect.left = (float)left / liveViewSize.getWidth();
        rect.top = (float)top / liveViewSize.getHeight();
        rect.right = (float)right / liveViewSize.getWidth();
        rect.bottom = (float)bottom / liveViewSize.getHeight();

        return rect;
    }

    /**
     * Same steps as the autofocus rectangle, but based on the two auto-exposure corner properties.
     */
    public RectF getCameraPropertyValueAutoExposureEffectiveAreaRect() throws OLYCameraKitException {
        OLYCameraLog.i("");

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isWifiConnection()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isRecordingMode()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isLiveViewStarted()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation is allowed only when the live view is starting.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        OLYCamera.LiveViewSize liveViewSize = camera.getLiveImageSize();
        if (liveViewSize == null || liveViewSize.getWidth() == 0 || liveViewSize.getHeight() == 0) {
            OLYCameraKitException theException = new OLYCameraKitException("The value of 'liveViewSize' property is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        int left;
        int top;
        int right;
        int bottom;
        // Same 8-hex-digit layout as the autofocus corners; this name is also cacheable.
        String upperLeft = getCameraPropertyValue("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
        upperLeft = PropertyValue.parse(upperLeft).getData();
        if (upperLeft == null || upperLeft.length() != 8) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        String lowerRight = getCameraPropertyValue("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
        lowerRight = PropertyValue.parse(lowerRight).getData();
        if (lowerRight == null || lowerRight.length() != 8) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            left = Integer.parseInt(upperLeft.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            top = Integer.parseInt(upperLeft.substring(4, 8), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            right = Integer.parseInt(lowerRight.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }
        try {
            bottom = Integer.parseInt(lowerRight.substring(4, 8), 16);
        } catch (NumberFormatException e) {
            OLYCameraKitException theException = new OLYCameraKitException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        RectF rect = new RectF();
        rect.left = (float)left / liveViewSize.getWidth();
        rect.top = (float)top / liveViewSize.getHeight();
        rect.right = (float)right / liveViewSize.getWidth();
        rect.bottom = (float)bottom / liveViewSize.getHeight();

        return rect;
    }

    /**
     * Runs its checks in order and returns false at the first one that fails, without throwing.
     */
    public boolean canSetCameraProperty(final String name) {
        OLYCameraLog.i("name=%s", name);

        if (!camera.isConnected()) {
            return false;
        }

        if (!camera.isRecordingMode() && !camera.isMaintenanceMode()) {
            return false;
        }

        if (!cameraPropertyNames.contains(name)) {
            // The exception is built only to log its message; the method still returns false.
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            return false;
        }

        if (readonlyCameraPropertyNames.contains(name)) {
            return false;
        }

        // A null inactive set, which a mode with no map entry produces, blocks no names here.
        if ((inactivePropertyNames != null) && inactivePropertyNames.contains(name)) {
            return false;
        }

        // APERTURE can be set only when the lens mount status begins with "normal"; a null status
        // is refused.
        if (name.equals("APERTURE")) {
            String lensMountStatus = camera.getStatusTrait().getLensMountStatus();
            if (lensMountStatus == null || !lensMountStatus.startsWith("normal")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks an encoded value before a single write: its name must match, the property must be
     * settable, and the data must pass a format rule or appear in the allowed list.
     */
    private boolean isValidPropertyValue(String name, String value) {
        // Password values are not written to the log.
        OLYCameraLog.i("name=%s, value=%s", name, ("WIFI_PSWD".equals(name) || "BLE_PSWD".equals(name)) ? "****" : value);

        if (!camera.isConnected()) {
            return false;
        }

        // parse returns null for anything not of the form "<NAME/DATA>", which is refused here.
        PropertyValue propertyValue = PropertyValue.parse(value);
        if (propertyValue == null) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            return false;
        }

        final String decodedName = propertyValue.getName();
        final String decodedData = propertyValue.getData();

        if (decodedName == null || !decodedName.equals(name)) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            return false;
        }

        // Repeats the connection, mode, read-only, inactive and lens checks for the decoded name.
        if (!canSetCameraProperty(decodedName)) {
            return false;
        }

        // These free-text names are checked by format, since the camera gives no list of allowed
        // values for them.
        Set<String> specialNames = new HashSet<String>() {{
            add("SSID");
            add("WIFI_PSWD");
            add("BLE_NAME");
            add("BLE_PSWD");
        }};

        if (specialNames.contains(decodedName)) {
            if (decodedName.equals("BLE_NAME")) {
                // BLE_NAME data must be 1 to 8 characters long.
                if (decodedData.length() < 1 || decodedData.length() > 8) {
                    OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                    OLYCameraLog.e(theException.getMessage());
                    return false;
                }
            } else if (decodedName.equals("BLE_PSWD")) {
                // BLE_PSWD must be exactly six digits: "012345" passes, while "12345" and "01234a"
                // fail.
                Pattern pattern = Pattern.compile("^[0-9]{6}$");
                Matcher matcher = pattern.matcher(decodedData);
                if (!matcher.matches()) {
                    OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                    OLYCameraLog.e(theException.getMessage());
                    return false;
                }
            } else {
                // SSID and WIFI_PSWD need only be non-empty; no length limit is checked here.
                if (decodedData.length() == 0) {
                    return false;
                }
            }
        } else {
            List<String> list;
            try {
                // Every other name must appear in the filtered list; a failure to fetch that list
                // counts as invalid.
                list = getCameraPropertyValueList(decodedName);
            } catch (OLYCameraKitException e) {
                return false;
            }

            // Compares whole encoded strings, so "<ISO/200>" matches only that exact entry.
            if (!list.contains(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validates and sends one encoded value, then updates the inactive names and caches; an
     * APERTURE value at the lens limit may be swapped for a nearby raw value first.
     */
    public void setCameraPropertyValue(final String name, String value) throws OLYCameraKitException {
        // Password values are not written to the log.
        OLYCameraLog.i("name=%s, value=%s", name, ("WIFI_PSWD".equals(name) || "BLE_PSWD".equals(name)) ? "****" : value);

        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isRecordingMode() && !camera.isMaintenanceMode()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode or 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!cameraPropertyNames.contains(name)) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'name' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }


        boolean valueIsValidated = false;

        // filterValueList can add the lens minimum or maximum to the APERTURE list even when the
        // camera's raw list lacks it, so such a value is swapped for an adjacent raw entry before
        // sending.
        if (name.equals("APERTURE")) {
            List<String> filteredList = null;
            List<String> originalList = null;

            // Holding the listCache lock keeps the clear methods from removing the raw list
            // between the filtered read and the raw read.
            synchronized (listCache) {
                try {
                    filteredList = getCameraPropertyValueList("APERTURE");
                } catch (OLYCameraKitException e) {
                    // NOP
                }

                // The raw list is in the cache here, because the call above stores it on a cache
                // miss.
                originalList = listCache.get("APERTURE");
            }

            if (filteredList == null || originalList == null) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }

            // If either list is empty, the value falls through to the normal isValidPropertyValue
            // check.
            if (filteredList.size() > 0 && originalList.size() > 0) {
                boolean containedFilteredList = filteredList.contains(value);
                boolean containedOriginalList = originalList.contains(value);

                // A value present in both lists is sent as given and skips isValidPropertyValue.
                if (containedFilteredList && containedOriginalList) {
                    valueIsValidated = true;
                } else if (containedFilteredList && !containedOriginalList) {
                    // The value is the inserted lens minimum, so the raw entry just before the
                    // next filtered entry is sent instead.
                    if (filteredList.get(0).equals(value)) {
                        String secondItem = filteredList.get(0);
                        if (filteredList.size() > 1) {
                            secondItem = filteredList.get(1);
                        }

                        // Example: raw [2.8, 3.2, 4.0, 4.5] with a lens minimum of 3.5 gives
                        // filtered [3.5, 4.0, 4.5]; for value 3.5, secondItem is 4.0, at raw index
                        // 2, and index 1 selects "<APERTURE/3.2>".
                        int index = originalList.indexOf(secondItem);

                        if (index > 0) {
                            index -= 1;
                        }

                        String adjustedValue = originalList.get(index);
                        OLYCameraLog.d("The value for parameter 'value' has been overwritten to %s.", adjustedValue);
                        value = adjustedValue;
                        valueIsValidated = true;

                    } else if (filteredList.get(filteredList.size() - 1).equals(value)) {
                        // The value is the inserted lens maximum, so the raw entry just after the
                        // next-to-last filtered entry is sent.
                        String secondItem = filteredList.get(filteredList.size() - 1);
                        if (filteredList.size() > 1) {
                            secondItem = filteredList.get(filteredList.size() - 2);
                        }

                        // Example: raw [16, 18, 22] with a lens maximum of 20 gives filtered [...,
                        // 16, 18, 20]; for value 20, secondItem is 18, at raw index 1, and index 2
                        // selects "<APERTURE/22>".
                        int index = originalList.indexOf(secondItem);

                        if (index < originalList.size() - 1) {
                            index += 1;
                        }

                        String adjustedValue = originalList.get(index);
                        OLYCameraLog.d("The value for parameter 'value' has been overwritten to %s.", adjustedValue);
                        value = adjustedValue;
                        valueIsValidated = true;
                    }
                }
            }
        }

        // Parses the value again, since the APERTURE branch may have replaced it.
        PropertyValue propertyValue = PropertyValue.parse(value);

        if (propertyValue == null) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        final String decodedName = propertyValue.getName();
        String decodedData = propertyValue.getData();

        if (decodedName == null || !decodedName.equals(name)) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'value' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // Values accepted by the APERTURE branch skip this check, since a swapped raw value is not
        // in the filtered list.
        if (!valueIsValidated && !isValidPropertyValue(name, value)) {
            OLYCameraKitException theException = new OLYCameraKitException("Changing the value of the property is not permitted.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        try {
            Set<String> specialNames = new HashSet<String>() {{
                add("BLE_NAME");
                add("BLE_PSWD");
                add("BLE_PSWD_ENABLE");
            }};

            // The BLE names are written through the Bluetooth session only on a Bluetooth link;
            // otherwise they go through the ordinary property write.
            if (camera.isBluetoothConnection() && specialNames.contains(decodedName)) {
                try {
                    if (name.equals("BLE_NAME")) {
                        camera.invokeBluetooth(new OLYCamera.ThrowingFunction<Void, BluetoothLeSession>() {
                            @Override
                            public Void apply(BluetoothLeSession session) throws Exception {
                                session.setBleName(decodedData, 10.0);
                                return null;
                            }
                        });
                    } else if (name.equals("BLE_PSWD")) {
                        camera.invokeBluetooth(new OLYCamera.ThrowingFunction<Void, BluetoothLeSession>() {
                            @Override
                            public Void apply(BluetoothLeSession session) throws Exception {
                                session.setBlePassword(decodedData, true, 10.0);
                                return null;
                            }
                        });
                    } else if (name.equals("BLE_PSWD_ENABLE")) {
                        // BLE_PSWD_ENABLE can only be turned off over this path: ON is refused,
                        // OFF disables the password, and any other data sends nothing.
                        if (decodedData.equals("ON")) {
                            OLYCameraKitException theException = new OLYCameraKitException("Changing the value of the property is not permitted.");
                            OLYCameraLog.e(theException.getMessage());
                            throw theException;
                        } else if (decodedData.equals("OFF")) {
                            camera.invokeBluetooth(new OLYCamera.ThrowingFunction<Void, BluetoothLeSession>() {
                                @Override
                                public Void apply(BluetoothLeSession session) throws Exception {
                                    session.disableBlePassword(10.0);
                                    return null;
                                }
                            });
                        }
                    } else {
                        throw new AssertionError();
                    }
                } catch (Exception e) {
                    OLYCameraKitException theException = new OLYCameraKitException(e);
                    OLYCameraLog.e(theException.getMessage());
                    throw theException;
                }
            } else {
                camera.invoke(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                    @Override
                    public Void apply(CameraSession session) throws Exception {
                        session.setPropertyValue(name, decodedData, 10.0);
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            OLYCameraKitException theException = new OLYCameraKitException(e);
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // Runs only after the camera accepted the write, and receives the possibly replaced value
        // so that the cache holds what was actually sent.
        onPropertyChanged(name, value);
    }

    /**
     * Sends several encoded values in one Wi-Fi request, ordered so that mode-setting properties
     * come first, then invalidates the caches and refreshes the inactive names.
     */
    public void setCameraPropertyValues(Map<String, String> values) throws OLYCameraKitException {
        if (!camera.isConnected()) {
            OLYCameraKitException theException = new OLYCameraKitException("The instance is not connected to the camera.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isWifiConnection()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the instance is connected to the camera over Wi-Fi.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (!camera.isRecordingMode() && !camera.isMaintenanceMode()) {
            OLYCameraKitException theException = new OLYCameraKitException("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode or 'OLYCamera.RunMode#Maintenance' mode.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        if (values == null || values.size() == 0) {
            OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'values' is invalid.");
            OLYCameraLog.e(theException.getMessage());
            throw theException;
        }

        // The read-only check here uses the registry's set rather than the set given to
        // setupCameraProperty.
        HashSet<String> readonlyCameraPropertyNames = CameraPropertyRegistry.readonlyPropertyNames();
        for (String name : values.keySet()) {
            if (!cameraPropertyNames.contains(name)) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'values' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
            if (readonlyCameraPropertyNames.contains(name)) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'values' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }
        }

        // Every value is decoded before anything is sent, so one malformed entry fails the whole
        // batch with no request made.
        Map<String, String> decodedValues = new HashMap<String, String>();
        for (String name : values.keySet()) {
            PropertyValue propertyValue = PropertyValue.parse(values.get(name));
            if (propertyValue == null) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'values' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }

            final String decodedName = propertyValue.getName();
            final String decodedData = propertyValue.getData();

            if (decodedName == null || !decodedName.equals(name)) {
                OLYCameraKitException theException = new OLYCameraKitException("The value for parameter 'values' is invalid.");
                OLYCameraLog.e(theException.getMessage());
                throw theException;
            }

            decodedValues.put(name, decodedData);
        }

        // When RECENTLY_ART_FILTER or EXPOSE_MOVIE_SELECT is sent without TAKEMODE, the current
        // TAKEMODE is read and sent with them; its encoded form comes from getCameraPropertyValue,
        // so it parses.
        boolean containsRecentlyArtFilter = values.containsKey("RECENTLY_ART_FILTER");
        boolean containsExposeMovieSelect = values.containsKey("EXPOSE_MOVIE_SELECT");
        boolean containsTakemode = values.containsKey("TAKEMODE");
        if ((containsRecentlyArtFilter && !containsTakemode) || (containsExposeMovieSelect && !containsTakemode)) {
            String takemode = getCameraPropertyValue("TAKEMODE");
            PropertyValue takemodeValue = PropertyValue.parse(takemode);
            decodedValues.put("TAKEMODE", takemodeValue.getData());
        }

        /*
         * Reorder set property values
         */
        ArrayList<String> preferredProperties = new ArrayList<String>() {
            // The anonymous ArrayList subclass is serializable, so it declares its own serial
            // version.
            private static final long serialVersionUID = 6591497360450862054L;

            {
                // The listed names are sent first, in this order, and all others follow in HashMap
                // order.
                add("RECENTLY_ART_FILTER");
                add("EXPOSE_MOVIE_SELECT");
                add("TAKEMODE");
                add("COLORTONE");
                add("RAW");
                add("DESTINATION_FILE");
            }
        };

        // A LinkedHashMap keeps the order in which entries are inserted, which the session call
        // receives.
        Map<String, String>orderedValues = new LinkedHashMap<String, String>();
        for (String propname : preferredProperties) {
            if (decodedValues.containsKey(propname)) {
                orderedValues.put(propname, decodedValues.get(propname));
                decodedValues.remove(propname);
            }
        }

        for (String key : decodedValues.keySet()) {
            orderedValues.put(key, decodedValues.get(key));
        }

        try {
            camera.invoke(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                @Override
                public Void apply(CameraSession session) throws Exception {
                    session.setPropertyValues(orderedValues, 10.0);
                    return null;
                }
            });
        } catch (Exception e) {
            OLYCameraKitException theException = new OLYCameraKitException(e);
            OLYCameraLog.e(theException.getMessage());

            // When the write fails, cached values and lists for the non-persistent names in the
            // request are dropped, the inactive names are refreshed, and the original error is
            // rethrown.
            for (String name : values.keySet()) {
                if (CameraPropertyRegistry.persistentPropertyNames().contains(name)) {
                    continue;
                }

                valueCache.remove(name);
                listCache.remove(name);
            }

            try {
                updateInactiveCameraPropertyNames();
            } catch (OLYCameraKitException ex) {
                // NOP
            }

            throw theException;
        }

        for (String name : values.keySet()) {
            // On success, cached values are dropped for every sent name except TAKEMODE and
            // EXPOSE_MOVIE_SELECT, and lists are dropped for the non-persistent ones.
            if (!name.equals("TAKEMODE") && !name.equals("EXPOSE_MOVIE_SELECT")) {
                valueCache.remove(name);
            }

            if (!CameraPropertyRegistry.persistentPropertyNames().contains(name)) {
                listCache.remove(name);
            }

            // As after a single write, a mode name drops every cached value and non-persistent list.
            if (name.equals("TAKEMODE") || name.equals("COLORTONE") || name.equals("RECENTLY_ART_FILTER") ||
                    name.equals("EXPOSE_MOVIE_SELECT") || name.equals("ASPECT_RATIO")) {
                // Runs once for each mode name in the map, so a request with two such names clears
                // caches that are already empty.
                clearValueCache(cameraPropertyNames);
                clearCacheAll();
            }
        }

        // Runs after the clears, so cacheable names get the caller's encoded strings even when a
        // mode clear has emptied the cache.
        for (String name : values.keySet()) {
            if (cacheablePropertyNames.contains(name)) {
                valueCache.put(name, values.get(name));
            }
        }

        try {
            // Errors are ignored, leaving the previous inactive set in place; the refresh reads
            // TAKEMODE and EXPOSE_MOVIE_SELECT through the cache.
            updateInactiveCameraPropertyNames();
        } catch (OLYCameraKitException theException) {
            // NOP
        }
    }

    /**
     * SHUTTER, APERTURE and EXPREV are limited to the ranges the status trait reports, but only
     * while live view runs; other names lose the registry's inactive values.
     */
    @SuppressLint("DefaultLocale")
    private List<String> filterValueList(String name, List<String> list) {
        OLYCameraStatusTrait cameraStatus = camera.getStatusTrait();

        if (name.equals("SHUTTER")) {
            if (!camera.isLiveViewStarted()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return list;
            }

            List<String> filteredList = new ArrayList<String>();

            double minimumNumber = cameraStatus.getMinimumShutterSpeed();
            double maximumNumber = cameraStatus.getMaximumShutterSpeed();
            // A NaN bound yields an empty list instead of the unfiltered one.
            if (Double.isNaN(minimumNumber) || Double.isNaN(maximumNumber)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return filteredList;
            }

            for (String value : list) {
                String data = PropertyValue.parse(value).getData();
                double number = 0.0;

                // A trailing quote marks seconds ("2\"" gives 2.0); otherwise the data is a
                // denominator, so "250" gives 1/250 = 0.004, and "0" stays 0 and is dropped by the
                // positive check below.
                if (data.endsWith("\"")) {
                    number = Float.parseFloat(data.substring(0, data.length() - 1));
                } else {
                      number = Float.parseFloat(data);
                      if (number != 0) {
                          number = 1.0d / number;
                      }
                }

                // Bounds are inclusive: a value equal to either limit is kept.
                if (number > 0 && !(number < minimumNumber || number > maximumNumber)) {
                    filteredList.add(value);
                }
            }

            return filteredList;

        } else if (name.equals("APERTURE")) {
            if (!camera.isLiveViewStarted()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return list;
            }

            List<String> filteredList = new ArrayList<String>();

            double minimumNumber = cameraStatus.getMinimumApertureValue();
            double maximumNumber = cameraStatus.getMaximumApertureValue();
            if (Double.isNaN(minimumNumber) || Double.isNaN(maximumNumber)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return filteredList;
            }

            for (String value : list) {
                String data = PropertyValue.parse(value).getData();
                // Aperture data is a plain f-number, so "5.6" gives 5.6.
                double number = Float.parseFloat(data);

                if (number > 0 && !(number < minimumNumber || number > maximumNumber)) {
                    filteredList.add(value);
                }
            }

            if (filteredList.size() > 0) {
                String minimumData;

                // Below 10 the limit keeps one decimal (3.5 gives "3.5"); from 10 upward it has
                // none (22.0 gives "22"), so the string can match the camera's own entries.
                if (minimumNumber < 10) {
                    minimumData = String.format(Locale.US, "%1.1f", minimumNumber);
                } else {
                    minimumData = String.format(Locale.US, "%1.0f", minimumNumber);
                }

                String minimumValue = PropertyValue.of(name, minimumData).encode();

                // When the lens minimum is missing, it is put at the front; setCameraPropertyValue
                // relies on this first position to recognise it.
                if (!filteredList.contains(minimumValue)) {
                    filteredList.add(0, minimumValue);
                }
            }

            if (filteredList.size() > 0) {
                String maximumData;

                if (maximumNumber < 10) {
                    maximumData = String.format(Locale.US, "%1.1f", maximumNumber);
                } else {
                    maximumData = String.format(Locale.US, "%1.0f", maximumNumber);
                }

                String maximumValue = PropertyValue.of(name, maximumData).encode();

                if (!filteredList.contains(maximumValue)) {
                    // When the lens maximum is missing, it is put at the end;
                    // setCameraPropertyValue relies on this last position.
                    filteredList.add(maximumValue);
                }
            }

            return filteredList;

        } else if (name.equals("EXPREV")) {
            if (!camera.isLiveViewStarted()) {
                OLYCameraLog.w("The current list has all values. The list is filtered exactly by starting a live view.");
                return list;
            }

            List<String> filteredList = new ArrayList<String>();

            double minimumNumber = cameraStatus.getMinimumExposureCompensation();
            double maximumNumber = cameraStatus.getMaximumExposureCompensation();
            if (Double.isNaN(minimumNumber) || Double.isNaN(maximumNumber)) {
                OLYCameraLog.w("The current list is empty. The list is filtered exactly by attaching a lens.");
                return filteredList;
            }

            for (String value : list) {
                String data = PropertyValue.parse(value).getData();
                double number = Float.parseFloat(data);
                // There is no positive check here, so zero and negative compensation values such
                // as "-1.0" are kept when they fall within the range.
                if (!(number < minimumNumber || number > maximumNumber)) {
                    filteredList.add(value);
                }
            }

            return filteredList;

        } else {
            // Values are compared as whole encoded strings against the registry's set.
            Set<String> inactiveCameraPropertyValues = CameraPropertyRegistry.inactivePropertyValues();

            List<String> filteredList = new ArrayList<String>();

            for (String value : list) {
                if (!inactiveCameraPropertyValues.contains(value)) {
                    filteredList.add(value);
                }
            }

            return filteredList;
        }
    }

    /**
     * Updates state after a successful single write: it recomputes the inactive names on a mode
     * change, caches the new value, and drops caches that the change makes stale.
     */
    private void onPropertyChanged(String name, String value) {
        if (name.equals("TAKEMODE") || name.equals("EXPOSE_MOVIE_SELECT")) {
            String inactiveNamesKey = null;
            if (name.equals("TAKEMODE")) {
                // In movie mode the key is the current EXPOSE_MOVIE_SELECT value; in any other
                // mode it is the encoded TAKEMODE value itself, such as "<TAKEMODE/P>".
                if (value.equals(PropertyValue.of("TAKEMODE", "movie").encode())) {
                    try {
                        inactiveNamesKey = getCameraPropertyValue("EXPOSE_MOVIE_SELECT");
                    } catch (OLYCameraKitException e) {
                        // do nothing.
                    }
                } else {
                    inactiveNamesKey = value;
                }
            } else {
                // An EXPOSE_MOVIE_SELECT change selects the key only while TAKEMODE is movie;
                // otherwise the current TAKEMODE value is the key.
                try {
                    String takemode = getCameraPropertyValue("TAKEMODE");
                    if (takemode.equals(PropertyValue.of("TAKEMODE", "movie").encode())) {
                        inactiveNamesKey = value;
                    } else {
                        inactiveNamesKey = takemode;
                    }
                } catch (OLYCameraKitException e) {
                    // do nothing.
                }
            }

            if (inactiveNamesKey != null) {
                // A key with no map entry yields null, which blocks no names, and logs a warning.
                inactivePropertyNames = inactivePropertyNameMap.get(inactiveNamesKey);
            } else {
                inactivePropertyNames = null;
            }

            if (inactivePropertyNames == null) {
                OLYCameraLog.w("Could not update the inactive property name list.");
            }
        }

        // The new value is cached before the clear loop below, which skips this name so the value
        // survives.
        if (cacheablePropertyNames.contains(name)) {
            valueCache.put(name, value);
        }

        if (
                name.equals("TAKEMODE") ||
                name.equals("COLORTONE") ||
                name.equals("RECENTLY_ART_FILTER") ||
                name.equals("EXPOSE_MOVIE_SELECT") ||
                name.equals("ASPECT_RATIO")
        ) {
            // Clears every other cached value, persistent ones included, but keeps the lists of
            // persistent names.
            for (String item : cameraPropertyNames) {
                if (!item.equals(name)) {
                    valueCache.remove(item);
                }

                if (!CameraPropertyRegistry.persistentPropertyNames().contains(item)) {
                    listCache.remove(item);
                }
            }
        } else if ("SHUTTER".equals(name)) {
            // A SHUTTER change drops only the cached ISO list, so the next read fetches it again.
            listCache.remove("ISO");
        }
    }

    /**
     * Recomputes the inactive set from the current TAKEMODE and EXPOSE_MOVIE_SELECT, both
     * cacheable, using the same key rule as onPropertyChanged; a read failure is rethrown wrapped.
     */
    public void updateInactiveCameraPropertyNames() throws OLYCameraKitException {
        String takemode;
        String exposeMovieSelect;

        try {
            takemode = getCameraPropertyValue("TAKEMODE");
        } catch (OLYCameraKitException e) {
            throw new OLYCameraKitException(e);
        }

        try {
            exposeMovieSelect = getCameraPropertyValue("EXPOSE_MOVIE_SELECT");
        } catch (OLYCameraKitException e) {
            throw new OLYCameraKitException(e);
        }

        String inactiveNamesKey = null;
        if (takemode.equals(PropertyValue.of("TAKEMODE", "movie").encode())) {
            inactiveNamesKey = exposeMovieSelect;
        } else {
            inactiveNamesKey = takemode;
        }

        if (inactiveNamesKey != null) {
            inactivePropertyNames = inactivePropertyNameMap.get(inactiveNamesKey);
        } else {
            inactivePropertyNames = null;
        }

        if (inactivePropertyNames == null) {
            OLYCameraLog.w("Could not update the inactive property name list.");
        }
    }

    /**
     * A property name and data pair whose text form is "<NAME/DATA>"; it is used for every value
     * passed in or out of the methods above.
     */
    static protected final class PropertyValue {
        private String name;
        private String data;

        public String getName() {
            return name;
        }

        public String getData() {
            return data;
        }

        /**
         * Both parts must be non-null, so a PropertyValue always encodes to a complete string.
         */
        private PropertyValue(String name, String data) {
            if (name == null) {
                throw new IllegalArgumentException("name could not be null.");
            }

            if (data == null) {
                throw new IllegalArgumentException("data could not be null.");
            }

            this.name = name;
            this.data = data;
        }

        static public PropertyValue of(String name, String data) {
            return new PropertyValue(name, data);
        }

        /**
         * Returns null for null or any text that is not a single "<NAME/DATA>" with no slash in
         * either part: "<ISO/200>" gives ISO and 200, while "<A/B/C>" and "ISO/200" give null.
         */
        static public PropertyValue parse(String value) {
            if (value == null) {
                return null;
            }

            Pattern pattern = Pattern.compile("^<([^/]+)/([^/]+)>$");
            Matcher matcher = pattern.matcher(value);
            if (!matcher.find()) {
                return null;
            }

            String decodedName = matcher.group(1);
            String decodedData = matcher.group(2);

            return new PropertyValue(decodedName, decodedData);
        }

        public String encode() {
            // Round-trips through parse only when neither part is empty or contains a slash.
            return String.format("<%s/%s>", getName(), getData());
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PropertyValue) {
                PropertyValue rhs = (PropertyValue) o;
                return getName().equals(rhs.getName()) && getData().equals(rhs.getData());
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Equal pairs concatenate to the same string, so this agrees with equals; unequal
            // pairs such as ("AB","C") and ("A","BC") can share a hash, which is allowed.
            return (getName() + getData()).hashCode();
        }
    }
}
