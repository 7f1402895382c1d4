/*
 * Keeps the Wi-Fi CGI layer it extends and replaces only its transport. executeHttpRequest
 * flattens each HTTP request into a text line plus an optional body. transact writes that to the
 * command characteristic and blocks until onNotification has put the length-prefixed reply back
 * together, and the reply is then rebuilt into an HttpResponse. The Bluetooth-only requests skip
 * HTTP and reach transact through request. open must run first, on a connected link; commands that
 * need Wi-Fi throw without sending anything.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * The command session over Bluetooth LE. It is the Wi-Fi session with another transport: every
 * CGI request is sent as a text line over the command characteristic of {@link BluetoothConnection}
 * and its reply is turned back into the HTTP response the CGI layer reads (the framing is described
 * there). The Bluetooth-only requests (wakeup, password, Bluetooth name) are sent the same way.
 */
class BluetoothLeSession extends WifiConnection implements BluetoothConnection.Listener {

    /**
     * Volatile because close clears it while transact may read it on another thread. null means
     * the session is not open, and transact then fails at once.
     */
    private volatile BluetoothConnection connection;

    /**
     * The reply being received, its announced body length (-1 until the length has arrived) and
     * whether one is still awaited. Guarded by reply itself.
     */
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    /**
     * Decoded from the first four reply bytes as a big-endian length. The reply is complete once
     * the buffer holds 4 + replyLength bytes.
     */
    private int replyLength = -1;
    private boolean replying;

    /**
     * Opens the session on a connected link.
     */
    public void open(BluetoothConnection connection) throws CameraCommandException {
        // The session never connects the link itself, so it accepts only a link that is already
        // connected.
        if (!connection.isConnected()) {
            throw new CameraCommandException("The Bluetooth LE connection is not connected.");
        }
        this.connection = connection;
        // Registered before the CGI layer opens, so the session is already on the link when the
        // first request is sent.
        connection.addListener(this);
        // This prepares the CGI layer; its HTTP client is never used.
        open();
    }

    @Override
    public boolean close() {
        // The field is copied to a local first, so a second close running at the same time cannot
        // null it between the check and removeListener.
        BluetoothConnection connection = this.connection;
        if (connection != null) {
            connection.removeListener(this);
            // The session detaches from the link but never calls disconnect, so the link stays up
            // for the event and live-view receivers.
            this.connection = null;
        }
        return super.close();
    }

    // Bluetooth-only requests

    /**
     * Wakes the camera up; "Denied" means a password must be authenticated first.
     */
    public String wakeup(int mode, double timeout) throws CameraCommandException {
        // The result is the content of a 200 reply. Any other status throws a
        // CameraCommandException from request.
        return request("wakeup?mode=" + mode, timeout);
    }

    /**
     * The flag is passed on to the camera as is.
     */
    public void authenticate(String password, boolean flag, double timeout) throws CameraCommandException {
        // encode URL-encodes the password so that an & or = inside it cannot split the query; the
        // flag is sent as true or false.
        request("authenticate?password=" + encode(password) + "&flag=" + flag, timeout);
    }

    /**
     * "ON" when the camera asks for a password.
     */
    public String inquirePasswordSetting(double timeout) throws CameraCommandException {
        return request("inquire_pswdsetting", timeout);
    }

    public String getBleName(double timeout) throws CameraCommandException {
        return request("get_blename", timeout);
    }

    public String getBlePassword(double timeout) throws CameraCommandException {
        return request("get_blepswd", timeout);
    }

    public String getBlePasswordEnable(double timeout) throws CameraCommandException {
        return request("get_blepswdenable", timeout);
    }

    public void setBleName(String name, double timeout) throws CameraCommandException {
        request("set_blename?name=" + encode(name), timeout);
    }

    /**
     * Sets the password; with enable true the camera asks for it from then on.
     */
    public void setBlePassword(String password, boolean enable, double timeout) throws CameraCommandException {
        // The password is URL-encoded as in authenticate, and enable is sent as true or false.
        request("set_blepswd?pswd=" + encode(password) + "&enable=" + enable, timeout);
    }

    public void disableBlePassword(double timeout) throws CameraCommandException {
        request("disable_blepswd", timeout);
    }

    // Commands OLYCamera and the property trait reach only over Wi-Fi (they check the transport first)

    @Override
    public String getConnectMode(double timeout) throws CameraCommandException {
        // This and the following overrides throw at once without touching the link, so none of
        // them ever reaches transact.
        throw needsWifi();
    }

