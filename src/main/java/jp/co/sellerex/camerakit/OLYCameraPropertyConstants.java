/*
 * Defines the text names of camera properties and builds lookup tables keyed by those names in a
 * static initializer. The tables record which names are in the Wi-Fi set, which are read-only,
 * which property values and which dependent names are marked inactive, and the English display
 * titles for names and for name/value pairs. Value-level tables use keys of the form
 * "<NAME/VALUE>", so a caller holding the name TAKEMODE and the value P looks up "<TAKEMODE/P>".
 * The initializer fills its tables once, when the class is first initialized. Protected static
 * getters then hand out the stored collections themselves, and callers in this package or in
 * subclasses read them from there.
 */
package jp.co.sellerex.camerakit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members: public string constants, private static collections, and protected
 * getters that are the only way outside code reaches those collections. Because the getters are
 * protected, code outside this package can read the tables only from a subclass.
 */
public class OLYCameraPropertyConstants {
    /**
     * Each constant's value is its own name without the CAMERA_PROPERTY_ prefix, so
     * CAMERA_PROPERTY_AE holds "AE". These are static final String fields set from literals, which
     * makes them compile-time constants that Java copies into each class that reads them. A
     * changed value reaches those classes only after they are recompiled. The tables below repeat
     * the same texts as literals rather than referring to these fields, so a renamed value must
     * also be edited in every table entry that uses it.
     */
    public static final String CAMERA_PROPERTY_AE = "AE";
    public static final String CAMERA_PROPERTY_AE_LOCK_STATE = "AE_LOCK_STATE";
    public static final String CAMERA_PROPERTY_AF_LOCK_STATE = "AF_LOCK_STATE";
    public static final String CAMERA_PROPERTY_ANTI_SHAKE_FOCAL_LENGTH = "ANTI_SHAKE_FOCAL_LENGTH";
    public static final String CAMERA_PROPERTY_ANTI_SHAKE_MOVIE = "ANTI_SHAKE_MOVIE";
    public static final String CAMERA_PROPERTY_APERTURE = "APERTURE";
    /**
     * The fourteen hybrid names each have their own set of value keys in the value-title table,
     * and the sets differ in size. For example, ART_EFFECT_HYBRID_MINIATURE has only OFF and
     * FRAME_JAGGY there, while ART_EFFECT_HYBRID_VINTAGE has ten values, including two shading
     * options. The choices for one filter cannot be inferred from another's.
     */
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_CROSS_PROCESS = "ART_EFFECT_HYBRID_CROSS_PROCESS";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_DAYDREAM = "ART_EFFECT_HYBRID_DAYDREAM";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_DRAMATIC_TONE = "ART_EFFECT_HYBRID_DRAMATIC_TONE";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_FANTASIC_FOCUS = "ART_EFFECT_HYBRID_FANTASIC_FOCUS";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_GENTLE_SEPIA = "ART_EFFECT_HYBRID_GENTLE_SEPIA";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_LIGHT_TONE = "ART_EFFECT_HYBRID_LIGHT_TONE";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_LIGNE_CLAIR = "ART_EFFECT_HYBRID_LIGNE_CLAIR";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_MINIATURE = "ART_EFFECT_HYBRID_MINIATURE";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_PARTCOLOR = "ART_EFFECT_HYBRID_PARTCOLOR";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_PASTEL = "ART_EFFECT_HYBRID_PASTEL";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_POPART = "ART_EFFECT_HYBRID_POPART";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_ROUGH_MONOCHROME = "ART_EFFECT_HYBRID_ROUGH_MONOCHROME";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_TOY_PHOTO = "ART_EFFECT_HYBRID_TOY_PHOTO";
    public static final String CAMERA_PROPERTY_ART_EFFECT_HYBRID_VINTAGE = "ART_EFFECT_HYBRID_VINTAGE";
    /**
     * Unlike the hybrid and bracket groups, this group has no FANTASIC_FOCUS, GENTLE_SEPIA or
     * LIGHT_TONE member. Code that builds a name by joining ART_EFFECT_TYPE_ with a filter suffix
     * can therefore produce a name that none of the tables contains. In the value-title table only
     * PARTCOLOR, TOY_PHOTO and VINTAGE have a TYPE3 entry; the rest have TYPE1 and TYPE2.
     */
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_CROSS_PROCESS = "ART_EFFECT_TYPE_CROSS_PROCESS";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_DAYDREAM = "ART_EFFECT_TYPE_DAYDREAM";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_DRAMATIC_TONE = "ART_EFFECT_TYPE_DRAMATIC_TONE";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_LIGNE_CLAIR = "ART_EFFECT_TYPE_LIGNE_CLAIR";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_MINIATURE = "ART_EFFECT_TYPE_MINIATURE";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_PARTCOLOR = "ART_EFFECT_TYPE_PARTCOLOR";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_PASTEL = "ART_EFFECT_TYPE_PASTEL";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_POPART = "ART_EFFECT_TYPE_POPART";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_ROUGH_MONOCHROME = "ART_EFFECT_TYPE_ROUGH_MONOCHROME";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_TOY_PHOTO = "ART_EFFECT_TYPE_TOY_PHOTO";
    public static final String CAMERA_PROPERTY_ART_EFFECT_TYPE_VINTAGE = "ART_EFFECT_TYPE_VINTAGE";
    public static final String CAMERA_PROPERTY_ASPECT_RATIO = "ASPECT_RATIO";
    public static final String CAMERA_PROPERTY_AUTO_WB_DENKYU_COLORED_LEAVING = "AUTO_WB_DENKYU_COLORED_LEAVING";
    public static final String CAMERA_PROPERTY_BATTERY_LEVEL = "BATTERY_LEVEL";
    /**
     * Each bracket name has exactly two value keys in the value-title table, OFF and ON. Its name
     * title is the filter's display name, for example "Diorama" for BRACKET_PICT_MINIATURE. That
     * is the same text used for the MINIATURE values of COLORTONE and RECENTLY_ART_FILTER.
     */
    public static final String CAMERA_PROPERTY_BRACKET_PICT_CROSS_PROCESS = "BRACKET_PICT_CROSS_PROCESS";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_DAYDREAM = "BRACKET_PICT_DAYDREAM";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_DRAMATIC_TONE = "BRACKET_PICT_DRAMATIC_TONE";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_FANTASIC_FOCUS = "BRACKET_PICT_FANTASIC_FOCUS";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_GENTLE_SEPIA = "BRACKET_PICT_GENTLE_SEPIA";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_LIGHT_TONE = "BRACKET_PICT_LIGHT_TONE";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_LIGNE_CLAIR = "BRACKET_PICT_LIGNE_CLAIR";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_MINIATURE = "BRACKET_PICT_MINIATURE";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_PARTCOLOR = "BRACKET_PICT_PARTCOLOR";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_PASTEL = "BRACKET_PICT_PASTEL";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_POPART = "BRACKET_PICT_POPART";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_ROUGH_MONOCHROME = "BRACKET_PICT_ROUGH_MONOCHROME";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_TOY_PHOTO = "BRACKET_PICT_TOY_PHOTO";
    public static final String CAMERA_PROPERTY_BRACKET_PICT_VINTAGE = "BRACKET_PICT_VINTAGE";
    public static final String CAMERA_PROPERTY_COLORTONE = "COLORTONE";
    public static final String CAMERA_PROPERTY_COLOR_CREATOR_COLOR = "COLOR_CREATOR_COLOR";
    public static final String CAMERA_PROPERTY_COLOR_CREATOR_VIVID = "COLOR_CREATOR_VIVID";
    public static final String CAMERA_PROPERTY_COLOR_PHASE = "COLOR_PHASE";
    public static final String CAMERA_PROPERTY_COMPRESSIBILITY_RATIO = "COMPRESSIBILITY_RATIO";
    public static final String CAMERA_PROPERTY_CONTINUOUS_SHOOTING_VELOCITY = "CONTINUOUS_SHOOTING_VELOCITY";
    /**
     * The six CONTRAST_ suffixes (FLAT, I_FINISH, MONOCHROME, NATURAL, SOFT, VIVID) also appear in
     * the SHARP_ and TONE_ groups. SATURATION_LEVEL_ has only five of them and no MONOCHROME
     * member. Within each group every member gets the same title, such as "Contrast", so a title
     * alone does not say which variant it came from.
     */
    public static final String CAMERA_PROPERTY_CONTRAST_FLAT = "CONTRAST_FLAT";
    public static final String CAMERA_PROPERTY_CONTRAST_I_FINISH = "CONTRAST_I_FINISH";
    public static final String CAMERA_PROPERTY_CONTRAST_MONOCHROME = "CONTRAST_MONOCHROME";
    public static final String CAMERA_PROPERTY_CONTRAST_NATURAL = "CONTRAST_NATURAL";
    public static final String CAMERA_PROPERTY_CONTRAST_SOFT = "CONTRAST_SOFT";
    public static final String CAMERA_PROPERTY_CONTRAST_VIVID = "CONTRAST_VIVID";
    public static final String CAMERA_PROPERTY_CUSTOM_WB_KELVIN_1 = "CUSTOM_WB_KELVIN_1";
    public static final String CAMERA_PROPERTY_DESTINATION_FILE = "DESTINATION_FILE";
    public static final String CAMERA_PROPERTY_EFFECT_LEVEL_I_FINISH = "EFFECT_LEVEL_I_FINISH";
    public static final String CAMERA_PROPERTY_EXPOSE_MOVIE_SELECT = "EXPOSE_MOVIE_SELECT";
    /**
     * EXPREV is listed in the inactive-names sets for iAuto, Genius, "<TAKEMODE/M>" and
     * "<EXPOSE_MOVIE_SELECT/M>". It is not listed for the P, A or S keys of either name.
     */
    public static final String CAMERA_PROPERTY_EXPREV = "EXPREV";
    public static final String CAMERA_PROPERTY_FACE_SCAN = "FACE_SCAN";
    public static final String CAMERA_PROPERTY_FOCUS_MOVIE = "FOCUS_MOVIE";
    public static final String CAMERA_PROPERTY_FOCUS_STILL = "FOCUS_STILL";
    public static final String CAMERA_PROPERTY_FULL_TIME_AF = "FULL_TIME_AF";
    public static final String CAMERA_PROPERTY_GPS = "GPS";
    public static final String CAMERA_PROPERTY_IMAGESIZE = "IMAGESIZE";
    public static final String CAMERA_PROPERTY_ISO = "ISO";
    public static final String CAMERA_PROPERTY_LENS_PRIORITY_ANTI_SHAKE = "LENS_PRIORITY_ANTI_SHAKE";
    public static final String CAMERA_PROPERTY_LENS_RESET = "LENS_RESET";
    public static final String CAMERA_PROPERTY_MONOTONECOLOR_DRAMATIC_TONE = "MONOTONECOLOR_DRAMATIC_TONE";
    public static final String CAMERA_PROPERTY_MONOTONECOLOR_MONOCHROME = "MONOTONECOLOR_MONOCHROME";
    public static final String CAMERA_PROPERTY_MONOTONECOLOR_ROUGH_MONOCHROME = "MONOTONECOLOR_ROUGH_MONOCHROME";
    public static final String CAMERA_PROPERTY_MONOTONEFILTER_DRAMATIC_TONE = "MONOTONEFILTER_DRAMATIC_TONE";
    public static final String CAMERA_PROPERTY_MONOTONEFILTER_MONOCHROME = "MONOTONEFILTER_MONOCHROME";
    public static final String CAMERA_PROPERTY_MONOTONEFILTER_ROUGH_MONOCHROME = "MONOTONEFILTER_ROUGH_MONOCHROME";
    /**
     * OLY_VIEW_ANGLE is in both the Wi-Fi name set and the read-only set. Lookups in the two sets
     * return true for it, unlike SSID, which only the read-only set holds.
     */
    public static final String CAMERA_PROPERTY_OLY_VIEW_ANGLE = "OLY_VIEW_ANGLE";
    public static final String CAMERA_PROPERTY_QUALITY_MOVIE = "QUALITY_MOVIE";
    public static final String CAMERA_PROPERTY_QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME = "QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME";
    public static final String CAMERA_PROPERTY_RAW = "RAW";
    public static final String CAMERA_PROPERTY_RECENTLY_ART_FILTER = "RECENTLY_ART_FILTER";
    public static final String CAMERA_PROPERTY_RECVIEW = "RECVIEW";
    public static final String CAMERA_PROPERTY_SATURATION_LEVEL_FLAT = "SATURATION_LEVEL_FLAT";
    public static final String CAMERA_PROPERTY_SATURATION_LEVEL_I_FINISH = "SATURATION_LEVEL_I_FINISH";
    public static final String CAMERA_PROPERTY_SATURATION_LEVEL_NATURAL = "SATURATION_LEVEL_NATURAL";
    public static final String CAMERA_PROPERTY_SATURATION_LEVEL_SOFT = "SATURATION_LEVEL_SOFT";
    public static final String CAMERA_PROPERTY_SATURATION_LEVEL_VIVID = "SATURATION_LEVEL_VIVID";
    public static final String CAMERA_PROPERTY_SHARP_FLAT = "SHARP_FLAT";
    public static final String CAMERA_PROPERTY_SHARP_I_FINISH = "SHARP_I_FINISH";
    public static final String CAMERA_PROPERTY_SHARP_MONOCHROME = "SHARP_MONOCHROME";
    public static final String CAMERA_PROPERTY_SHARP_NATURAL = "SHARP_NATURAL";
    public static final String CAMERA_PROPERTY_SHARP_SOFT = "SHARP_SOFT";
    public static final String CAMERA_PROPERTY_SHARP_VIVID = "SHARP_VIVID";
    public static final String CAMERA_PROPERTY_SHUTTER = "SHUTTER";
    public static final String CAMERA_PROPERTY_SLEEP = "SLEEP";
    public static final String CAMERA_PROPERTY_SOUND_VOLUME_LEVEL = "SOUND_VOLUME_LEVEL";
    /**
     * SSID has a name title and is in the read-only set, but the Wi-Fi name set does not list it.
     * A caller that filters by the Wi-Fi set first will not reach SSID.
     */
    public static final String CAMERA_PROPERTY_SSID = "SSID";
    /**
     * The values of TAKEMODE, written as "<TAKEMODE/VALUE>", are the keys for most of the
     * inactive-names map. The value "movie" has a display title but no key in that map.
     */
    public static final String CAMERA_PROPERTY_TAKEMODE = "TAKEMODE";
    public static final String CAMERA_PROPERTY_TAKE_DRIVE = "TAKE_DRIVE";
    public static final String CAMERA_PROPERTY_TONE_CONTROL_HIGH = "TONE_CONTROL_HIGH";
    public static final String CAMERA_PROPERTY_TONE_CONTROL_LOW = "TONE_CONTROL_LOW";
    public static final String CAMERA_PROPERTY_TONE_CONTROL_MIDDLE = "TONE_CONTROL_MIDDLE";
    public static final String CAMERA_PROPERTY_TONE_FLAT = "TONE_FLAT";
    public static final String CAMERA_PROPERTY_TONE_I_FINISH = "TONE_I_FINISH";
    public static final String CAMERA_PROPERTY_TONE_MONOCHROME = "TONE_MONOCHROME";
    public static final String CAMERA_PROPERTY_TONE_NATURAL = "TONE_NATURAL";
    public static final String CAMERA_PROPERTY_TONE_SOFT = "TONE_SOFT";
    public static final String CAMERA_PROPERTY_TONE_VIVID = "TONE_VIVID";
    public static final String CAMERA_PROPERTY_TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT = "TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT";
    public static final String CAMERA_PROPERTY_TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT = "TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT";
    public static final String CAMERA_PROPERTY_TOUCH_EFFECTIVE_AREA_LOWER_RIGHT = "TOUCH_EFFECTIVE_AREA_LOWER_RIGHT";
    public static final String CAMERA_PROPERTY_TOUCH_EFFECTIVE_AREA_UPPER_LEFT = "TOUCH_EFFECTIVE_AREA_UPPER_LEFT";
    /**
     * WB_REV_ and WB_REV_G_ names share seven suffixes: 3000K, 4000K, 5300K, 6000K, 7500K, AUTO
     * and AUTO_UNDER_WATER. The plain group is titled "WB Compensation (A-B)" and the G group "WB
     * Compensation (G-M)". The Wi-Fi name set holds none of the fourteen, but the iAuto, ART and
     * Genius inactive sets list all of them.
     */
    public static final String CAMERA_PROPERTY_WB = "WB";
    public static final String CAMERA_PROPERTY_WB_REV_3000K = "WB_REV_3000K";
    public static final String CAMERA_PROPERTY_WB_REV_4000K = "WB_REV_4000K";
    public static final String CAMERA_PROPERTY_WB_REV_5300K = "WB_REV_5300K";
    public static final String CAMERA_PROPERTY_WB_REV_6000K = "WB_REV_6000K";
    public static final String CAMERA_PROPERTY_WB_REV_7500K = "WB_REV_7500K";
    public static final String CAMERA_PROPERTY_WB_REV_AUTO = "WB_REV_AUTO";
    public static final String CAMERA_PROPERTY_WB_REV_AUTO_UNDER_WATER = "WB_REV_AUTO_UNDER_WATER";
    public static final String CAMERA_PROPERTY_WB_REV_G_3000K = "WB_REV_G_3000K";
    public static final String CAMERA_PROPERTY_WB_REV_G_4000K = "WB_REV_G_4000K";
    public static final String CAMERA_PROPERTY_WB_REV_G_5300K = "WB_REV_G_5300K";
    public static final String CAMERA_PROPERTY_WB_REV_G_6000K = "WB_REV_G_6000K";
    public static final String CAMERA_PROPERTY_WB_REV_G_7500K = "WB_REV_G_7500K";
    public static final String CAMERA_PROPERTY_WB_REV_G_AUTO = "WB_REV_G_AUTO";
    public static final String CAMERA_PROPERTY_WB_REV_G_AUTO_UNDER_WATER = "WB_REV_G_AUTO_UNDER_WATER";
    /**
     * WIFI_CH has a name title but is in neither the Wi-Fi name set nor the read-only set.
     * WIFI_PSWD, below, is read-only.
     */
    public static final String CAMERA_PROPERTY_WIFI_CH = "WIFI_CH";
    public static final String CAMERA_PROPERTY_WIFI_PSWD = "WIFI_PSWD";

