/*
 * Base type for parsed RTP header extensions. It holds the numeric function IDs that the header
 * parser switches on to choose a subclass, and the string keys under which parsed extensions are
 * stored in the header's extension map. Each subclass supplies getKey(), and a lookup finds an
 * extension only when the constant used equals the key that subclass returns.
 */
package jp.co.sellerex.camerakit.rtpheader;

/**
 * This class represents a base extension of RTP header.
 */
public abstract class OLYCameraRtpHeaderExtension {
    /**
     * There is no parser case for 0, so a function with this ID falls to the default branch and is
     * logged and skipped.
     */
    public static final int FUNCTION_ID_UNKNOWN = 0;

    public static final int FUNCTION_ID_FRAMESIZE = 1;

    public static final int FUNCTION_ID_AFFRAMEINFO = 2;

    public static final int FUNCTION_ID_MNTMEDIAINFO = 3;

    public static final int FUNCTION_ID_ROTATION = 4;

    public static final int FUNCTION_ID_MAXTAKENUM = 5;

    public static final int FUNCTION_ID_SHUTSPEEDVALUE = 8;

    public static final int FUNCTION_ID_FOCALVALUE = 9;

    public static final int FUNCTION_ID_EXPCOMP = 10;

    public static final int FUNCTION_ID_ISOSPEEDVALUE = 12;

    public static final int FUNCTION_ID_EXPPHOTOWARNING = 16;

    public static final int FUNCTION_ID_FOCUSINFO = 17;

    public static final int FUNCTION_ID_ZOOMINFO = 18;

    /**
     * The parser builds the maxmovietime2 extension class for ID 106, so this ID's constant name
     * and its key constant's name differ.
     */
    public static final int FUNCTION_ID_REMAINING_RECORDING_TIME = 106;

    //水準器の情報取得
    public static final int FUNCTION_ID_SPIRIT_LEVEL = 107;

    //顔認識枠数
    public static final int FUNCTION_ID_FACE_RECOGNITION1 = 108;
    /**
     * IDs 108 to 115 run in sequence, one per face slot, and the face recognition class maps each
     * one to the key with the same slot number.
     */
    public static final int FUNCTION_ID_FACE_RECOGNITION2 = 109;
    public static final int FUNCTION_ID_FACE_RECOGNITION3 = 110;
    public static final int FUNCTION_ID_FACE_RECOGNITION4 = 111;
    public static final int FUNCTION_ID_FACE_RECOGNITION5 = 112;
    public static final int FUNCTION_ID_FACE_RECOGNITION6 = 113;
    public static final int FUNCTION_ID_FACE_RECOGNITION7 = 114;
    public static final int FUNCTION_ID_FACE_RECOGNITION8 = 115;

    /**
     * Hex 0x00c8 is decimal 200.
     */
    public static final int FUNCTION_ID_CONTRECVIEW = 0x00c8;

    /**
     * These keys are meant to match the getKey() results of the subclasses; e.g. the framesize
     * subclass returns "framesize", the same string as this constant.
     */
    public static final String FRAMESIZE_EXTENSION_KEY = "framesize";

    public static final String AFFRAMEINFO_EXTENSION_KEY = "afframeinfo";

    public static final String MNTMEDIAINFO_EXTENSION_KEY = "mntmediainfo";

    public static final String ROTATION_EXTENSION_KEY = "rotation";

    public static final String MAXTAKENUM_EXTENSION_KEY = "maxtakenum";

    public static final String SHUTSPEEDVALUE_EXTENSION_KEY = "shutspeedvalue";

    public static final String FOCALVALUE_EXTENSION_KEY = "focalvalue";

    public static final String EXPCOMP_EXTENSION_KEY = "expcomp";

    public static final String ISOSPEEDVALUE_EXTENSION_KEY = "isospeedvalue";

    public static final String EXPPHOTOWARNING_KEY = "expphotowarning";

    public static final String FOCUSINFO_EXTENSION_KEY = "focusinfo";

    public static final String ZOOM_EXTENSION_KEY = "zoominfo";

    public static final String MAXMOVIETIME2_EXTENSION_KEY = "maxmovietime2";

    public static final String SPIRIT_LEVEL_EXTENSION_KEY = "levelvial";

    public static final String FACE_RECOGNITION1_EXTENSION_KEY = "facerecognize1";
    public static final String FACE_RECOGNITION2_EXTENSION_KEY = "facerecognize2";
    public static final String FACE_RECOGNITION3_EXTENSION_KEY = "facerecognize3";
    public static final String FACE_RECOGNITION4_EXTENSION_KEY = "facerecognize4";
    public static final String FACE_RECOGNITION5_EXTENSION_KEY = "facerecognize5";
    public static final String FACE_RECOGNITION6_EXTENSION_KEY = "facerecognize6";
    public static final String FACE_RECOGNITION7_EXTENSION_KEY = "facerecognize7";
    public static final String FACE_RECOGNITION8_EXTENSION_KEY = "facerecognize8";

    /**
     * This string is identical to the contrecview subclass's EXTENSION_KEY, so looking up this
     * constant finds that extension as spelled.
     */
    public static final String CONTRECVIEW_EXTENSION_KEY = "contrevciew";

    /**
     * Returns a key for the extension.
     * @return A key for the extension.
     */
    public abstract String getKey();
}