    @Override
    public void registerEventPort(int port, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void unregisterEventPort(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void setGeolocation(boolean valid, String location, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String changeLiveViewSize(SizeParameter liveViewSize, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void setPropertyValues(Map<String, String> values, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    // The traits' commands that need Wi-Fi (each trait checks the transport first)

    @Override
    public String startDrivingZoomLens(String direction, String speed, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String startDrivingZoomLensToFocalLength(float focalLength, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> getDigitalZoomScaleRange(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String changeDigitalZoomScale(int scope, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> startMagnifyingLiveView(float scale, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> startMagnifyingLiveView(float scale, Point point, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void changeMagnifyingLiveViewScale(float scale, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void scrollMagnifyingLiveView(String direction, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> getMagnifyingLiveViewArea(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadLastCapturedImage(double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void setAutoFocusPoint(Point point, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void setAutoExposurePoint(Point point, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public List<OLYCameraFileInfo> getContentList(String directory, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadContentThumbnail(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadContentScreennail(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadContent(String path, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadResizedImage(String path, float size, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public int countNumberOfContents(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> inquireImageInformation(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> inquireMovieInformation(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> getWriteBackLimits(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public int countWritableImages(int dataSize, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void uploadImage(byte[] jpeg, Date createdAt, Date modifiedAt, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void developRawImage(String path, String editXml, boolean preview, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public OLYCameraImage downloadRawEditPreview(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void editVideo(String editXml, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void cancelVideoEditing(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String protectContent(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String unprotectContent(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String unprotectAllContents(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String eraseContent(String path, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String eraseAllContents(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String formatMedia(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void storeGpsLog(String gpsLog, boolean append, Date date, TimeZone timeZone, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public List<OLYCameraFileInfo> attachGpsTag(String gpsLog, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String resetWifiPassword(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String changeWifiPassword(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void resetLevelGauge(String mode, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String performPixelMapping(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void restoreFactorySettings(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public Map<String, Object> inquireFirmwareInformation(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String changeToFirmwareUpdateMode(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void sendFirmwareSize(int size, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void sendFirmwareSplit(int offset, byte[] data, double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void checkFirmware(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public String getFirmwareStatus(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    @Override
    public void updateFirmware(double timeout) throws CameraCommandException {
        throw needsWifi();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw needsWifi(), which the
     * compiler accepts as the end of a method that must return a value.
     */
    private static CameraCommandException needsWifi() {
        return new CameraCommandException("The command requires a connection over Wi-Fi.");
    }

    // Transport

    /**
     * Sends the CGI request as a request line and builds the HTTP response from the reply.
     */
    @Override
    protected HttpResponse executeHttpRequest(HttpUriRequest request) throws IOException {
        URI uri = request.getURI();
        // The leading slash is cut and the query stays URL-encoded, so /name.cgi?k=v becomes
        // name.cgi?k=v.
        String line = uri.getRawPath().substring(1);
        if (uri.getRawQuery() != null) {
            line += "?" + uri.getRawQuery();
        }

        byte[] body = null;
        // Only requests with an entity, such as a POST, carry a body; it is sent after a newline
        // following the request line.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                body = EntityUtils.toByteArray(entity);
            }
        }

        // The HTTP socket timeout set on the request limits the wait for the reply. When none is
        // set, the wait is 10000 ms.
        long timeoutMillis = request.getParams().getIntParameter("http.socket.timeout", 10000);
        byte[] replyBody = transact(line, body, timeoutMillis);

        // "<status> <content type>\n<content>"
        int newline = indexOf(replyBody, (byte) '\n');
        // Without a newline the whole reply is taken as the head, and the content becomes empty.
        String head = new String(replyBody, 0, newline < 0 ? replyBody.length : newline, StandardCharsets.UTF_8);
        int space = head.indexOf(' ');
        int status;
        try {
            // With no space the whole head must be the status, as in "404", while "200 text/xml"
            // gives 200. A status that is not a number is raised as an IOException, like a
            // transport failure.
            status = Integer.parseInt(space < 0 ? head : head.substring(0, space));
        } catch (NumberFormatException e) {
            throw new IOException("The camera sent a broken reply over Bluetooth LE.");
        }

        // The reason phrase is left null, since the reply carries only the code.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
        ByteArrayEntity entity = new ByteArrayEntity(newline < 0 ? new byte[0] : Arrays.copyOfRange(replyBody, newline + 1, replyBody.length));
        // The content type is set only when the head had one: "200 text/xml" gives text/xml.
        if (space >= 0) {
            entity.setContentType(head.substring(space + 1));
        }
        response.setEntity(entity);
        return response;
    }

    /**
     * Sends a Bluetooth-only request; the content of a 200 reply is the result.
     */
    private String request(String line, double timeout) throws CameraCommandException {
        byte[] replyBody;
        try {
            // The timeout is in seconds and is truncated to milliseconds, so 2.5 becomes 2500. A
            // transport failure is wrapped as a CameraCommandException.
            replyBody = transact(line, null, (long) (timeout * 1000.0));
        } catch (IOException e) {
            throw new CameraCommandException(e);
        }

        String text = new String(replyBody, StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        // Only a reply that starts with "200 " and has a newline counts as success. Otherwise the
        // message names the request up to its ? and quotes the reply head, for example 'wakeup'
        // with 403 text/plain.
        if (newline < 0 || !text.startsWith("200 ")) {
            throw new CameraCommandException(String.format("The camera refused '%s' over Bluetooth LE: %s",
                    line.split("\\?")[0], newline < 0 ? text : text.substring(0, newline)));
        }
        // The content after the first newline is the result, and it may be empty.
        return text.substring(newline + 1);
    }

    /**
     * Writes one request and waits for its whole reply. Requests go one at a time.
     */
    private synchronized byte[] transact(String line, byte[] body, long timeoutMillis) throws IOException {
        BluetoothConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("The Bluetooth LE session is not open.");
        }

        // The request is the UTF-8 line, followed by a newline and the body when a body is given,
        // which is the framing the camera expects.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(line.getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            request.write('\n');
            request.write(body);
        }

        // The buffer is armed before the write. A reply part that arrives right after the write is
        // therefore not dropped by onNotification's replying check.
        synchronized (reply) {
            reply.reset();
            replyLength = -1;
            replying = true;
        }

        // The write blocks until it is acknowledged. It runs outside reply's lock, so
        // notifications that arrive meanwhile are not held up.
        connection.write(request.toByteArray());

        synchronized (reply) {
            // The deadline is fixed once, so the total wait stays within timeoutMillis even across
            // spurious wake-ups.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            try {
                while (replying) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        // Clearing replying makes onNotification drop any late parts of the
                        // abandoned reply.
                        replying = false;
                        throw new SocketTimeoutException("The camera did not reply over Bluetooth LE.");
                    }
                    reply.wait(left);
                }
            } catch (InterruptedException e) {
                // The flag is cleared and the interrupt restored, then the interrupt is raised as
                // an IOException to the caller.
                replying = false;
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            // A short buffer here means onDisconnect ended the wait. For example, an announced
            // length of 20 needs 24 bytes in the buffer.
            if (replyLength < 0 || reply.size() < 4 + replyLength) {
                throw new IOException("The Bluetooth LE connection to the camera was lost.");
            }
            byte[] bytes = reply.toByteArray();
            // The 4-byte length prefix is skipped. Any bytes past the announced length are
            // dropped.
            return Arrays.copyOfRange(bytes, 4, 4 + replyLength);
        }
    }

    @Override
    public void onNotification(UUID characteristic, byte[] value) {
        if (!BluetoothConnection.COMMAND_UUID.equals(characteristic)) {
            return;
        }
        synchronized (reply) {
            // Parts arriving while no request waits are dropped, so they cannot end up in the next
            // request's reply.
            if (!replying) {
                return;
            }
            reply.write(value, 0, value.length);
            // The length is decoded once, as soon as four bytes are in, even if they came over
            // several notifications. For example, 00 00 01 2C gives 300, so the reply is complete
            // at 304 bytes.
            if (replyLength < 0 && reply.size() >= 4) {
                byte[] bytes = reply.toByteArray();
                replyLength = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
            }
            // The last part ends the wait: replying is cleared and transact is woken to copy out
            // the body.
            if (replyLength >= 0 && reply.size() >= 4 + replyLength) {
                replying = false;
                reply.notifyAll();
            }
        }
    }

    @Override
    public void onDisconnect() {
        // A pending request fails at once: its reply stays incomplete.
        synchronized (reply) {
            replying = false;
            reply.notifyAll();
        }
    }

    /**
     * Returns the index of the first match, or -1 when the byte is absent.
     */
    private static int indexOf(byte[] bytes, byte b) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }

}