    /**
     * Property names listed for Wi-Fi use. contains tests use exact, case-sensitive String
     * equality, so "ae" would not match "AE". The field is typed as the concrete HashSet, and its
     * getter exposes that same type.
     */
    private static HashSet<String> mCameraPropertyNamesWifi;
    /**
     * Names marked read-only. It is a separate list and need not be a subset of the Wi-Fi name
     * set.
     */
    private static HashSet<String> mReadonlyCameraPropertyNamesWifi;
    /**
     * Holds whole value keys in "<NAME/VALUE>" form, not bare names. Callers must build the full
     * key before calling contains.
     */
    private static HashSet<String> mInactiveCameraPropertyValues;
    /**
     * Maps a value key such as "<TAKEMODE/P>" to the set of property names listed for that value.
     * The inner sets are mutable HashSets shared by every caller.
     */
    private static Map<String, Set<String>> mInactiveCameraPropertyNamesMap;
    private static Map<String, String> mBlePropertyIdVsCameraPropertyMap;
    private static Map<String, String> mBleValueIdVsCameraPropertyValueMap;
    /**
     * Maps a bare property name to its display title. Several names map to the same title.
     */
    private static Map<String, String> mCameraPropertyTitlesMap;
    /**
     * Maps a "<NAME/VALUE>" key to the display text for that value. A value with no entry returns
     * null.
     */
    private static Map<String, String> mCameraPropertyValueTitlesMap;

