/*
 * Stand-in for the camera device, used by the tests and the example.
 * Written from the wire catalogue (gaps/cgi.md §4, gaps/stream.md §3) and DECISIONS.md. It keeps
 * its own state (properties with value lists, run mode, a media folder, lens, card) and computes
 * every answer from it. It listens on 127.0.0.1 only: HTTP CGI and push events on the ports its
 * caller chooses, fast transfer on TCP 65100. One request handler, handle(), serves the HTTP side
 * and any other transport that carries the same request lines.
 */
package jp.co.sellerex.camerakit.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInCamera {
    public static final int FAST_TRANSFER_PORT = 65100;
    public static final String MEDIA_FOLDER = "/DCIM/100STAND";

    // Push-event ids (gaps/stream.md §3.2).
    public static final int EVENT_END_FOCUSING = 101;
    public static final int EVENT_READY_CAPTURING = 102;
    public static final int EVENT_BEGIN_CAPTURING = 103;
    public static final int EVENT_END_CAPTURING = 106;
    public static final int EVENT_FINISHED = 107;
    public static final int EVENT_CREATED_RECVIEW = 108;
    public static final int EVENT_END_CAPTURING_VIDEO = 110;
    public static final int EVENT_PROGRESS_RATE = 111;
    public static final int EVENT_REQUIRED_SAVING_IMAGE = 117;
    public static final int EVENT_END_EDITING_RAW_IMAGE = 121;
    public static final int EVENT_END_ZOOMING = 122;
    public static final int EVENT_END_PLAYING_VIDEO = 123;
    public static final int EVENT_END_EDITING_VIDEO = 124;
    public static final int EVENT_END_WRITE_BACK_TRANSFER = 126;
    public static final int EVENT_UNLOCKED_AUTO_FOCUS = 130;
    public static final int EVENT_UNLOCKED_AUTO_EXPOSURE = 131;
    public static final int EVENT_END_UNPROTECTING_ALL_DATA = 134;
    public static final int EVENT_CHANGED_CAMERA_MODE = 201;
    public static final int EVENT_END_FORMATING_CARD = 202;
    public static final int EVENT_END_ERASING_ALL_DATA = 203;
    public static final int EVENT_END_PIXEL_MAPPING = 204;
    public static final int EVENT_PROPERTY_CHANGED = 206;

    /** One answer: status, content type, extra headers (case kept) and body. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A refused command: answered 520 with {@code <errorcode>code</errorcode>}. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    static final class Property {
        String value;
        final List<String> values;
        final boolean readOnly;

        Property(String value, List<String> values, boolean readOnly) {
            this.value = value;
            this.values = values;
            this.readOnly = readOnly;
        }
    }

    static final class MediaFile {
        final String path;
        final byte[] data;
        final int seed;
        final boolean movie;
        final double playtime;
        final LocalDateTime time;
        boolean protect;

        MediaFile(String path, byte[] data, int seed, boolean movie, double playtime, LocalDateTime time) {
            this.path = path;
            this.data = data;
            this.seed = seed;
            this.movie = movie;
            this.playtime = playtime;
            this.time = time;
        }

        String directory() {
            return path.substring(0, path.lastIndexOf('/'));
        }

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    // Still images are rendered at this size; thumbnails and screennails are derived from it.
    static final int STILL_WIDTH = 1280;
    static final int STILL_HEIGHT = 960;
    static final long CARD_CAPACITY = 8_000_000_000L;
    static final float WIDE_FOCAL_LENGTH = 14;
    static final float TELE_FOCAL_LENGTH = 42;

    private final StandInServers servers = new StandInServers(this);
    private final List<EventSink> eventSinks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private ExecutorService events;

    /** Receives every pushed event as well (for a transport other than the TCP event port). */
    public interface EventSink {
        void onEvent(int eventId, byte[] payloadOrNull);
    }

    // State.
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private final TreeMap<String, MediaFile> files = new TreeMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private boolean started;
    private String runMode = "standalone";
    private String commPath = "wifi";
    private boolean pushEventStarted;
    private boolean powerOffReceived;
    private int lvWidth = 320;
    private int lvHeight = 240;
    private float focalLength = WIDE_FOCAL_LENGTH;
    private String zoomDirection;
    private long zoomStartMillis;
    private float digitalZoom = 1.0f;
    private int magnifyScale;
    private int magnifyX;
    private int magnifyY;
    private String afPoint;
    private int fileCounter;
    private byte[] lastJpeg;
    private byte[] lastRecview;
    private byte[] rawEditPreview;
    private String editedMovie;
    private long movieStartMillis = -1;
    private boolean cardMounted = true;
    private boolean highTemperature;
    private String wifiPassword = "12345678";
    private String utcTime;
    private String utcDiff;
    private String location;
    private final Map<String, String> gpsLogs = new TreeMap<>();
    private int mysetRegistrations;
    private long firmwareSize = -1;
    private final ByteArrayOutputStream firmwareData = new ByteArrayOutputStream();
    private int firmwareStatus;
    private StandInStreams.LiveView liveView;
    private StandInStreams.MovieStream movieStream;
    private String movieAudioMethod;
    private String movieVideoMethod;
    private int movieAudioPort;
    private int movieVideoPort;

    /**
     * Every instance starts with the same three rendered JPEGs and one five-second movie in
     * /DCIM/100STAND, while a camera's card holds only what was put on it.
     */
    public StandInCamera() {
        resetProperties();
        addJpeg("P1010001.JPG");
        addJpeg("P1010002.JPG");
        addJpeg("P1010003.JPG");
        addMovie("P1010004.MOV", 5);
    }

    // region Life cycle and test hooks

    /** Starts listening on 127.0.0.1; 0 picks a free port (see the getters). */
    public synchronized void start(int httpPort, int eventPort) throws IOException {
        if (started) {
            throw new IllegalStateException("already started");
        }
        servers.start(httpPort, eventPort, FAST_TRANSFER_PORT);
        started = true;
    }

    public void stop() {
        synchronized (this) {
            started = false;
            stopLiveView();
            stopMovieStream();
            if (events != null) {
                events.shutdownNow();
                events = null;
            }
        }
        servers.stop();
    }

    public int getHttpPort() {
        return servers.httpPort();
    }

    public int getEventPort() {
        return servers.eventPort();
    }

    public int getFastTransferPort() {
        return FAST_TRANSFER_PORT;
    }

    /** Sends a push event now (payload is XML or null); false when no app is connected. */
    public boolean pushEvent(int eventId, String xmlPayloadOrNull) {
        byte[] payload = xmlPayloadOrNull == null ? null : xmlPayloadOrNull.getBytes(StandardCharsets.UTF_8);
        for (EventSink sink : eventSinks) {
            sink.onEvent(eventId, payload);
        }
        return servers.sendEvent(eventId, payload);
    }

    public void addEventSink(EventSink sink) {
        eventSinks.add(sink);
    }

    public void removeEventSink(EventSink sink) {
        eventSinks.remove(sink);
    }

    /** Closes the app's event connection, as a camera that goes away does. */
    public void dropEventConnection() {
        servers.dropEventConnection();
    }

    public boolean isEventConnected() {
        return servers.isEventConnected();
    }

    /** The request lines seen so far ("GET /name.cgi?k=v"), oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    public String getLastRequest() {
        synchronized (requestLog) {
            return requestLog.isEmpty() ? null : requestLog.get(requestLog.size() - 1);
        }
    }

    public synchronized String getRunMode() {
        return runMode;
    }

    // Maintenance: what the maintenance commands left behind.

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    /** The firmware as reassembled from the fwup_sendsplit bodies. */
    public synchronized byte[] getFirmwareData() {
        return firmwareData.toByteArray();
    }

    /** 1 after fwup_sendinfo, 2 after a passed fwup_check, 3 after fwup_update. */
    public synchronized int getFirmwareStatus() {
        return firmwareStatus;
    }

    /** Playback maintenance: the GPS log stored for a day (yyyyMMdd), or null. */
    public synchronized String getGpsLog(String date) {
        return gpsLogs.get(date);
    }

    /** The camera gets hot (or cools down); it tells the app with ChangedCameraTemperature. */
    public synchronized void setHighTemperature(boolean hot) {
        highTemperature = hot;
    }

    public synchronized boolean isPowerOffReceived() {
        return powerOffReceived;
    }

    public synchronized boolean isLiveViewRunning() {
        return liveView != null;
    }

    public synchronized boolean isMovieStreaming() {
        return movieStream != null;
    }

    public synchronized int[] liveViewSize() {
        return new int[] {lvWidth, lvHeight};
    }

    public synchronized String getPropertyValue(String name) {
        Property property = properties.get(name);
        return property == null ? null : valueOf(name, property);
    }

    /** Sets a value directly (no event); the value must be in the property's list. */
    public synchronized void setPropertyValue(String name, String value) {
        Property property = properties.get(name);
        if (property == null || !property.values.contains(value)) {
            throw new IllegalArgumentException(name + "=" + value);
        }
        property.value = value;
    }

    /** Full paths of the files held, in order. */
    public synchronized List<String> getFilePaths() {
        return new ArrayList<>(files.keySet());
    }

    public synchronized byte[] getFileData(String path) {
        MediaFile file = files.get(path);
        return file == null ? null : file.data.clone();
    }

    public synchronized boolean isProtected(String path) {
        MediaFile file = files.get(path);
        return file != null && file.protect;
    }

    /** Adds a rendered JPEG to the media folder; returns its path. */
    public synchronized String addJpeg(String name) {
        int seed = ++fileCounter;
        return addFile(new MediaFile(MEDIA_FOLDER + "/" + name, StandInStreams.jpeg(STILL_WIDTH, STILL_HEIGHT, seed, 0),
                seed, false, 0, LocalDateTime.now().withNano(0)));
    }

    /** Adds a movie of the given length (its content is generated bytes); returns its path. */
    public synchronized String addMovie(String name, double seconds) {
        int seed = ++fileCounter;
        // Movie files here are an ftyp header followed by patterned bytes, 4000 per started
        // second. They are not playable video, unlike a camera's recordings.
        byte[] data = new byte[8 + 4000 * (int) Math.ceil(seconds)];
        byte[] head = "\0\0\0\u0014ftypqt  ".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, data, 0, Math.min(head.length, data.length));
        for (int i = head.length; i < data.length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return addFile(new MediaFile(MEDIA_FOLDER + "/" + name, data, seed, true, seconds, LocalDateTime.now().withNano(0)));
    }

    /** Adds any file under the given full path (for example /DCIM/101STAND/X.JPG). */
    public synchronized String addFile(String path, byte[] data) {
        return addFile(new MediaFile(path, data, ++fileCounter, path.toUpperCase().endsWith(".MOV"), 0,
                LocalDateTime.now().withNano(0)));
    }

    private String addFile(MediaFile file) {
        files.put(file.path, file);
        return file.path;
    }

    public synchronized void setCardMounted(boolean mounted) {
        cardMounted = mounted;
    }

    // endregion

    // region Request handling

    /**
     * Handles one request: method GET or POST, pathAndQuery like {@code /get_state.cgi} or
     * {@code /switch_cameramode.cgi?mode=rec&lvqty=0640x0480} or a file path, body (may be null).
     */
    public Response handle(String method, String pathAndQuery, byte[] body) {
        requestLog.add(method + " " + pathAndQuery);
        String path = pathAndQuery;
        String query = "";
        int mark = pathAndQuery.indexOf('?');
        if (mark >= 0) {
            path = pathAndQuery.substring(0, mark);
            query = pathAndQuery.substring(mark + 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            try {
                if (!path.endsWith(".cgi")) {
                    return wholeFile(path);
                }
                String cgi = path.substring(1, path.length() - 4);
                Response response = dispatch(cgi, method, params, text, body);
                return response != null ? response : new Response(404, "text/plain", "Not Found".getBytes());
            } catch (Refusal refusal) {
                return refused(refusal.code);
            } catch (RuntimeException e) {
                return refused("INVALID_PARAMETER");
            }
        }
    }

    /**
     * Handles a request line as another transport carries it: {@code name.cgi?k=v&...}, and for a
     * POST the body after the first newline.
     */
    public Response handleRequestLine(String line) {
        int newline = line.indexOf('\n');
        if (newline < 0) {
            return handle("GET", line.trim(), null);
        }
        return handle("POST", line.substring(0, newline).trim(), line.substring(newline + 1).getBytes(StandardCharsets.UTF_8));
    }

    private Response dispatch(String cgi, String method, Map<String, String> p, String text, byte[] body) {
        switch (cgi) {
            case "get_connectmode": return xml("connectmode", "OPC");
            case "switch_commpath": return switchCommpath(p);
            case "get_commpath": return xml("path", commPath);
            case "start_pushevent": pushEventStarted = true; return ok();
            case "stop_pushevent": pushEventStarted = false; return ok();
            case "switch_cameramode": return switchCameraMode(p);
            case "get_state": return getState();
            case "get_camindstate": return getCamindstate();
            case "exec_pwoff": return powerOff();
            case "exec_reset": resetProperties(); return ok();
            case "set_utctimediff": utcTime = need(p, "utctime"); utcDiff = need(p, "diff"); return ok();
            case "send_locationinfo": location = "valid".equals(p.get("location")) ? text : null; return ok();
            case "register_myset": requireMode("rec"); mysetRegistrations++; return ok();
            case "req_calibration": oneOf(need(p, "com"), "calibration", "reset"); return ok();
            case "reset_pwd": wifiPassword = "12345678"; return xml("pwd", wifiPassword);
            case "modify_pwd": return renewPassword();
            case "get_camprop": return getCamprop(p, text);
            case "set_camprop": return setCamprop(p, text);
            case "exec_takemisc": return takeMisc(p);
            case "exec_takemotion": return takeMotion(p);
            // exec_storeimage renders a fresh JPEG with the fixed seed 7 at the live-view size, so
            // every call returns the same picture, while a camera's image follows the scene.
            case "exec_storeimage": requireMode("rec"); return jpegResponse(StandInStreams.jpeg(lvWidth, lvHeight, 7, 0));
            case "start_lv": case "get_lvlocation": case "exec_lvscroll": case "stop_lv": return magnify(cgi, p);
            case "get_imglist": return imageList(need(p, "DIR"));
            case "get_thumbnail": return thumbnail(file(p));
            case "get_imageinfo": return imageInfo(file(p));
            case "get_movfileinfo": return movieInfo(file(p));
            case "exec_erase": return erase(file(p));
            case "exec_protect": return protect(p);
            case "release_allprotect": return releaseAllProtect();
            case "exec_allerase": return eraseAll(false);
            case "exec_format": return eraseAll(true);
            case "get_unusedcapacity": return xml("unused", String.valueOf(unusedCapacity()));
            case "get_dcffilenum": return xml("dcffile", String.valueOf(files.size()));
            case "edit_raw": case "get_raweditprev": case "store_editmovie": case "cancel_editmovie": return editing(cgi, p, text);
            case "get_writebacksize": case "get_writeenablenum": case "post_writeback": return writeBack(cgi, p, body);
            case "get_gpsdivunit": case "req_attachexifgps": case "req_storegpsinfo": return gps(cgi, p, text);
            // Pixel mapping here only pushes the progress and end events and maps nothing, unlike
            // on a camera.
            case "exec_pixelmapping": longOperation(EVENT_END_PIXEL_MAPPING); return xml("result", "OK");
            case "ready_moviestream": case "start_moviestream": case "stop_moviestream": case "exit_moviestream": return movieStreaming(cgi, p);
            default:
                return cgi.startsWith("fwup_") ? firmware(cgi, p, body) : null;
        }
    }

    // endregion

    // region Connection, modes and state

    private Response switchCommpath(Map<String, String> p) {
        // OLYCamera switches with "wifi" and "ble".
        commPath = oneOf(need(p, "path"), "wifi", "ble");
        return ok();
    }

    private Response switchCameraMode(Map<String, String> p) {
        String mode = oneOf(need(p, "mode"), "standalone", "rec", "play", "maintenance", "playmaintenance", "playstream");
        if (mode.equals("rec") && p.containsKey("lvqty")) {
            setLiveViewQuality(p.get("lvqty"));
        }
        if (!mode.equals("rec")) {
            stopLiveView();
        }
        if (!mode.equals("playstream")) {
            stopMovieStream();
        }
        runMode = mode;
        later(0, () -> pushEvent(EVENT_CHANGED_CAMERA_MODE, null));
        return xml("result", "OK");
    }

    private Response getState() {
        LinkedHashMap<String, String> state = new LinkedHashMap<>();
        state.put("cardstatus", cardMounted ? "normal" : "nocard");
        // The lens mount, electric zoom and macro answers are fixed literals here, while a camera
        // reports them from the lens actually mounted.
        state.put("lensmountstatus", "normal");
        state.put("electriczoom", "OK");
        state.put("macrosetting", "NG");
        state.put("imagingstate", highTemperature ? "hightemp" : "normal");
        state.put("focallength", String.format("%1.0f", focalLength));
        state.put("widefocallength", String.format("%1.0f", WIDE_FOCAL_LENGTH));
        state.put("telefocallength", String.format("%1.0f", TELE_FOCAL_LENGTH));
        state.put("cardremainbyte", String.valueOf(unusedCapacity()));
        state.put("cardremainnum", String.valueOf(remainingShots()));
        state.put("cardremainsec", String.valueOf(remainingMovieSeconds()));
        return xmlMap("response", state);
    }

    private Response getCamindstate() {
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        // The model, lens and firmware identifiers are fixed literals, while a camera answers with
        // its own.
        info.put("cameramodel", "STANDIN");
        info.put("fwversion", "1.2");
        info.put("lenstype", "STANDIN 14-42mm");
        info.put("lensID", "0x00000101");
        info.put("lensfwversion", "1.1");
        info.put("stbID", "0x00000000");
        info.put("stbfwversion", "0.0");
        info.put("acclensID", "0x00000000");
        info.put("acclensfwversion", "0.0");
        return xmlMap("response", info);
    }

    private Response renewPassword() {
        String previous = wifiPassword;
        while (wifiPassword.equals(previous) || wifiPassword.equals("12345678")) {
            wifiPassword = String.format("%08d", new java.util.Random().nextInt(100_000_000));
        }
        return xml("pwd", wifiPassword);
    }

    private Response powerOff() {
        // Power-off here only records the request, stops the streams and drops the event
        // connection. The HTTP side goes on answering afterwards, while a camera that powers off
        // stops answering altogether.
        powerOffReceived = true;
        stopLiveView();
        stopMovieStream();
        later(0, servers::dropEventConnection);
        return new Response(202, "text/plain", new byte[0]);
    }

    // endregion

    // region Properties

    private void resetProperties() {
        properties.clear();
        prop("TAKEMODE", "P", "iAuto P A S M ART movie");
        prop("EXPOSE_MOVIE_SELECT", "P", "P A S M");
        prop("SHUTTER", "250", "60\" 30\" 15\" 8\" 4\" 2\" 1\" 2 4 8 15 30 60 125 250 500 1000 2000 4000");
        prop("APERTURE", "5.6", "3.5 4.0 4.5 5.0 5.6 6.3 7.1 8.0 9.0 10 11 13 14 16 18 20 22");
        prop("EXPREV", "0.0", "-3.0 -2.7 -2.3 -2.0 -1.7 -1.3 -1.0 -0.7 -0.3 0.0 +0.3 +0.7 +1.0 +1.3 +1.7 +2.0 +2.3 +2.7 +3.0");
        prop("ISO", "Auto", "Auto Low 200 250 320 400 500 640 800 1000 1250 1600 2000 2500 3200 4000 5000 6400");
        prop("WB", "WB_AUTO", "WB_AUTO MWB_FINE MWB_SHADE MWB_CLOUD MWB_LAMP MWB_FLUORESCENCE1 MWB_WATER_1 WB_CUSTOM1");
        prop("CUSTOM_WB_KELVIN_1", "5400", "2000 3000 4000 5400 6000 7500 10000 14000");
        prop("TAKE_DRIVE", "DRIVE_NORMAL", "DRIVE_NORMAL DRIVE_CONTINUE");
        prop("CONTINUOUS_SHOOTING_VELOCITY", "5", "1 2 3 4 5 6 7 8 9 10");
        prop("RECENTLY_ART_FILTER", "POPART", "POPART FANTASIC_FOCUS DAYDREAM LIGHT_TONE ROUGH_MONOCHROME TOY_PHOTO MINIATURE "
                + "CROSS_PROCESS GENTLE_SEPIA DRAMATIC_TONE LIGNE_CLAIR PASTEL VINTAGE PARTCOLOR ART_BKT");
        prop("COLORTONE", "NATURAL", "FLAT NATURAL Monotone Portrait I_FINISH VIVID ePortrait COLOR_CREATOR POPART "
                + "FANTASIC_FOCUS DAYDREAM LIGHT_TONE ROUGH_MONOCHROME TOY_PHOTO MINIATURE CROSS_PROCESS GENTLE_SEPIA "
                + "DRAMATIC_TONE LIGNE_CLAIR PASTEL VINTAGE PARTCOLOR");
        prop("COLOR_CREATOR_COLOR", "0", "0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29");
        prop("COLOR_CREATOR_VIVID", "0", "-4 -3 -2 -1 0 1 2 3");
        prop("COLOR_PHASE", "0", "0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17");
        prop("FOCUS_STILL", "FOCUS_SAF", "FOCUS_MF FOCUS_SAF");
        prop("FOCUS_MOVIE", "FOCUS_CAF", "FOCUS_MF FOCUS_SAF FOCUS_CAF");
        prop("FULL_TIME_AF", "OFF", "OFF ON");
        prop("AE", "AE_ESP", "AE_ESP AE_CENTER AE_PINPOINT");
        prop("ASPECT_RATIO", "04_03", "04_03 03_02 16_09 03_04 06_06");
        prop("IMAGESIZE", "4608x3456", "4608x3456 3200x2400 1280x960 1024x768");
        prop("COMPRESSIBILITY_RATIO", "CMP_4", "CMP_2_7 CMP_4 CMP_8 CMP_12");
        prop("RAW", "OFF", "OFF ON");
        prop("QUALITY_MOVIE", "QUALITY_MOVIE_FULL_HD_NORMAL", "QUALITY_MOVIE_FULL_HD_FINE QUALITY_MOVIE_FULL_HD_NORMAL "
                + "QUALITY_MOVIE_HD_FINE QUALITY_MOVIE_HD_NORMAL QUALITY_MOVIE_SHORT_MOVIE");
        prop("DESTINATION_FILE", "DESTINATION_FILE_MEDIA", "DESTINATION_FILE_MEDIA DESTINATION_FILE_WIFI");
        prop("RECVIEW", "ON", "ON OFF");
        prop("FACE_SCAN", "FACE_SCAN_ON", "FACE_SCAN_OFF FACE_SCAN_ON FACE_SCAN_NEAR");
        prop("GPS", "OFF", "OFF ON");
        prop("SOUND_VOLUME_LEVEL", "3", "OFF 1 2 3 4 5");
        prop("BRACKET_PICT_POPART", "OFF", "OFF ON");
        prop("ART_EFFECT_TYPE_POPART", "TYPE1", "TYPE1 TYPE2");
        prop("ART_EFFECT_HYBRID_POPART", "OFF", "OFF FANTASIC_FOCUS TOY_PHOTO WHITE_EDGE FRAME_JAGGY STARLIGHT "
                + "MINIATURE_VERTICAL MINIATURE_HORIZON");
        readOnlyProp("AE_LOCK_STATE", "UNLOCK", "LOCK UNLOCK");
        readOnlyProp("AF_LOCK_STATE", "UNLOCK", "LOCK UNLOCK");
        readOnlyProp("BATTERY_LEVEL", "FULL", "UNKNOWN CHARGE EMPTY WARNING LOW FULL EMPTY_AC SUPPLY_WARNING SUPPLY_LOW SUPPLY_FULL");
        readOnlyProp("OLY_VIEW_ANGLE", "75", "75");
        // The touch areas follow the live-view size; their values are computed in valueOf.
        for (String name : new String[] {"TOUCH_EFFECTIVE_AREA_UPPER_LEFT", "TOUCH_EFFECTIVE_AREA_LOWER_RIGHT",
                "TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT", "TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT"}) {
            readOnlyProp(name, "", "");
        }
        prop("BLE_NAME", "STANDIN", "STANDIN");
        prop("BLE_PSWD", "000000", "000000");
        prop("BLE_PSWD_ENABLE", "OFF", "OFF ON");
    }

    private void prop(String name, String value, String values) {
        properties.put(name, new Property(value, new ArrayList<>(Arrays.asList(values.split(" "))), false));
    }

    private void readOnlyProp(String name, String value, String values) {
        properties.put(name, new Property(value, new ArrayList<>(Arrays.asList(values.split(" "))), true));
    }

    private String valueOf(String name, Property property) {
        if (name.startsWith("TOUCH_")) {
            boolean upperLeft = name.endsWith("UPPER_LEFT");
            boolean ae = name.startsWith("TOUCH_AE_");
            int marginX = ae ? 0 : lvWidth / 16;
            int marginY = ae ? 0 : lvHeight / 12;
            int x = upperLeft ? marginX : lvWidth - 1 - marginX;
            int y = upperLeft ? marginY : lvHeight - 1 - marginY;
            return String.format("%04X%04X", x, y);
        }
        return property.value;
    }

    private List<String> valuesOf(String name, Property property) {
        return name.startsWith("TOUCH_") ? List.of(valueOf(name, property)) : property.values;
    }

    private Property property(String name) {
        Property property = properties.get(name);
        if (property == null) {
            throw new Refusal("INVALID_PROPERTY");
        }
        return property;
    }

    private Response getCamprop(Map<String, String> p, String body) {
        String com = need(p, "com");
        if (com.equals("getlist")) {
            StringBuilder xml = new StringBuilder("<response><get>");
            for (String name : matches("<prop name=\"([^\"]+)\"", body, 1)) {
                xml.append("<prop name=\"").append(name).append("\"><value>")
                        .append(valueOf(name, property(name))).append("</value></prop>");
            }
            return xmlText(xml.append("</get></response>").toString());
        }
        String name = need(p, "propname");
        if (com.equals("get")) {
            return xml("get", "<value>" + valueOf(name, property(name)) + "</value>");
        }
        oneOf(com, "desc");
        if (name.equals("desclist")) {
            StringBuilder xml = new StringBuilder("<desclist>");
            for (String each : properties.keySet()) {
                xml.append(describe(each));
            }
            return xmlText(xml.append("</desclist>").toString());
        }
        return xmlText(describe(name));
    }

    private String describe(String name) {
        Property property = property(name);
        return "<desc><propname>" + name + "</propname><attribute>" + (property.readOnly ? "get" : "getset")
                + "</attribute><value>" + valueOf(name, property) + "</value><enum>"
                + String.join(" ", valuesOf(name, property)) + "</enum></desc>";
    }

    private Response setCamprop(Map<String, String> p, String body) {
        String com = need(p, "com");
        if (com.equals("set")) {
            List<String> values = matches("<value>([^<]*)</value>", body, 1);
            if (values.isEmpty()) {
                throw new Refusal("INVALID_PARAMETER");
            }
            setValue(need(p, "propname"), values.get(0));
            return ok();
        }
        oneOf(com, "setlist");
        List<String> refused = new ArrayList<>();
        Matcher matcher = Pattern.compile("<prop name=\"([^\"]+)\"><value>([^<]*)</value></prop>").matcher(body);
        while (matcher.find()) {
            try {
                setValue(matcher.group(1), matcher.group(2));
            } catch (Refusal refusal) {
                refused.add(matcher.group(1));
            }
        }
        if (refused.isEmpty()) {
            return xmlText("<response></response>");
        }
        StringBuilder xml = new StringBuilder("<response><notset>");
        for (String name : refused) {
            xml.append("<prop name=\"").append(name).append("\"/>");
        }
        return xmlText(xml.append("</notset></response>").toString());
    }

    private void setValue(String name, String value) {
        Property property = property(name);
        if (property.readOnly) {
            throw new Refusal("READ_ONLY_PROPERTY");
        }
        if (!property.values.contains(value)) {
            throw new Refusal("INVALID_VALUE");
        }
        if (!value.equals(property.value)) {
            property.value = value;
            later(0, () -> pushEvent(EVENT_PROPERTY_CHANGED, "<prop>" + name + "</prop>"));
        }
    }

    private void setInternal(String name, String value, int eventId) {
        Property property = property(name);
        if (!value.equals(property.value)) {
            property.value = value;
            later(0, () -> pushEvent(eventId, eventId == EVENT_PROPERTY_CHANGED ? "<prop>" + name + "</prop>" : null));
        }
    }

    // endregion

    // region Live view, shooting and zoom

    private void setLiveViewQuality(String lvqty) {
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(lvqty);
        if (!matcher.find()) {
            throw new Refusal("INVALID_PARAMETER");
        }
        int width = Integer.parseInt(matcher.group(1));
        int height = Integer.parseInt(matcher.group(2));
        if (width < 16 || height < 16 || width > 1280 || height > 960) {
            throw new Refusal("INVALID_PARAMETER");
        }
        lvWidth = width;
        lvHeight = height;
    }

    private Response takeMisc(Map<String, String> p) {
        String com = need(p, "com");
        requireMode("rec");
        switch (com) {
            case "startliveview":
                int port = Integer.parseInt(need(p, "port"));
                stopLiveView();
                liveView = new StandInStreams.LiveView(this, port);
                return ok();
            case "stopliveview":
                stopLiveView();
                return ok();
            case "changelvqty":
                setLiveViewQuality(need(p, "lvqty"));
                return xml("result", "OK");
            case "getlastjpg":
                return jpegResponse(required(lastJpeg));
            case "getrecview":
                return jpegResponse(required(lastRecview));
            case "newctrlzoom":
                return zoom(p);
            case "newdigizoomscope":
                return xmlText("<response><minimum>1.0</minimum><maximum>4.0</maximum></response>");
            case "newctrldigizoom":
                int scope = Integer.parseInt(need(p, "scope"));
                if (scope < 10 || scope > 40) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                digitalZoom = scope / 10.0f;
                return xml("result", "OK");
            default:
                throw new Refusal("INVALID_PARAMETER");
        }
    }

    private Response zoom(Map<String, String> p) {
        String ctrl = oneOf(need(p, "ctrl"), "start", "stop");
        if (ctrl.equals("stop")) {
            if (zoomDirection != null) {
                float moved = (System.currentTimeMillis() - zoomStartMillis) / 100.0f;
                focalLength = clampFocal(focalLength + (zoomDirection.equals("tele") ? moved : -moved));
                zoomDirection = null;
                later(0, () -> pushEvent(EVENT_END_ZOOMING, null));
            }
            return xml("result", "OK");
        }
        String dir = oneOf(need(p, "dir"), "wide", "tele", "fix");
        if (dir.equals("fix")) {
            focalLength = clampFocal(Float.parseFloat(need(p, "focallen")));
            later(100, () -> pushEvent(EVENT_END_ZOOMING, null));
        } else {
            need(p, "method");
            zoomDirection = dir;
            zoomStartMillis = System.currentTimeMillis();
        }
        return xml("result", "OK");
    }

    private static float clampFocal(float value) {
        return Math.max(WIDE_FOCAL_LENGTH, Math.min(TELE_FOCAL_LENGTH, value));
    }

    private Response takeMotion(Map<String, String> p) {
        String com = need(p, "com");
        requireMode("rec");
        switch (com) {
            case "newstarttake": {
                if (p.containsKey("upperlimit")) {
                    Integer.parseInt(p.get("upperlimit"));
                }
                focus(p.containsKey("point") ? p.get("point") : afPoint);
                later(0, () -> pushEvent(EVENT_READY_CAPTURING, null));
                return ok();
            }
            case "newstoptake":
                shoot();
                return ok();
            case "newstartmovietake":
                if (movieStartMillis >= 0) {
                    throw new Refusal("INVALID_STATE");
                }
                movieStartMillis = System.currentTimeMillis();
                return ok();
            case "newstopmovietake": {
                if (!endMovie()) {
                    throw new Refusal("INVALID_STATE");
                }
                return ok();
            }
            case "newassignafframe":
                parsePoint(need(p, "point"));
                afPoint = p.get("point");
                return ok();
            case "newreleaseafframe":
                afPoint = null;
                return ok();
            case "newexecaflock":
                setInternal("AF_LOCK_STATE", "LOCK", EVENT_PROPERTY_CHANGED);
                focus(afPoint);
                return ok();
            case "newreleaseaflock":
                setInternal("AF_LOCK_STATE", "UNLOCK", EVENT_UNLOCKED_AUTO_FOCUS);
                return ok();
            case "newassignaeframe":
                parsePoint(need(p, "point"));
                // The AE point is only checked for form and then dropped, and newreleaseaeframe
                // does nothing, so neither changes anything this class reports. On a camera the AE
                // frame moves where exposure is metered.
                return ok();
            case "newreleaseaeframe":
                return ok();
            case "newexecaelock":
                setInternal("AE_LOCK_STATE", "LOCK", EVENT_PROPERTY_CHANGED);
                return ok();
            case "newreleaseaelock":
                setInternal("AE_LOCK_STATE", "UNLOCK", EVENT_UNLOCKED_AUTO_EXPOSURE);
                return ok();
            default:
                throw new Refusal("INVALID_PARAMETER");
        }
    }

    // region Recording trait: focusing and the end of a movie

    /** Focuses at the point (live-view pixels "XXXXxYYYY", null = centre) and pushes EndFocusing. */
    private void focus(String point) {
        // Focusing here cannot fail: the result is the literal ok, and the frame is an eighth of
        // the live view's width and height around the point. A camera instead reports a failed
        // focus when it cannot lock.
        int[] xy = point != null ? parsePoint(point) : new int[] {lvWidth / 2, lvHeight / 2};
        int w = Math.max(1, lvWidth / 8);
        int h = Math.max(1, lvHeight / 8);
        int x = Math.max(0, Math.min(lvWidth - w, xy[0] - w / 2));
        int y = Math.max(0, Math.min(lvHeight - h, xy[1] - h / 2));
        String focus = "<root><result>ok</result><location>" + x + "x" + y + "</location><size>" + w + "x" + h
                + "</size></root>";
        later(50, () -> pushEvent(EVENT_END_FOCUSING, focus));
    }

    /**
     * Ends the movie being recorded (also as a camera that stops by itself, e.g. when its card is
     * full): stores it and pushes EndCapturingVideo. False when no movie is being recorded.
     */
    public synchronized boolean endMovie() {
        if (movieStartMillis < 0) {
            return false;
        }
        double seconds = Math.max(1, Math.round((System.currentTimeMillis() - movieStartMillis) / 1000.0));
        movieStartMillis = -1;
        addMovie(nextFileName("MOV"), seconds);
        later(0, () -> pushEvent(EVENT_END_CAPTURING_VIDEO, null));
        return true;
    }

    public synchronized boolean isRecordingMovie() {
        return movieStartMillis >= 0;
    }

    // endregion

    /** One exposure: adds a JPEG to the folder and pushes the capture events. */
    private void shoot() {
        if (!cardMounted && getPropertyValue("DESTINATION_FILE").equals("DESTINATION_FILE_MEDIA")) {
            throw new Refusal("NO_MEDIA");
        }
        // Every still is rendered at 1280x960 from a counter seed, whatever IMAGESIZE,
        // ASPECT_RATIO, exposure or art filter say. A camera's file follows those settings.
        String path = addJpeg(nextFileName("JPG"));
        MediaFile file = files.get(path);
        lastJpeg = file.data;
        lastRecview = StandInStreams.jpeg(lvWidth, lvHeight, file.seed, 0);
        boolean toPhone = getPropertyValue("DESTINATION_FILE").equals("DESTINATION_FILE_WIFI");
        boolean recview = getPropertyValue("RECVIEW").equals("ON");
        later(0, () -> pushEvent(EVENT_BEGIN_CAPTURING, null));
        later(20, () -> pushEvent(EVENT_END_CAPTURING, null));
        if (toPhone) {
            later(0, () -> pushEvent(EVENT_REQUIRED_SAVING_IMAGE, null));
        }
        if (recview) {
            later(0, () -> pushEvent(EVENT_CREATED_RECVIEW, null));
        }
        later(0, () -> pushEvent(EVENT_FINISHED, null));
    }

    private String nextFileName(String extension) {
        for (int n = 1; ; n++) {
            String name = String.format("P%07d.%s", 1010000 + n, extension);
            if (!files.containsKey(MEDIA_FOLDER + "/" + name.replace("." + extension, ".JPG"))
                    && !files.containsKey(MEDIA_FOLDER + "/" + name.replace("." + extension, ".MOV"))) {
                return name;
            }
        }
    }

    private Response magnify(String cgi, Map<String, String> p) {
        requireMode("rec");
        switch (cgi) {
            case "start_lv":
                magnifyScale = Integer.parseInt(need(p, "scale"));
                oneOf(magnifyScale + "", "5", "7", "10", "14");
                int[] xy = oneOf(need(p, "assign"), "available", "invalid").equals("available")
                        ? parsePoint(need(p, "point")) : new int[] {lvWidth / 2, lvHeight / 2};
                magnifyX = xy[0];
                magnifyY = xy[1];
                return lvLocation();
            case "get_lvlocation":
                requireMagnifying();
                return lvLocation();
            case "exec_lvscroll":
                requireMagnifying();
                if (p.containsKey("scale")) {
                    magnifyScale = Integer.parseInt(oneOf(p.get("scale"), "5", "7", "10", "14"));
                } else {
                    String direct = need(p, "direct");
                    int stepX = lvWidth / 10;
                    int stepY = lvHeight / 10;
                    switch (direct) {
                        case "up": magnifyY -= stepY; break;
                        case "down": magnifyY += stepY; break;
                        case "left": magnifyX -= stepX; break;
                        case "right": magnifyX += stepX; break;
                        default: throw new Refusal("INVALID_PARAMETER");
                    }
                }
                return ok();
            default:
                magnifyScale = 0;
                return ok();
        }
    }

    private void requireMagnifying() {
        if (magnifyScale == 0) {
            throw new Refusal("INVALID_STATE");
        }
    }

    private Response lvLocation() {
        int w = Math.max(1, lvWidth * 10 / magnifyScale / 10);
        int h = Math.max(1, lvHeight * 10 / magnifyScale / 10);
        magnifyX = Math.max(w / 2, Math.min(lvWidth - w / 2, magnifyX));
        magnifyY = Math.max(h / 2, Math.min(lvHeight - h / 2, magnifyY));
        return xmlText("<response><overallviewsize>" + lvWidth + "x" + lvHeight + "</overallviewsize><displayarearect>"
                + (magnifyX - w / 2) + "," + (magnifyY - h / 2) + "," + w + "," + h + "</displayarearect></response>");
    }

    /** The status extensions of a live-view frame, computed from the state (gaps/stream.md §3.1). */
    synchronized byte[] liveViewStatus() {
        StandInStreams.Extension ext = new StandInStreams.Extension();
        ext.u32(3, cardMounted ? 0x03 | (unusedCapacity() <= 0 ? 0x04 : 0) : 0);
        ext.u32(4, 1);
        ext.u32(5, remainingShots());
        String shutter = getPropertyValue("SHUTTER");
        int num = 1;
        int den;
        if (shutter.endsWith("\"")) {
            num = Math.round(Float.parseFloat(shutter.substring(0, shutter.length() - 1)) * 10);
            den = 10;
        } else {
            den = Integer.parseInt(shutter);
        }
        // "maximum" carries the longest exposure (60 s), "minimum" the shortest (1/4000 s).
        ext.u16(8, 60, 1, 1, 4000, num, den);
        int aperture = Math.round(Float.parseFloat(getPropertyValue("APERTURE")) * 10);
        ext.u32(9, 220, 35, aperture);
        int exprev = Math.round(Float.parseFloat(getPropertyValue("EXPREV")) * 10);
        ext.u32(10, 30, -30, exprev);
        String iso = getPropertyValue("ISO");
        boolean autoIso = iso.equals("Auto");
        // Auto ISO reports a fixed 400 here, where a camera reports the sensitivity it actually
        // chose.
        long isoValue = autoIso ? 400 : iso.equals("Low") ? 65534 : Long.parseLong(iso);
        ext.u32(12, isoValue, (autoIso ? 1L : 0L) << 16, 0);
        ext.u16(16, 0, 0);
        String focus = getPropertyValue("FOCUS_STILL");
        ext.u16(17, focus.equals("FOCUS_MF") ? 2 : 0);
        ext.u16(18, 0, Math.round(WIDE_FOCAL_LENGTH), Math.round(focalLength), Math.round(TELE_FOCAL_LENGTH));
        long movieSeconds = remainingMovieSeconds();
        ext.u32(106, movieSeconds & 0xFFFFFFFFL, (movieSeconds >>> 32) << 16);
        // Level gauge: roll and pitch valid, landscape, roll 1.2 and pitch 0.5 degrees.
        ext.u32(107, 3L << 16, 12, 5);
        // The level gauge above is fixed at landscape with roll 1.2 and pitch 0.5. Face slot 0
        // holds a fixed rectangle whenever face scan is on, whether or not anything is in view,
        // while a camera fills both from its sensors and the faces it detects.
        boolean faces = !getPropertyValue("FACE_SCAN").equals("FACE_SCAN_OFF");
        for (int slot = 0; slot < 8; slot++) {
            if (slot == 0 && faces) {
                ext.u16(108, lvWidth * 3 / 8, lvHeight / 4, lvWidth / 4, lvHeight / 3);
            } else {
                ext.u16(108 + slot, 0, 0, 0, 0);
            }
        }
        return ext.bytes();
    }

    private void stopLiveView() {
        if (liveView != null) {
            liveView.stop();
            liveView = null;
        }
    }

    // endregion

    // region Content

    private Response wholeFile(String path) {
        MediaFile file = files.get(path);
        if (file == null) {
            return new Response(404, "text/plain", "Not Found".getBytes());
        }
        return new Response(200, file.movie ? "video/quicktime" : "image/jpeg", file.data);
    }

    private Response imageList(String dir) {
        StringBuilder list = new StringBuilder("VER_100\r\n");
        if (dir.equals("/DCIM")) {
            TreeSet<String> folders = new TreeSet<>();
            for (MediaFile file : files.values()) {
                if (file.directory().startsWith("/DCIM/")) {
                    folders.add(file.directory().substring("/DCIM/".length()));
                }
            }
            for (String folder : folders) {
                list.append(listLine("/DCIM", folder, 0, 0x10, LocalDateTime.now()));
            }
        } else {
            boolean found = false;
            for (MediaFile file : files.values()) {
                if (file.directory().equals(dir)) {
                    found = true;
                    list.append(listLine(dir, file.name(), file.data.length, file.protect ? 0x01 : 0x00, file.time));
                }
            }
            if (!found && !dir.equals(MEDIA_FOLDER)) {
                throw new Refusal("NOT_FOUND");
            }
        }
        return new Response(200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** directory,filename,size,attribute,date,time with FAT-encoded date and time, CRLF. */
    private static String listLine(String dir, String name, long size, int attribute, LocalDateTime time) {
        int date = ((time.getYear() - 1980) << 9) | (time.getMonthValue() << 5) | time.getDayOfMonth();
        int clock = (time.getHour() << 11) | (time.getMinute() << 5) | (time.getSecond() / 2);
        return dir + "," + name + "," + size + "," + attribute + "," + date + "," + clock + "\r\n";
    }

    private MediaFile file(Map<String, String> p) {
        return file(need(p, "DIR"));
    }

    private MediaFile file(String path) {
        MediaFile file = files.get(path);
        if (file == null) {
            throw new Refusal("NOT_FOUND");
        }
        return file;
    }

    private Response thumbnail(MediaFile file) {
        Response response = jpegResponse(StandInStreams.jpeg(160, 120, file.seed, 0));
        response.headers.put("X-Rotation-Info", "1");
        if (file.movie) {
            response.headers.put("X-Movie-Sec", String.valueOf(Math.round(file.playtime)));
        }
        return response;
    }

    /** Fast transfer (code 1 whole file, 2 resized, 3 screennail); null answers status 1. */
    byte[] fastTransfer(int code, String parameter) {
        requestLog.add("FAST " + code + " " + parameter);
        synchronized (this) {
            try {
                if (code == 1) {
                    return file(parameter).data;
                }
                Map<String, String> p = new LinkedHashMap<>();
                for (String pair : parameter.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                MediaFile file = file(p);
                if (code == 3) {
                    return StandInStreams.jpeg(1024, 768, file.seed, 0);
                }
                if (code == 2 && !file.movie) {
                    int size = Integer.parseInt(oneOf(need(p, "size"), "1024", "1600", "1920", "2048"));
                    return StandInStreams.jpeg(size, size * 3 / 4, file.seed, 0);
                }
                return null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private Response imageInfo(MediaFile file) {
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("filename", file.name());
        info.put("filesize", String.valueOf(file.data.length));
        info.put("protect", file.protect ? "ON" : "OFF");
        info.put("shootingdatetime", file.time.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")));
        if (!file.movie) {
            info.put("width", String.valueOf(STILL_WIDTH));
            info.put("height", String.valueOf(STILL_HEIGHT));
            info.put("Orientation", "1");
        }
        return xmlMap("response", info);
    }

    private Response movieInfo(MediaFile file) {
        if (!file.movie) {
            throw new Refusal("NOT_MOVIE");
        }
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("playtime", String.valueOf(Math.round(file.playtime)));
        // Every movie reports 1920x1080 whatever QUALITY_MOVIE was during recording, while a
        // camera reports the size the movie was recorded at.
        info.put("moviesize", "1920x1080");
        info.put("filesize", String.valueOf(file.data.length));
        info.put("shootingdatetime", file.time.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")));
        return xmlMap("response", info);
    }

    // Playback maintenance: erase, protect, erase-all and format answer <result>ok</result> in lower
    // case, as the CGI layer's comments show.
    private Response erase(MediaFile file) {
        if (file.protect) {
            throw new Refusal("PROTECTED");
        }
        files.remove(file.path);
        return xml("result", "ok");
    }

    private Response protect(Map<String, String> p) {
        boolean protect = oneOf(need(p, "com"), "protect", "unprotect").equals("protect");
        file(p).protect = protect;
        return xml("result", "ok");
    }

    private Response releaseAllProtect() {
        for (MediaFile file : files.values()) {
            file.protect = false;
        }
        longOperation(EVENT_END_UNPROTECTING_ALL_DATA);
        return xml("result", "ok");
    }

    private Response eraseAll(boolean format) {
        if (!cardMounted) {
            throw new Refusal("NO_MEDIA");
        }
        files.values().removeIf(file -> format || !file.protect);
        longOperation(format ? EVENT_END_FORMATING_CARD : EVENT_END_ERASING_ALL_DATA);
        return xml("result", "ok");
    }

    /** ProgressRate 0..3 of 3, then the operation's end event. */
    private void longOperation(int endEventId) {
        for (int step = 0; step <= 3; step++) {
            String progress = "<processing>" + step + "/3</processing>";
            later(30, () -> pushEvent(EVENT_PROGRESS_RATE, progress));
        }
        later(0, () -> pushEvent(endEventId, null));
    }

    private Response editing(String cgi, Map<String, String> p, String body) {
        switch (cgi) {
            case "edit_raw": {
                MediaFile file = file(p);
                boolean store = oneOf(need(p, "method"), "preview", "store").equals("store");
                if (file.movie || body.isEmpty()) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                rawEditPreview = StandInStreams.jpeg(1024, 768, file.seed + 100, 0);
                if (store) {
                    addJpeg(nextFileName("JPG"));
                }
                longOperation(EVENT_END_EDITING_RAW_IMAGE);
                return ok();
            }
            case "get_raweditprev":
                return jpegResponse(required(rawEditPreview));
            case "store_editmovie":
                if (body.isEmpty()) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                editedMovie = addMovie(nextFileName("MOV"), 3);
                longOperation(EVENT_END_EDITING_VIDEO);
                return ok();
            case "cancel_editmovie":
                // Playback: a cancelled edit leaves no movie behind.
                if (editedMovie == null) {
                    throw new Refusal("INVALID_STATE");
                }
                files.remove(editedMovie);
                editedMovie = null;
                return ok();
            default:
                return ok();
        }
    }

    private Response writeBack(String cgi, Map<String, String> p, byte[] body) {
        final long maxDataSize = 10 * 1024 * 1024;
        switch (cgi) {
            case "get_writebacksize":
                return xmlText("<response><maxdatasize>" + maxDataSize + "</maxdatasize><maxresolution>4608x3456"
                        + "</maxresolution></response>");
            case "get_writeenablenum":
                long size = Long.parseLong(need(p, "size"));
                long count = size <= 0 ? 0 : unusedCapacity() / size;
                return xmlText("<response><num>" + count + "</num></response>");
            default:
                need(p, "createdatetime");
                need(p, "modifydatetime");
                if (body == null || body.length == 0 || body.length > maxDataSize) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                addFile(MEDIA_FOLDER + "/" + nextFileName("JPG"), body);
                // Playback: the transfer reports its progress before EndWriteBackTransfer.
                longOperation(EVENT_END_WRITE_BACK_TRANSFER);
                return ok();
        }
    }

    private Response gps(String cgi, Map<String, String> p, String body) {
        switch (cgi) {
            case "get_gpsdivunit":
                return xml("divunit", "1");
            case "req_storegpsinfo":
                String date = need(p, "date");
                boolean append = oneOf(need(p, "mode"), "append", "new").equals("append");
                gpsLogs.put(date, (append ? gpsLogs.getOrDefault(date, "") : "") + body);
                return ok();
            default: {
                // Attaches the log to every still image; answers the files it changed.
                StringBuilder list = new StringBuilder("VER_100\r\n");
                for (MediaFile file : files.values()) {
                    if (!file.movie && !body.isEmpty()) {
                        list.append(listLine(file.directory(), file.name(), file.data.length, 0, file.time));
                    }
                }
                return new Response(200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private long unusedCapacity() {
        long used = 0;
        for (MediaFile file : files.values()) {
            used += file.data.length;
        }
        // The card is a fixed 8,000,000,000 bytes less the size of the files held, and 0 when
        // unmounted, rather than the capacity of an actual card.
        return cardMounted ? Math.max(0, CARD_CAPACITY - used) : 0;
    }

    private long remainingShots() {
        // Remaining shots count 8,000,000 bytes per shot, and remaining movie seconds 3,000,000
        // bytes each, whatever the image size, compression or movie quality. A camera's counts
        // depend on those settings.
        return unusedCapacity() / 8_000_000L;
    }

    private long remainingMovieSeconds() {
        return unusedCapacity() / 3_000_000L;
    }

    // endregion

    // region Movie streaming and firmware

    private Response movieStreaming(String cgi, Map<String, String> p) {
        switch (cgi) {
            case "ready_moviestream":
                movieAudioMethod = oneOf(need(p, "audiomethod"), "RTP");
                movieVideoMethod = oneOf(need(p, "videomethod"), "RTP");
                movieAudioPort = Integer.parseInt(need(p, "audioport"));
                movieVideoPort = Integer.parseInt(need(p, "videoport"));
                return ok();
            case "start_moviestream": {
                requireMode("playstream");
                if (movieAudioMethod == null) {
                    throw new Refusal("INVALID_STATE");
                }
                MediaFile file = file(p);
                if (!file.movie) {
                    throw new Refusal("NOT_MOVIE");
                }
                oneOf(need(p, "audiocodec"), "pcm");
                oneOf(need(p, "videocodec"), "jpeg");
                stopMovieStream();
                movieStream = new StandInStreams.MovieStream(this, movieAudioPort, movieVideoPort, file.playtime, file.seed);
                return ok();
            }
            case "exit_moviestream":
                movieAudioMethod = null;
                movieVideoMethod = null;
                stopMovieStream();
                return ok();
            default:
                stopMovieStream();
                return ok();
        }
    }

    private void stopMovieStream() {
        if (movieStream != null) {
            movieStream.stop();
            movieStream = null;
        }
    }

    void movieStreamEnded(StandInStreams.MovieStream stream) {
        synchronized (this) {
            if (movieStream != stream) {
                return;
            }
            movieStream = null;
        }
        later(0, () -> pushEvent(EVENT_END_PLAYING_VIDEO, null));
    }

    private Response firmware(String cgi, Map<String, String> p, byte[] body) {
        switch (cgi) {
            case "fwup_updatemode":
                return xmlText("<response><mode>" + runMode + "</mode></response>");
            case "fwup_getversions":
                return xmlText("<response><fwversion>1.2</fwversion><lensfwversion>1.1</lensfwversion></response>");
            case "fwup_sendinfo":
                firmwareSize = Long.parseLong(need(p, "ObjectCompressSize"));
                firmwareData.reset();
                firmwareStatus = 1;
                return ok();
            case "fwup_sendsplit":
                if (firmwareSize < 0 || Long.parseLong(need(p, "OffsetPos")) != firmwareData.size()
                        || body == null || Integer.parseInt(need(p, "Byte")) != body.length) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                firmwareData.write(body, 0, body.length);
                return ok();
            case "fwup_check":
                if (firmwareSize < 0 || firmwareData.size() != firmwareSize) {
                    throw new Refusal("INVALID_FIRMWARE");
                }
                firmwareStatus = 2;
                return ok();
            case "fwup_getfirmstatus":
                return xmlText("<response><status>" + firmwareStatus + "</status></response>");
            case "fwup_update":
                if (firmwareStatus != 2) {
                    throw new Refusal("INVALID_STATE");
                }
                // The update only moves the status to 3 and installs nothing, so fwup_getversions
                // keeps answering 1.2. A camera that updates then reports its new firmware.
                firmwareStatus = 3;
                return ok();
            default:
                return null;
        }
    }

    // endregion

    // region Helpers

    /** Runs an event push on the event thread after the answer has gone out (delay in ms). */
    private void later(long delayMillis, Runnable action) {
        final boolean waitForConnection = pushEventStarted;
        if (events == null) {
            events = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "standin-events");
                thread.setDaemon(true);
                return thread;
            });
        }
        events.execute(() -> {
            try {
                Thread.sleep(20 + delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (waitForConnection) {
                servers.awaitEventConnection(2000);
            }
            action.run();
        });
    }

    private void requireMode(String mode) {
        if (!runMode.equals(mode)) {
            throw new Refusal("INVALID_STATE");
        }
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal("INVALID_PARAMETER");
        }
        return value;
    }

    private static String oneOf(String value, String... allowed) {
        if (!Arrays.asList(allowed).contains(value)) {
            throw new Refusal("INVALID_PARAMETER");
        }
        return value;
    }

    private static byte[] required(byte[] data) {
        if (data == null) {
            throw new Refusal("NOT_FOUND");
        }
        return data;
    }

    private static int[] parsePoint(String point) {
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(point);
        if (!matcher.find()) {
            throw new Refusal("INVALID_PARAMETER");
        }
        return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
    }

    private static List<String> matches(String regex, String text, int group) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(group));
        }
        return found;
    }

    private static Response ok() {
        return new Response(200, "text/plain", new byte[0]);
    }

    private static Response refused(String code) {
        return xmlText(520, "<errorcode>" + code + "</errorcode>");
    }

    private static Response jpegResponse(byte[] jpeg) {
        return new Response(200, "image/jpeg", jpeg);
    }

    private static Response xml(String root, String inner) {
        return xmlText("<" + root + ">" + inner + "</" + root + ">");
    }

    private static Response xmlMap(String root, Map<String, String> children) {
        StringBuilder inner = new StringBuilder();
        for (Map.Entry<String, String> child : children.entrySet()) {
            inner.append('<').append(child.getKey()).append('>').append(child.getValue())
                    .append("</").append(child.getKey()).append('>');
        }
        return xml(root, inner.toString());
    }

    private static Response xmlText(String rootElement) {
        return xmlText(200, rootElement);
    }

    private static Response xmlText(int status, String rootElement) {
        return new Response(status, "text/xml", ("<?xml version=\"1.0\"?>" + rootElement).getBytes(StandardCharsets.UTF_8));
    }

    // endregion

    /** Starts a stand-in on the given ports (default 0 = free ones) and prints them. */
    public static void main(String[] args) throws Exception {
        StandInCamera camera = new StandInCamera();
        camera.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in camera on 127.0.0.1: http=" + camera.getHttpPort() + " event=" + camera.getEventPort()
                + " fasttransfer=" + FAST_TRANSFER_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        Thread.currentThread().join();
    }
}