    static {
        // Runs once, when the class is first initialized, for example on the first getter call;
        // until then the collection fields hold null. The JVM serializes class initialization, so
        // every thread that reads the fields afterwards sees the fully built collections. Reading
        // one of the String constants above does not by itself start this block, because those
        // reads are inlined at compile time.
        staticInitializeCameraProperty();
    }

    /*
     * カメラ通信でやりとりするプロパティの一覧や表示名などを設定するメソッド
     */
    private static void staticInitializeCameraProperty() {
        // Each collection here uses double-brace initialization. The outer braces declare an
        // anonymous subclass of HashSet or HashMap, and the inner braces are its instance
        // initializer, which calls add or put on the new object. Because this method is static,
        // these anonymous objects hold no reference to an enclosing instance. Each one is still
        // its own class, so getClass() returns that anonymous class rather than HashSet or
        // HashMap.
        mCameraPropertyNamesWifi = new HashSet<String>() {
            {
                // Entries are the constant values written out as literals. add returns false for a
                // text already present and leaves the set unchanged, so a repeated entry has no
                // effect and raises no error. Names such as CONTRAST_NATURAL or WB_REV_AUTO have
                // titles but are not listed here, so membership in this set says nothing about
                // whether a title exists.
                add("AE");
                add("AE_LOCK_STATE");
                add("AF_LOCK_STATE");
                add("APERTURE");
                add("ASPECT_RATIO");
                add("BATTERY_LEVEL");
                add("BRACKET_PICT_CROSS_PROCESS");
                add("BRACKET_PICT_DAYDREAM");
                add("BRACKET_PICT_DRAMATIC_TONE");
                add("BRACKET_PICT_FANTASIC_FOCUS");
                add("BRACKET_PICT_GENTLE_SEPIA");
                add("BRACKET_PICT_LIGHT_TONE");
                add("BRACKET_PICT_LIGNE_CLAIR");
                add("BRACKET_PICT_MINIATURE");
                add("BRACKET_PICT_PARTCOLOR");
                add("BRACKET_PICT_PASTEL");
                add("BRACKET_PICT_POPART");
                add("BRACKET_PICT_ROUGH_MONOCHROME");
                add("BRACKET_PICT_TOY_PHOTO");
                add("BRACKET_PICT_VINTAGE");
                add("COLORTONE");
                add("COLOR_CREATOR_COLOR");
                add("COLOR_CREATOR_VIVID");
                add("COLOR_PHASE");
                add("COMPRESSIBILITY_RATIO");
                add("CONTINUOUS_SHOOTING_VELOCITY");
                add("CUSTOM_WB_KELVIN_1");
                add("DESTINATION_FILE");
                add("EXPOSE_MOVIE_SELECT");
                add("EXPREV");
                add("FACE_SCAN");
                add("FOCUS_MOVIE");
                add("FOCUS_STILL");
                add("FULL_TIME_AF");
                add("GPS");
                add("IMAGESIZE");
                add("ISO");
                add("OLY_VIEW_ANGLE");
                add("QUALITY_MOVIE");
                add("RAW");
                add("RECENTLY_ART_FILTER");
                add("RECVIEW");
                add("SHUTTER");
                add("SOUND_VOLUME_LEVEL");
                add("TAKEMODE");
                add("TAKE_DRIVE");
                // The four touch-area names also appear in the read-only set. Their titles pair
                // them by purpose: the two TOUCH_AE_ names share "Touch Effective Area (AE)" and
                // the other two share "Touch Effective Area (AF)".
                add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
                add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
                add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
                add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
                add("WB");
            }
        };

        // SSID and WIFI_PSWD are listed here but are absent from the Wi-Fi name set.
        // AE_LOCK_STATE, AF_LOCK_STATE, BATTERY_LEVEL, OLY_VIEW_ANGLE and the four touch-area
        // names appear in both. A caller deciding whether a Wi-Fi property may be written needs
        // both lookups, not just this one.
        mReadonlyCameraPropertyNamesWifi = new HashSet<String>() {
            {
                add("AE_LOCK_STATE");
                add("AF_LOCK_STATE");
                add("BATTERY_LEVEL");
                add("OLY_VIEW_ANGLE");
                add("SSID");
                add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
                add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
                add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
                add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
                add("WIFI_PSWD");
            }
        };

        // A local set that exists only during this method; its single use is the membership test
        // just below. Its contents decide which of the two branches builds the inactive-value set.
        Set<String> apiLevel = new HashSet<String>() {
            {
                add("USER_V0");
            }
        };
        // When the local set lacks "ADMIN", the inactive-value set receives one key; otherwise it
        // is created empty. In both branches the field ends up non-null, so callers can call
        // contains on it without a null check.
        if (!apiLevel.contains("ADMIN")) {
            mInactiveCameraPropertyValues = new HashSet<String>() {
                {
                    // Uses the same "<NAME/VALUE>" key form as the value-title map, so a caller
                    // builds the key for a value and tests contains. For example, TAKEMODE with
                    // value Genius gives "<TAKEMODE/Genius>", which is found here. That key also
                    // has an entry in the inactive-names map, so the two tables answer different
                    // questions about the same value: whether the value itself is marked inactive,
                    // and which other names are listed for it.
                    add("<TAKEMODE/Genius>");
                }
            };

        } else {
            mInactiveCameraPropertyValues = new HashSet<String>();
        }

        // Only TAKEMODE values iAuto, P, A, S, M, ART and Genius, and EXPOSE_MOVIE_SELECT values
        // P, A, S and M, have keys here. get on any other key returns null; "<TAKEMODE/movie>" is
        // one example, since it has a display title but no entry here. Callers must treat null as
        // meaning no listed names. Keys are matched exactly, so "<TAKEMODE/iauto>" would also
        // miss.
        mInactiveCameraPropertyNamesMap = new HashMap<String, Set<String>>() {
            {
                // The iAuto set lists the exposure names AE, APERTURE, SHUTTER, ISO, EXPREV and
                // WB. It also lists every contrast, sharpness, saturation and gradation variant,
                // the three color-creator names, the monotone color and filter names, and all
                // art-effect, bracket and WB compensation names. It does not list
                // CONTINUOUS_SHOOTING_VELOCITY, TAKE_DRIVE or the TONE_CONTROL_ names, which is
                // what separates it from the Genius set.
                put("<TAKEMODE/iAuto>", new HashSet<String>() {
                    {
                        add("AE");
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("APERTURE");
                        add("ART_EFFECT_HYBRID_CROSS_PROCESS");
                        add("ART_EFFECT_HYBRID_DAYDREAM");
                        add("ART_EFFECT_HYBRID_DRAMATIC_TONE");
                        add("ART_EFFECT_HYBRID_FANTASIC_FOCUS");
                        add("ART_EFFECT_HYBRID_GENTLE_SEPIA");
                        add("ART_EFFECT_HYBRID_LIGHT_TONE");
                        add("ART_EFFECT_HYBRID_LIGNE_CLAIR");
                        add("ART_EFFECT_HYBRID_MINIATURE");
                        add("ART_EFFECT_HYBRID_PARTCOLOR");
                        add("ART_EFFECT_HYBRID_PASTEL");
                        add("ART_EFFECT_HYBRID_POPART");
                        add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
                        add("ART_EFFECT_HYBRID_TOY_PHOTO");
                        add("ART_EFFECT_HYBRID_VINTAGE");
                        add("ART_EFFECT_TYPE_CROSS_PROCESS");
                        add("ART_EFFECT_TYPE_DAYDREAM");
                        add("ART_EFFECT_TYPE_DRAMATIC_TONE");
                        add("ART_EFFECT_TYPE_LIGNE_CLAIR");
                        add("ART_EFFECT_TYPE_MINIATURE");
                        add("ART_EFFECT_TYPE_PARTCOLOR");
                        add("ART_EFFECT_TYPE_PASTEL");
                        add("ART_EFFECT_TYPE_POPART");
                        add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
                        add("ART_EFFECT_TYPE_TOY_PHOTO");
                        add("ART_EFFECT_TYPE_VINTAGE");
                        add("AUTO_WB_DENKYU_COLORED_LEAVING");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COLORTONE");
                        add("COLOR_CREATOR_COLOR");
                        add("COLOR_CREATOR_VIVID");
                        add("COLOR_PHASE");
                        add("CONTRAST_FLAT");
                        add("CONTRAST_I_FINISH");
                        add("CONTRAST_MONOCHROME");
                        add("CONTRAST_NATURAL");
                        add("CONTRAST_SOFT");
                        add("CONTRAST_VIVID");
                        add("CUSTOM_WB_KELVIN_1");
                        add("EFFECT_LEVEL_I_FINISH");
                        add("EXPOSE_MOVIE_SELECT");
                        add("EXPREV");
                        add("FACE_SCAN");
                        add("FOCUS_MOVIE");
                        add("ISO");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("MONOTONECOLOR_DRAMATIC_TONE");
                        add("MONOTONECOLOR_MONOCHROME");
                        add("MONOTONECOLOR_ROUGH_MONOCHROME");
                        add("MONOTONEFILTER_DRAMATIC_TONE");
                        add("MONOTONEFILTER_MONOCHROME");
                        add("MONOTONEFILTER_ROUGH_MONOCHROME");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                        add("SATURATION_LEVEL_FLAT");
                        add("SATURATION_LEVEL_I_FINISH");
                        add("SATURATION_LEVEL_NATURAL");
                        add("SATURATION_LEVEL_SOFT");
                        add("SATURATION_LEVEL_VIVID");
                        add("SHARP_FLAT");
                        add("SHARP_I_FINISH");
                        add("SHARP_MONOCHROME");
                        add("SHARP_NATURAL");
                        add("SHARP_SOFT");
                        add("SHARP_VIVID");
                        add("SHUTTER");
                        add("TONE_FLAT");
                        add("TONE_I_FINISH");
                        add("TONE_MONOCHROME");
                        add("TONE_NATURAL");
                        add("TONE_SOFT");
                        add("TONE_VIVID");
                        add("WB");
                        add("WB_REV_3000K");
                        add("WB_REV_4000K");
                        add("WB_REV_5300K");
                        add("WB_REV_6000K");
                        add("WB_REV_7500K");
                        add("WB_REV_AUTO");
                        add("WB_REV_AUTO_UNDER_WATER");
                        add("WB_REV_G_3000K");
                        add("WB_REV_G_4000K");
                        add("WB_REV_G_5300K");
                        add("WB_REV_G_6000K");
                        add("WB_REV_G_7500K");
                        add("WB_REV_G_AUTO");
                        add("WB_REV_G_AUTO_UNDER_WATER");
                    }
                });
                // The P, A, S and M sets share the anti-shake, bracket, movie, lens-priority and
                // art-filter names and differ only in exposure entries. P lists both APERTURE and
                // SHUTTER. A lists SHUTTER but not APERTURE. S lists APERTURE but not SHUTTER. M
                // lists neither and adds EXPREV. Comparing those entries is the quickest way to
                // check an edit to the four sets.
                put("<TAKEMODE/P>", new HashSet<String>() {
                    {
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("APERTURE");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("EXPOSE_MOVIE_SELECT");
                        add("FOCUS_MOVIE");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                        add("SHUTTER");
                    }
                });
                // Compared with the P set, APERTURE is absent.
                // get("<TAKEMODE/A>").contains("APERTURE") therefore returns false, while the same
                // test for SHUTTER returns true.
                put("<TAKEMODE/A>", new HashSet<String>() {
                    {
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("EXPOSE_MOVIE_SELECT");
                        add("FOCUS_MOVIE");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                        add("SHUTTER");
                    }
                });
                // The mirror of the A set. APERTURE is present and SHUTTER is absent, so
                // get("<TAKEMODE/S>").contains("SHUTTER") returns false.
                put("<TAKEMODE/S>", new HashSet<String>() {
                    {
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("APERTURE");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("EXPOSE_MOVIE_SELECT");
                        add("FOCUS_MOVIE");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                    }
                });
                // M leaves out both APERTURE and SHUTTER and is the only one of the four TAKEMODE
                // P/A/S/M sets that lists EXPREV. get("<TAKEMODE/M>").contains("EXPREV") is true,
                // while the same test on the P, A or S set is false.
                put("<TAKEMODE/M>", new HashSet<String>() {
                    {
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("EXPOSE_MOVIE_SELECT");
                        add("EXPREV");
                        add("FOCUS_MOVIE");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                    }
                });
                // The ART set lists no BRACKET_PICT_ names, no RECENTLY_ART_FILTER and no
                // ART_EFFECT_ names. It does list COLORTONE and all fourteen WB compensation
                // names. So contains("BRACKET_PICT_POPART") is false here but true under
                // "<TAKEMODE/P>".
                put("<TAKEMODE/ART>", new HashSet<String>() {
                    {
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("APERTURE");
                        add("COLORTONE");
                        add("EXPOSE_MOVIE_SELECT");
                        add("FOCUS_MOVIE");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("SHUTTER");
                        add("WB_REV_3000K");
                        add("WB_REV_4000K");
                        add("WB_REV_5300K");
                        add("WB_REV_6000K");
                        add("WB_REV_7500K");
                        add("WB_REV_AUTO");
                        add("WB_REV_AUTO_UNDER_WATER");
                        add("WB_REV_G_3000K");
                        add("WB_REV_G_4000K");
                        add("WB_REV_G_5300K");
                        add("WB_REV_G_6000K");
                        add("WB_REV_G_7500K");
                        add("WB_REV_G_AUTO");
                        add("WB_REV_G_AUTO_UNDER_WATER");
                    }
                });
                // The Genius set repeats every entry of the iAuto set and adds five more:
                // CONTINUOUS_SHOOTING_VELOCITY, TAKE_DRIVE and the three TONE_CONTROL_ names. An
                // edit to one of the two sets usually needs checking against the other.
                put("<TAKEMODE/Genius>", new HashSet<String>() {
                    {
                        add("AE");
                        add("ANTI_SHAKE_FOCAL_LENGTH");
                        add("ANTI_SHAKE_MOVIE");
                        add("APERTURE");
                        add("ART_EFFECT_HYBRID_CROSS_PROCESS");
                        add("ART_EFFECT_HYBRID_DAYDREAM");
                        add("ART_EFFECT_HYBRID_DRAMATIC_TONE");
                        add("ART_EFFECT_HYBRID_FANTASIC_FOCUS");
                        add("ART_EFFECT_HYBRID_GENTLE_SEPIA");
                        add("ART_EFFECT_HYBRID_LIGHT_TONE");
                        add("ART_EFFECT_HYBRID_LIGNE_CLAIR");
                        add("ART_EFFECT_HYBRID_MINIATURE");
                        add("ART_EFFECT_HYBRID_PARTCOLOR");
                        add("ART_EFFECT_HYBRID_PASTEL");
                        add("ART_EFFECT_HYBRID_POPART");
                        add("ART_EFFECT_HYBRID_ROUGH_MONOCHROME");
                        add("ART_EFFECT_HYBRID_TOY_PHOTO");
                        add("ART_EFFECT_HYBRID_VINTAGE");
                        add("ART_EFFECT_TYPE_CROSS_PROCESS");
                        add("ART_EFFECT_TYPE_DAYDREAM");
                        add("ART_EFFECT_TYPE_DRAMATIC_TONE");
                        add("ART_EFFECT_TYPE_LIGNE_CLAIR");
                        add("ART_EFFECT_TYPE_MINIATURE");
                        add("ART_EFFECT_TYPE_PARTCOLOR");
                        add("ART_EFFECT_TYPE_PASTEL");
                        add("ART_EFFECT_TYPE_POPART");
                        add("ART_EFFECT_TYPE_ROUGH_MONOCHROME");
                        add("ART_EFFECT_TYPE_TOY_PHOTO");
                        add("ART_EFFECT_TYPE_VINTAGE");
                        add("AUTO_WB_DENKYU_COLORED_LEAVING");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COLORTONE");
                        add("COLOR_CREATOR_COLOR");
                        add("COLOR_CREATOR_VIVID");
                        add("COLOR_PHASE");
                        add("CONTINUOUS_SHOOTING_VELOCITY");
                        add("CONTRAST_FLAT");
                        add("CONTRAST_I_FINISH");
                        add("CONTRAST_MONOCHROME");
                        add("CONTRAST_NATURAL");
                        add("CONTRAST_SOFT");
                        add("CONTRAST_VIVID");
                        add("CUSTOM_WB_KELVIN_1");
                        add("EFFECT_LEVEL_I_FINISH");
                        add("EXPOSE_MOVIE_SELECT");
                        add("EXPREV");
                        add("FACE_SCAN");
                        add("FOCUS_MOVIE");
                        add("ISO");
                        add("LENS_PRIORITY_ANTI_SHAKE");
                        add("MONOTONECOLOR_DRAMATIC_TONE");
                        add("MONOTONECOLOR_MONOCHROME");
                        add("MONOTONECOLOR_ROUGH_MONOCHROME");
                        add("MONOTONEFILTER_DRAMATIC_TONE");
                        add("MONOTONEFILTER_MONOCHROME");
                        add("MONOTONEFILTER_ROUGH_MONOCHROME");
                        add("QUALITY_MOVIE");
                        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
                        add("RECENTLY_ART_FILTER");
                        add("SATURATION_LEVEL_FLAT");
                        add("SATURATION_LEVEL_I_FINISH");
                        add("SATURATION_LEVEL_NATURAL");
                        add("SATURATION_LEVEL_SOFT");
                        add("SATURATION_LEVEL_VIVID");
                        add("SHARP_FLAT");
                        add("SHARP_I_FINISH");
                        add("SHARP_MONOCHROME");
                        add("SHARP_NATURAL");
                        add("SHARP_SOFT");
                        add("SHARP_VIVID");
                        add("SHUTTER");
                        add("TAKE_DRIVE");
                        add("TONE_CONTROL_HIGH");
                        add("TONE_CONTROL_LOW");
                        add("TONE_CONTROL_MIDDLE");
                        add("TONE_FLAT");
                        add("TONE_I_FINISH");
                        add("TONE_MONOCHROME");
                        add("TONE_NATURAL");
                        add("TONE_SOFT");
                        add("TONE_VIVID");
                        add("WB");
                        add("WB_REV_3000K");
                        add("WB_REV_4000K");
                        add("WB_REV_5300K");
                        add("WB_REV_6000K");
                        add("WB_REV_7500K");
                        add("WB_REV_AUTO");
                        add("WB_REV_AUTO_UNDER_WATER");
                        add("WB_REV_G_3000K");
                        add("WB_REV_G_4000K");
                        add("WB_REV_G_5300K");
                        add("WB_REV_G_6000K");
                        add("WB_REV_G_7500K");
                        add("WB_REV_G_AUTO");
                        add("WB_REV_G_AUTO_UNDER_WATER");
                    }
                });
                // The EXPOSE_MOVIE_SELECT sets list still-image names that none of the TAKEMODE
                // P/A/S/M sets list, such as ASPECT_RATIO, IMAGESIZE, RAW, COMPRESSIBILITY_RATIO,
                // FOCUS_STILL, RECVIEW and DESTINATION_FILE. They also list AE, which those four
                // TAKEMODE sets leave out. This P set holds both APERTURE and SHUTTER, matching
                // the pattern of the TAKEMODE keys.
                put("<EXPOSE_MOVIE_SELECT/P>", new HashSet<String>() {
                    {
                        add("AE");
                        add("APERTURE");
                        add("ASPECT_RATIO");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COMPRESSIBILITY_RATIO");
                        add("CONTINUOUS_SHOOTING_VELOCITY");
                        add("DESTINATION_FILE");
                        add("FOCUS_STILL");
                        add("IMAGESIZE");
                        add("ISO");
                        add("RAW");
                        add("RECENTLY_ART_FILTER");
                        add("RECVIEW");
                        add("SHUTTER");
                        add("TAKE_DRIVE");
                        add("TONE_CONTROL_HIGH");
                        add("TONE_CONTROL_LOW");
                        add("TONE_CONTROL_MIDDLE");
                    }
                });
                // Like "<TAKEMODE/A>", this set leaves out APERTURE but keeps SHUTTER. Otherwise
                // it matches the EXPOSE_MOVIE_SELECT P set entry for entry.
                put("<EXPOSE_MOVIE_SELECT/A>", new HashSet<String>() {
                    {
                        add("AE");
                        add("ASPECT_RATIO");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COMPRESSIBILITY_RATIO");
                        add("CONTINUOUS_SHOOTING_VELOCITY");
                        add("DESTINATION_FILE");
                        add("FOCUS_STILL");
                        add("IMAGESIZE");
                        add("ISO");
                        add("RAW");
                        add("RECENTLY_ART_FILTER");
                        add("RECVIEW");
                        add("SHUTTER");
                        add("TAKE_DRIVE");
                        add("TONE_CONTROL_HIGH");
                        add("TONE_CONTROL_LOW");
                        add("TONE_CONTROL_MIDDLE");
                    }
                });
                // Keeps APERTURE and leaves out SHUTTER, the mirror of the A set above. All other
                // entries match the P set.
                put("<EXPOSE_MOVIE_SELECT/S>", new HashSet<String>() {
                    {
                        add("AE");
                        add("APERTURE");
                        add("ASPECT_RATIO");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COMPRESSIBILITY_RATIO");
                        add("CONTINUOUS_SHOOTING_VELOCITY");
                        add("DESTINATION_FILE");
                        add("FOCUS_STILL");
                        add("IMAGESIZE");
                        add("ISO");
                        add("RAW");
                        add("RECENTLY_ART_FILTER");
                        add("RECVIEW");
                        add("TAKE_DRIVE");
                        add("TONE_CONTROL_HIGH");
                        add("TONE_CONTROL_LOW");
                        add("TONE_CONTROL_MIDDLE");
                    }
                });
                // Leaves out APERTURE and SHUTTER, adds EXPREV, and is the only
                // EXPOSE_MOVIE_SELECT set without ISO.
                // get("<EXPOSE_MOVIE_SELECT/M>").contains("ISO") is false, while the same test on
                // the P, A and S sets is true.
                put("<EXPOSE_MOVIE_SELECT/M>", new HashSet<String>() {
                    {
                        add("AE");
                        add("ASPECT_RATIO");
                        add("BRACKET_PICT_CROSS_PROCESS");
                        add("BRACKET_PICT_DAYDREAM");
                        add("BRACKET_PICT_DRAMATIC_TONE");
                        add("BRACKET_PICT_FANTASIC_FOCUS");
                        add("BRACKET_PICT_GENTLE_SEPIA");
                        add("BRACKET_PICT_LIGHT_TONE");
                        add("BRACKET_PICT_LIGNE_CLAIR");
                        add("BRACKET_PICT_MINIATURE");
                        add("BRACKET_PICT_PARTCOLOR");
                        add("BRACKET_PICT_PASTEL");
                        add("BRACKET_PICT_POPART");
                        add("BRACKET_PICT_ROUGH_MONOCHROME");
                        add("BRACKET_PICT_TOY_PHOTO");
                        add("BRACKET_PICT_VINTAGE");
                        add("COMPRESSIBILITY_RATIO");
                        add("CONTINUOUS_SHOOTING_VELOCITY");
                        add("DESTINATION_FILE");
                        add("EXPREV");
                        add("FOCUS_STILL");
                        add("IMAGESIZE");
                        add("RAW");
                        add("RECENTLY_ART_FILTER");
                        add("RECVIEW");
                        add("TAKE_DRIVE");
                        add("TONE_CONTROL_HIGH");
                        add("TONE_CONTROL_LOW");
                        add("TONE_CONTROL_MIDDLE");
                    }
                });
            }
        };

        // Titles are not unique. EXPOSE_MOVIE_SELECT and TAKE_DRIVE both show "Drive Mode", and
        // FOCUS_MOVIE and FOCUS_STILL both show "Focus Mode". The map cannot be inverted to
        // recover a name from its title, and a UI that lists several of these together shows
        // identical labels.
        mCameraPropertyTitlesMap = new HashMap<String, String>() {
            {
                put("AE", "Metering");
                put("AE_LOCK_STATE", "AE Lock");
                put("AF_LOCK_STATE", "AF Lock");
                put("ANTI_SHAKE_FOCAL_LENGTH", "Focal Length");
                put("ANTI_SHAKE_MOVIE", "Movie");
                put("APERTURE", "Aperture");
                // All fourteen hybrid names share "Add Effects" and all eleven type names share
                // "Filter Type". A screen showing more than one needs the filter, taken from the
                // name's suffix, to tell them apart.
                put("ART_EFFECT_HYBRID_CROSS_PROCESS", "Add Effects");
                put("ART_EFFECT_HYBRID_DAYDREAM", "Add Effects");
                put("ART_EFFECT_HYBRID_DRAMATIC_TONE", "Add Effects");
                put("ART_EFFECT_HYBRID_FANTASIC_FOCUS", "Add Effects");
                put("ART_EFFECT_HYBRID_GENTLE_SEPIA", "Add Effects");
                put("ART_EFFECT_HYBRID_LIGHT_TONE", "Add Effects");
                put("ART_EFFECT_HYBRID_LIGNE_CLAIR", "Add Effects");
                put("ART_EFFECT_HYBRID_MINIATURE", "Add Effects");
                put("ART_EFFECT_HYBRID_PARTCOLOR", "Add Effects");
                put("ART_EFFECT_HYBRID_PASTEL", "Add Effects");
                put("ART_EFFECT_HYBRID_POPART", "Add Effects");
                put("ART_EFFECT_HYBRID_ROUGH_MONOCHROME", "Add Effects");
                put("ART_EFFECT_HYBRID_TOY_PHOTO", "Add Effects");
                put("ART_EFFECT_HYBRID_VINTAGE", "Add Effects");
                put("ART_EFFECT_TYPE_CROSS_PROCESS", "Filter Type");
                put("ART_EFFECT_TYPE_DAYDREAM", "Filter Type");
                put("ART_EFFECT_TYPE_DRAMATIC_TONE", "Filter Type");
                put("ART_EFFECT_TYPE_LIGNE_CLAIR", "Filter Type");
                put("ART_EFFECT_TYPE_MINIATURE", "Filter Type");
                put("ART_EFFECT_TYPE_PARTCOLOR", "Filter Type");
                put("ART_EFFECT_TYPE_PASTEL", "Filter Type");
                put("ART_EFFECT_TYPE_POPART", "Filter Type");
                put("ART_EFFECT_TYPE_ROUGH_MONOCHROME", "Filter Type");
                put("ART_EFFECT_TYPE_TOY_PHOTO", "Filter Type");
                put("ART_EFFECT_TYPE_VINTAGE", "Filter Type");
                put("ASPECT_RATIO", "Image Aspect");
                put("AUTO_WB_DENKYU_COLORED_LEAVING", "Keep Warm Color");
                put("BATTERY_LEVEL", "Battery Level");
                // Bracket titles are the filter display names. They match the COLORTONE and
                // RECENTLY_ART_FILTER value titles for the same suffix, for example DAYDREAM shown
                // as "Pale&Light Color" in all three places. Changing one text without the others
                // makes the same filter appear under two labels.
                put("BRACKET_PICT_CROSS_PROCESS", "Cross Process");
                put("BRACKET_PICT_DAYDREAM", "Pale&Light Color");
                put("BRACKET_PICT_DRAMATIC_TONE", "Dramatic Tone");
                put("BRACKET_PICT_FANTASIC_FOCUS", "Soft Focus");
                put("BRACKET_PICT_GENTLE_SEPIA", "Gentle Sepia");
                put("BRACKET_PICT_LIGHT_TONE", "Light Tone");
                put("BRACKET_PICT_LIGNE_CLAIR", "Key Line");
                put("BRACKET_PICT_MINIATURE", "Diorama");
                put("BRACKET_PICT_PARTCOLOR", "Partcolor");
                put("BRACKET_PICT_PASTEL", "Watercolor");
                put("BRACKET_PICT_POPART", "Pop Art");
                put("BRACKET_PICT_ROUGH_MONOCHROME", "Grainy File");
                put("BRACKET_PICT_TOY_PHOTO", "Pin Hole");
                put("BRACKET_PICT_VINTAGE", "Vintage");
                put("COLORTONE", "Picture Mode");
                put("COLOR_CREATOR_COLOR", "Color");
                put("COLOR_CREATOR_VIVID", "Vivid");
                put("COLOR_PHASE", "Hue");
                put("COMPRESSIBILITY_RATIO", "Image Quality");
                put("CONTINUOUS_SHOOTING_VELOCITY", "Sequential Shooting Speed");
                put("CONTRAST_FLAT", "Contrast");
                put("CONTRAST_I_FINISH", "Contrast");
                put("CONTRAST_MONOCHROME", "Contrast");
                put("CONTRAST_NATURAL", "Contrast");
                put("CONTRAST_SOFT", "Contrast");
                put("CONTRAST_VIVID", "Contrast");
                put("CUSTOM_WB_KELVIN_1", "Custom WB");
                put("DESTINATION_FILE", "Capture Data Store");
                put("EFFECT_LEVEL_I_FINISH", "Effect");
                // Shares its title with TAKE_DRIVE below, even though the two names key different
                // value sets: P/A/S/M here and DRIVE_NORMAL/DRIVE_CONTINUE there.
                put("EXPOSE_MOVIE_SELECT", "Drive Mode");
                put("EXPREV", "Exposure Compensation");
                put("FACE_SCAN", "Face Priority");
                put("FOCUS_MOVIE", "Focus Mode");
                put("FOCUS_STILL", "Focus Mode");
                put("FULL_TIME_AF", "Full-time AF");
                put("GPS", "GPS Tag");
                put("IMAGESIZE", "Pixel Count");
                put("ISO", "ISO Sensitivity");
                put("LENS_PRIORITY_ANTI_SHAKE", "Lens I.S. Priority");
                put("LENS_RESET", "Reset Lens");
                // The three MONOTONECOLOR_ names share "Pict. Tone" and the three MONOTONEFILTER_
                // names share "B&W Filter". Each group takes the same value suffixes in the
                // value-title table. The color group uses NORMAL and LIKE_ values; the filter
                // group uses NORMAL plus YELLOW, ORANGE, RED and GREEN.
                put("MONOTONECOLOR_DRAMATIC_TONE", "Pict. Tone");
                put("MONOTONECOLOR_MONOCHROME", "Pict. Tone");
                put("MONOTONECOLOR_ROUGH_MONOCHROME", "Pict. Tone");
                put("MONOTONEFILTER_DRAMATIC_TONE", "B&W Filter");
                put("MONOTONEFILTER_MONOCHROME", "B&W Filter");
                put("MONOTONEFILTER_ROUGH_MONOCHROME", "B&W Filter");
                put("OLY_VIEW_ANGLE", "View Angle");
                put("QUALITY_MOVIE", "Video Quality");
                put("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME", "Movie Length");
                put("RAW", "File Save Mode");
                put("RECENTLY_ART_FILTER", "Art Filters");
                put("RECVIEW", "Rec View");
                put("SATURATION_LEVEL_FLAT", "Saturation");
                put("SATURATION_LEVEL_I_FINISH", "Saturation");
                put("SATURATION_LEVEL_NATURAL", "Saturation");
                put("SATURATION_LEVEL_SOFT", "Saturation");
                put("SATURATION_LEVEL_VIVID", "Saturation");
                put("SHARP_FLAT", "Sharpness");
                put("SHARP_I_FINISH", "Sharpness");
                put("SHARP_MONOCHROME", "Sharpness");
                put("SHARP_NATURAL", "Sharpness");
                put("SHARP_SOFT", "Sharpness");
                put("SHARP_VIVID", "Sharpness");
                put("SHUTTER", "Shutter Speed");
                put("SLEEP", "Sleep");
                put("SOUND_VOLUME_LEVEL", "Sound Volume");
                // SSID and WIFI_PSWD have titles here even though the Wi-Fi name set lists
                // neither. Title lookup works for any name with an entry, regardless of set
                // membership.
                put("SSID", "Wi-Fi SSID");
                put("TAKEMODE", "Shooting Mode");
                put("TAKE_DRIVE", "Drive Mode");
                // The three TONE_CONTROL_ names share "Tone Control". They have no value titles in
                // the value-title table, so their values have no display text from this class.
                put("TONE_CONTROL_HIGH", "Tone Control");
                put("TONE_CONTROL_LOW", "Tone Control");
                put("TONE_CONTROL_MIDDLE", "Tone Control");
                put("TONE_FLAT", "Gradation");
                put("TONE_I_FINISH", "Gradation");
                put("TONE_MONOCHROME", "Gradation");
                put("TONE_NATURAL", "Gradation");
                put("TONE_SOFT", "Gradation");
                put("TONE_VIVID", "Gradation");
                put("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT", "Touch Effective Area (AE)");
                put("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT", "Touch Effective Area (AE)");
                put("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT", "Touch Effective Area (AF)");
                put("TOUCH_EFFECTIVE_AREA_UPPER_LEFT", "Touch Effective Area (AF)");
                put("WB", "White Balance");
                // The A-B title covers the seven WB_REV_ names and the G-M title covers the seven
                // WB_REV_G_ names. A maintainer adding a new suffix must add it to both groups to
                // keep them paired.
                put("WB_REV_3000K", "WB Compensation (A-B)");
                put("WB_REV_4000K", "WB Compensation (A-B)");
                put("WB_REV_5300K", "WB Compensation (A-B)");
                put("WB_REV_6000K", "WB Compensation (A-B)");
                put("WB_REV_7500K", "WB Compensation (A-B)");
                put("WB_REV_AUTO", "WB Compensation (A-B)");
                put("WB_REV_AUTO_UNDER_WATER", "WB Compensation (A-B)");
                put("WB_REV_G_3000K", "WB Compensation (G-M)");
                put("WB_REV_G_4000K", "WB Compensation (G-M)");
                put("WB_REV_G_5300K", "WB Compensation (G-M)");
                put("WB_REV_G_6000K", "WB Compensation (G-M)");
                put("WB_REV_G_7500K", "WB Compensation (G-M)");
                put("WB_REV_G_AUTO", "WB Compensation (G-M)");
                put("WB_REV_G_AUTO_UNDER_WATER", "WB Compensation (G-M)");
                put("WIFI_CH", "Wi-Fi Channel");
                put("WIFI_PSWD", "Wi-Fi Password");
            }
        };

        // Keys join a name and a raw value as "<" + name + "/" + value + ">". For example,
        // ASPECT_RATIO with value 04_03 gives "<ASPECT_RATIO/04_03>", which yields "4:3". get
        // returns null for any pair not listed, so callers need a fallback such as the raw value.
        // HashMap keeps no insertion order, so code listing a property's choices must sort or
        // order them itself.
        mCameraPropertyValueTitlesMap = new HashMap<String, String>() {
            {
                put("<AE/AE_CENTER>", "Ctr-Weighted");
                put("<AE/AE_ESP>", "ESP");
                put("<AE/AE_PINPOINT>", "Spot");
                // AE_LOCK_STATE and AF_LOCK_STATE use raw values LOCK and UNLOCK but display On
                // and Off. A UI cannot show the raw value as-is and match the other On/Off
                // properties.
                put("<AE_LOCK_STATE/LOCK>", "On");
                put("<AE_LOCK_STATE/UNLOCK>", "Off");
                put("<AF_LOCK_STATE/LOCK>", "On");
                put("<AF_LOCK_STATE/UNLOCK>", "Off");
                put("<ANTI_SHAKE_MOVIE/OFF>", "M-I.S. Off");
                put("<ANTI_SHAKE_MOVIE/ON>", "M-I.S. On");
                // Each hybrid filter lists its own subset of effect values, always starting with
                // OFF. CROSS_PROCESS has no FANTASIC_FOCUS entry, while DAYDREAM does. So
                // "<ART_EFFECT_HYBRID_CROSS_PROCESS/FANTASIC_FOCUS>" returns null, but the
                // DAYDREAM key with the same value returns "Soft Focus Effect".
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_CROSS_PROCESS/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_DAYDREAM/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_DAYDREAM/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_DRAMATIC_TONE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_FANTASIC_FOCUS/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_GENTLE_SEPIA/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_LIGHT_TONE/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_LIGHT_TONE/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_LIGHT_TONE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_LIGNE_CLAIR/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_MINIATURE/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_MINIATURE/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_PARTCOLOR/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_PASTEL/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_PASTEL/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_PASTEL/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_PASTEL/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_PASTEL/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_POPART/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_POPART/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_POPART/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_POPART/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_POPART/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_POPART/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_POPART/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_POPART/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_ROUGH_MONOCHROME/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_TOY_PHOTO/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_TOY_PHOTO/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/OFF>", "Off");
                put("<ART_EFFECT_HYBRID_VINTAGE/FANTASIC_FOCUS>", "Soft Focus Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/TOY_PHOTO>", "Pin Hole Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/WHITE_EDGE>", "White Edge Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/FRAME_JAGGY>", "Frame Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/STARLIGHT>", "Star Light Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_VERTICAL>", "Top and Bottom Blur Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/MINIATURE_HORIZON>", "Left and Right Blur Effect");
                // For VINTAGE, SHADING_HORIZON is shown as "Top and Bottom Shading Effect" and
                // SHADING_VERTICAL as "Left and Right Shading Effect". The MINIATURE_ values pair
                // them the other way round: VERTICAL is top and bottom. The direction word in a
                // raw value is not a safe guide to its title.
                put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_HORIZON>", "Top and Bottom Shading Effect");
                put("<ART_EFFECT_HYBRID_VINTAGE/SHADING_VERTICAL>", "Left and Right Shading Effect");
                // Type values are TYPE1 and TYPE2 for every filter in this group. PARTCOLOR,
                // TOY_PHOTO and VINTAGE also have TYPE3, so "<ART_EFFECT_TYPE_PASTEL/TYPE3>"
                // returns null.
                put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_CROSS_PROCESS/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_DAYDREAM/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_DAYDREAM/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_DRAMATIC_TONE/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_LIGNE_CLAIR/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_MINIATURE/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_MINIATURE/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_PARTCOLOR/TYPE3>", "Filter Type 3");
                put("<ART_EFFECT_TYPE_PASTEL/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_PASTEL/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_POPART/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_POPART/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_ROUGH_MONOCHROME/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_TOY_PHOTO/TYPE3>", "Filter Type 3");
                put("<ART_EFFECT_TYPE_VINTAGE/TYPE1>", "Filter Type 1");
                put("<ART_EFFECT_TYPE_VINTAGE/TYPE2>", "Filter Type 2");
                put("<ART_EFFECT_TYPE_VINTAGE/TYPE3>", "Filter Type 3");
                // Aspect values are written as two-digit pairs, and the title is stored rather
                // than computed. "<ASPECT_RATIO/06_06>" yields "1:1", so code must look the title
                // up instead of rebuilding it from the digits.
                put("<ASPECT_RATIO/04_03>", "4:3");
                put("<ASPECT_RATIO/03_02>", "3:2");
                put("<ASPECT_RATIO/16_09>", "16:9");
                put("<ASPECT_RATIO/03_04>", "3:4");
                put("<ASPECT_RATIO/06_06>", "1:1");
                put("<AUTO_WB_DENKYU_COLORED_LEAVING/OFF>", "Off");
                put("<AUTO_WB_DENKYU_COLORED_LEAVING/ON>", "On");
                // Several raw battery values share a title. EMPTY and EMPTY_AC both show "Empty",
                // and each SUPPLY_ value shows the same text as the value without that prefix. A
                // display built from titles alone cannot tell these states apart.
                put("<BATTERY_LEVEL/UNKNOWN>", "Unknown");
                put("<BATTERY_LEVEL/CHARGE>", "Charging");
                put("<BATTERY_LEVEL/EMPTY>", "Empty");
                put("<BATTERY_LEVEL/WARNING>", "Warning");
                put("<BATTERY_LEVEL/LOW>", "Low");
                put("<BATTERY_LEVEL/FULL>", "Full");
                put("<BATTERY_LEVEL/EMPTY_AC>", "Empty");
                put("<BATTERY_LEVEL/SUPPLY_WARNING>", "Warning");
                put("<BATTERY_LEVEL/SUPPLY_LOW>", "Low");
                put("<BATTERY_LEVEL/SUPPLY_FULL>", "Full");
                put("<BRACKET_PICT_CROSS_PROCESS/OFF>", "Off");
                put("<BRACKET_PICT_CROSS_PROCESS/ON>", "On");
                put("<BRACKET_PICT_DAYDREAM/OFF>", "Off");
                put("<BRACKET_PICT_DAYDREAM/ON>", "On");
                put("<BRACKET_PICT_DRAMATIC_TONE/OFF>", "Off");
                put("<BRACKET_PICT_DRAMATIC_TONE/ON>", "On");
                put("<BRACKET_PICT_FANTASIC_FOCUS/OFF>", "Off");
                put("<BRACKET_PICT_FANTASIC_FOCUS/ON>", "On");
                put("<BRACKET_PICT_GENTLE_SEPIA/OFF>", "Off");
                put("<BRACKET_PICT_GENTLE_SEPIA/ON>", "On");
                put("<BRACKET_PICT_LIGHT_TONE/OFF>", "Off");
                put("<BRACKET_PICT_LIGHT_TONE/ON>", "On");
                put("<BRACKET_PICT_LIGNE_CLAIR/OFF>", "Off");
                put("<BRACKET_PICT_LIGNE_CLAIR/ON>", "On");
                put("<BRACKET_PICT_MINIATURE/OFF>", "Off");
                put("<BRACKET_PICT_MINIATURE/ON>", "On");
                put("<BRACKET_PICT_PARTCOLOR/OFF>", "Off");
                put("<BRACKET_PICT_PARTCOLOR/ON>", "On");
                put("<BRACKET_PICT_PASTEL/OFF>", "Off");
                put("<BRACKET_PICT_PASTEL/ON>", "On");
                put("<BRACKET_PICT_POPART/OFF>", "Off");
                put("<BRACKET_PICT_POPART/ON>", "On");
                put("<BRACKET_PICT_ROUGH_MONOCHROME/OFF>", "Off");
                put("<BRACKET_PICT_ROUGH_MONOCHROME/ON>", "On");
                put("<BRACKET_PICT_TOY_PHOTO/OFF>", "Off");
                put("<BRACKET_PICT_TOY_PHOTO/ON>", "On");
                put("<BRACKET_PICT_VINTAGE/OFF>", "Off");
                put("<BRACKET_PICT_VINTAGE/ON>", "On");
                // COLORTONE raw values mix upper case (FLAT, NATURAL, VIVID) with mixed case
                // (Monotone, Portrait, ePortrait). Keys match exactly, so "<COLORTONE/MONOTONE>"
                // returns null. The art-filter values here reuse the same titles as the
                // RECENTLY_ART_FILTER entries further down.
                put("<COLORTONE/FLAT>", "Muted");
                put("<COLORTONE/NATURAL>", "Natural");
                put("<COLORTONE/Monotone>", "Monotone");
                put("<COLORTONE/Portrait>", "Portrait");
                put("<COLORTONE/I_FINISH>", "i-Enhance");
                put("<COLORTONE/VIVID>", "Vivid");
                put("<COLORTONE/ePortrait>", "e-Portrait");
                put("<COLORTONE/COLOR_CREATOR>", "Color Creator");
                put("<COLORTONE/POPART>", "Pop Art");
                put("<COLORTONE/FANTASIC_FOCUS>", "Soft Focus");
                put("<COLORTONE/DAYDREAM>", "Pale&Light Color");
                put("<COLORTONE/LIGHT_TONE>", "Light Tone");
                put("<COLORTONE/ROUGH_MONOCHROME>", "Grainy File");
                put("<COLORTONE/TOY_PHOTO>", "Pin Hole");
                put("<COLORTONE/MINIATURE>", "Diorama");
                put("<COLORTONE/CROSS_PROCESS>", "Cross Process");
                put("<COLORTONE/GENTLE_SEPIA>", "Gentle Sepia");
                put("<COLORTONE/DRAMATIC_TONE>", "Dramatic Tone");
                put("<COLORTONE/LIGNE_CLAIR>", "Key Line");
                put("<COLORTONE/PASTEL>", "Watercolor");
                put("<COLORTONE/VINTAGE>", "Vintage");
                put("<COLORTONE/PARTCOLOR>", "Partcolor");
                // Four compression values map to the quality words Super Fine, Fine, Normal and
                // Basic. The title is the only text this class attaches to each value.
                put("<COMPRESSIBILITY_RATIO/CMP_2_7>", "Super Fine");
                put("<COMPRESSIBILITY_RATIO/CMP_4>", "Fine");
                put("<COMPRESSIBILITY_RATIO/CMP_8>", "Normal");
                put("<COMPRESSIBILITY_RATIO/CMP_12>", "Basic");
                // "<CONTINUOUS_SHOOTING_VELOCITY/N>" yields "Nfps" for N from 1 to 10. For
                // example, 4 gives "4fps", while a value of 11 would return null.
                put("<CONTINUOUS_SHOOTING_VELOCITY/1>", "1fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/2>", "2fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/3>", "3fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/4>", "4fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/5>", "5fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/6>", "6fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/7>", "7fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/8>", "8fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/9>", "9fps");
                put("<CONTINUOUS_SHOOTING_VELOCITY/10>", "10fps");
                put("<DESTINATION_FILE/DESTINATION_FILE_MEDIA>", "Camera");
                put("<DESTINATION_FILE/DESTINATION_FILE_WIFI>", "Smartphone");
                put("<EFFECT_LEVEL_I_FINISH/HIGH>", "High");
                put("<EFFECT_LEVEL_I_FINISH/STANDARD>", "Standard");
                put("<EFFECT_LEVEL_I_FINISH/LOW>", "Low");
                // These four keys are also keys of the inactive-names map. The same
                // "<EXPOSE_MOVIE_SELECT/A>" text gives the label "Aperture Priority" here and the
                // set of names listed for that mode there.
                put("<EXPOSE_MOVIE_SELECT/P>", "Program Auto");
                put("<EXPOSE_MOVIE_SELECT/A>", "Aperture Priority");
                put("<EXPOSE_MOVIE_SELECT/S>", "Shutter Priority");
                put("<EXPOSE_MOVIE_SELECT/M>", "Manual Shooting");
                // Raw values differ from their display text: FACE_SCAN_ON shows "Eyes" and
                // FACE_SCAN_NEAR shows "Face&Eyes".
                put("<FACE_SCAN/FACE_SCAN_OFF>", "Off");
                put("<FACE_SCAN/FACE_SCAN_ON>", "Eyes");
                put("<FACE_SCAN/FACE_SCAN_NEAR>", "Face&Eyes");
                put("<FOCUS_MOVIE/FOCUS_MF>", "MF");
                put("<FOCUS_MOVIE/FOCUS_SAF>", "S-AF");
                put("<FOCUS_MOVIE/FOCUS_CAF>", "C-AF");
                // FOCUS_STILL has titles for MF and S-AF only, while FOCUS_MOVIE also has C-AF. So
                // "<FOCUS_STILL/FOCUS_CAF>" returns null.
                put("<FOCUS_STILL/FOCUS_MF>", "MF");
                put("<FOCUS_STILL/FOCUS_SAF>", "S-AF");
                put("<FULL_TIME_AF/OFF>", "Off");
                put("<FULL_TIME_AF/ON>", "On");
                put("<GPS/OFF>", "Off");
                put("<GPS/ON>", "On");
                put("<LENS_PRIORITY_ANTI_SHAKE/OFF>", "Off");
                put("<LENS_PRIORITY_ANTI_SHAKE/ON>", "On");
                put("<LENS_RESET/OFF>", "Off");
                put("<LENS_RESET/ON>", "On");
                put("<MONOTONECOLOR_DRAMATIC_TONE/NORMAL>", "Neutral");
                put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_SEPIA>", "Sepia");
                put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_BLUE>", "Blue");
                put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_PURPLE>", "Purple");
                put("<MONOTONECOLOR_DRAMATIC_TONE/LIKE_GREEN>", "Green");
                put("<MONOTONECOLOR_MONOCHROME/NORMAL>", "Neutral");
                put("<MONOTONECOLOR_MONOCHROME/LIKE_SEPIA>", "Sepia");
                put("<MONOTONECOLOR_MONOCHROME/LIKE_BLUE>", "Blue");
                put("<MONOTONECOLOR_MONOCHROME/LIKE_PURPLE>", "Purple");
                put("<MONOTONECOLOR_MONOCHROME/LIKE_GREEN>", "Green");
                put("<MONOTONECOLOR_ROUGH_MONOCHROME/NORMAL>", "Neutral");
                put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_SEPIA>", "Sepia");
                put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_BLUE>", "Blue");
                put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_PURPLE>", "Purple");
                put("<MONOTONECOLOR_ROUGH_MONOCHROME/LIKE_GREEN>", "Green");
                put("<MONOTONEFILTER_DRAMATIC_TONE/NORMAL>", "Neutral");
                put("<MONOTONEFILTER_DRAMATIC_TONE/YELLOW>", "Yellow");
                put("<MONOTONEFILTER_DRAMATIC_TONE/ORANGE>", "Orange");
                put("<MONOTONEFILTER_DRAMATIC_TONE/RED>", "Red");
                put("<MONOTONEFILTER_DRAMATIC_TONE/GREEN>", "Green");
                put("<MONOTONEFILTER_MONOCHROME/NORMAL>", "Neutral");
                put("<MONOTONEFILTER_MONOCHROME/YELLOW>", "Yellow");
                put("<MONOTONEFILTER_MONOCHROME/ORANGE>", "Orange");
                put("<MONOTONEFILTER_MONOCHROME/RED>", "Red");
                put("<MONOTONEFILTER_MONOCHROME/GREEN>", "Green");
                put("<MONOTONEFILTER_ROUGH_MONOCHROME/NORMAL>", "Neutral");
                put("<MONOTONEFILTER_ROUGH_MONOCHROME/YELLOW>", "Yellow");
                put("<MONOTONEFILTER_ROUGH_MONOCHROME/ORANGE>", "Orange");
                put("<MONOTONEFILTER_ROUGH_MONOCHROME/RED>", "Red");
                put("<MONOTONEFILTER_ROUGH_MONOCHROME/GREEN>", "Green");
                // The stored titles state the resolution and quality for the four MOV choices; the
                // short-movie choice shows "Short Movie Full HD". The clip length for that choice
                // is a separate property with its own keys just below.
                put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_FINE>", "MOV 1920x1080 Fine");
                put("<QUALITY_MOVIE/QUALITY_MOVIE_FULL_HD_NORMAL>", "MOV 1920x1080 Normal");
                put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_FINE>", "MOV 1280x720 Fine");
                put("<QUALITY_MOVIE/QUALITY_MOVIE_HD_NORMAL>", "MOV 1280x720 Normal");
                put("<QUALITY_MOVIE/QUALITY_MOVIE_SHORT_MOVIE>", "Short Movie Full HD");
                // "<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/N>" yields "Nsec" for N from 1 to 8. For
                // example, 5 gives "5sec".
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/1>", "1sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/2>", "2sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/3>", "3sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/4>", "4sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/5>", "5sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/6>", "6sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/7>", "7sec");
                put("<QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME/8>", "8sec");
                // RAW/OFF displays as "JPEG" and RAW/ON as "RAW + JPEG", so the titles describe
                // the saved file types rather than the switch position.
                put("<RAW/OFF>", "JPEG");
                put("<RAW/ON>", "RAW + JPEG");
                put("<RECENTLY_ART_FILTER/POPART>", "Pop Art");
                put("<RECENTLY_ART_FILTER/FANTASIC_FOCUS>", "Soft Focus");
                put("<RECENTLY_ART_FILTER/DAYDREAM>", "Pale&Light Color");
                put("<RECENTLY_ART_FILTER/LIGHT_TONE>", "Light Tone");
                put("<RECENTLY_ART_FILTER/ROUGH_MONOCHROME>", "Grainy File");
                put("<RECENTLY_ART_FILTER/TOY_PHOTO>", "Pin Hole");
                put("<RECENTLY_ART_FILTER/MINIATURE>", "Diorama");
                put("<RECENTLY_ART_FILTER/CROSS_PROCESS>", "Cross Process");
                put("<RECENTLY_ART_FILTER/GENTLE_SEPIA>", "Gentle Sepia");
                put("<RECENTLY_ART_FILTER/DRAMATIC_TONE>", "Dramatic Tone");
                put("<RECENTLY_ART_FILTER/LIGNE_CLAIR>", "Key Line");
                put("<RECENTLY_ART_FILTER/PASTEL>", "Watercolor");
                put("<RECENTLY_ART_FILTER/VINTAGE>", "Vintage");
                put("<RECENTLY_ART_FILTER/PARTCOLOR>", "Partcolor");
                // ART_BKT is a RECENTLY_ART_FILTER value with no COLORTONE counterpart. Every
                // other value here matches a COLORTONE art value with the same title.
                put("<RECENTLY_ART_FILTER/ART_BKT>", "ART BKT");
                put("<RECVIEW/ON>", "On");
                put("<RECVIEW/OFF>", "Off");
                // SLEEP has titles for 1, 3, 5 and 10 only. The order of these put calls has no
                // effect, because HashMap does not keep insertion order.
                put("<SLEEP/5>", "5min");
                put("<SLEEP/3>", "3min");
                put("<SLEEP/10>", "10min");
                put("<SLEEP/1>", "1min");
                // Level N from 1 to 5 shows N times 20 percent, so 3 gives "60%" and 5 gives
                // "100%". OFF shows "Mute".
                put("<SOUND_VOLUME_LEVEL/OFF>", "Mute");
                put("<SOUND_VOLUME_LEVEL/1>", "20%");
                put("<SOUND_VOLUME_LEVEL/2>", "40%");
                put("<SOUND_VOLUME_LEVEL/3>", "60%");
                put("<SOUND_VOLUME_LEVEL/4>", "80%");
                put("<SOUND_VOLUME_LEVEL/5>", "100%");
                // The eight TAKEMODE values are keys here. Only "<TAKEMODE/movie>" has no key in
                // the inactive-names map, and that map returns null for it.
                put("<TAKEMODE/M>", "M");
                put("<TAKEMODE/P>", "P");
                put("<TAKEMODE/A>", "A");
                put("<TAKEMODE/S>", "S");
                put("<TAKEMODE/iAuto>", "iAuto");
                put("<TAKEMODE/ART>", "ART");
                put("<TAKEMODE/movie>", "Movie");
                put("<TAKEMODE/Genius>", "Genius");
                // TAKE_DRIVE has two values, DRIVE_NORMAL and DRIVE_CONTINUE. Its name title,
                // "Drive Mode", is also used by EXPOSE_MOVIE_SELECT.
                put("<TAKE_DRIVE/DRIVE_NORMAL>", "Single");
                put("<TAKE_DRIVE/DRIVE_CONTINUE>", "Sequential");
                // All six TONE_ gradation names take the same four values: AUTO, NORMAL, HIGHKEY
                // and LOWKEY. A new gradation variant would need all four keys added to be fully
                // titled.
                put("<TONE_FLAT/AUTO>", "Auto");
                put("<TONE_FLAT/NORMAL>", "Normal");
                put("<TONE_FLAT/HIGHKEY>", "High Key");
                put("<TONE_FLAT/LOWKEY>", "Low Key");
                put("<TONE_I_FINISH/AUTO>", "Auto");
                put("<TONE_I_FINISH/NORMAL>", "Normal");
                put("<TONE_I_FINISH/HIGHKEY>", "High Key");
                put("<TONE_I_FINISH/LOWKEY>", "Low Key");
                put("<TONE_MONOCHROME/AUTO>", "Auto");
                put("<TONE_MONOCHROME/NORMAL>", "Normal");
                put("<TONE_MONOCHROME/HIGHKEY>", "High Key");
                put("<TONE_MONOCHROME/LOWKEY>", "Low Key");
                put("<TONE_NATURAL/AUTO>", "Auto");
                put("<TONE_NATURAL/NORMAL>", "Normal");
                put("<TONE_NATURAL/HIGHKEY>", "High Key");
                put("<TONE_NATURAL/LOWKEY>", "Low Key");
                put("<TONE_SOFT/AUTO>", "Auto");
                put("<TONE_SOFT/NORMAL>", "Normal");
                put("<TONE_SOFT/HIGHKEY>", "High Key");
                put("<TONE_SOFT/LOWKEY>", "Low Key");
                put("<TONE_VIVID/AUTO>", "Auto");
                put("<TONE_VIVID/NORMAL>", "Normal");
                put("<TONE_VIVID/HIGHKEY>", "High Key");
                put("<TONE_VIVID/LOWKEY>", "Low Key");
                // WB values are prefixed WB_ or MWB_. The title is stored per value, so
                // "<WB/MWB_LAMP>" yields "Tungsten Light" by lookup, not by any rule.
                put("<WB/WB_AUTO>", "WB Auto");
                put("<WB/MWB_FINE>", "Daylight");
                put("<WB/MWB_SHADE>", "Shade");
                put("<WB/MWB_CLOUD>", "Cloudy");
                put("<WB/MWB_LAMP>", "Tungsten Light");
                put("<WB/MWB_FLUORESCENCE1>", "Fluorescent Light");
                put("<WB/MWB_WATER_1>", "Underwater ");
                // Shares the text "Custom WB" with the CUSTOM_WB_KELVIN_1 name title, so the same
                // words appear once as a property title and once as a value title.
                put("<WB/WB_CUSTOM1>", "Custom WB");
            }
        };
    }

    /**
     * Returns the stored set itself, not a copy, so an add or remove by any caller changes what
     * every later caller sees. HashSet has no internal locking, so concurrent changes would need
     * outside synchronization.
     */
    protected static HashSet<String> getCameraPropertyNamesWifi() {
        return mCameraPropertyNamesWifi;
    }

    /**
     * Returns the shared read-only-name set directly. Membership here is independent of the Wi-Fi
     * set from the getter above.
     */
    protected static HashSet<String> getReadonlyCameraPropertyNamesWifi() {
        return mReadonlyCameraPropertyNamesWifi;
    }

    /**
     * Returns the shared inactive-value set, which holds full "<NAME/VALUE>" keys. It is never
     * null once the class has initialized.
     */
    protected static HashSet<String> getInactiveCameraPropertyValues() {
        return mInactiveCameraPropertyValues;
    }

    /**
     * Returns the shared map, and each inner set is also mutable and shared. Editing the set for
     * one key, such as "<TAKEMODE/P>", changes it for every caller. get on a key without an entry
     * returns null, not an empty set.
     */
    protected static Map<String, Set<String>> getInactiveCameraPropertyNamesMap() {
        return mInactiveCameraPropertyNamesMap;
    }

    protected static Map<String, String> getBlePropertyIdVsCameraPropertyMap() {
        return mBlePropertyIdVsCameraPropertyMap;
    }

    protected static Map<String, String> getBleValueIdVsCameraPropertyValueMap() {
        return mBleValueIdVsCameraPropertyValueMap;
    }

    /**
     * Returns the shared name-to-title map directly. get on a name without a title returns null.
     */
    protected static Map<String, String> getCameraPropertyTitlesMap() {
        return mCameraPropertyTitlesMap;
    }

    /**
     * Returns the shared value-title map directly. Callers build the key as "<" + name + "/" +
     * value + ">" and get null when the pair has no title.
     */
    protected static Map<String, String> getCameraPropertyValueTitlesMap() {
        return mCameraPropertyValueTitlesMap;
    }
}
