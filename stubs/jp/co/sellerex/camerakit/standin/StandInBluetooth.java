/*
 * Stand-in for the camera device's Bluetooth LE side, used by the tests, under Robolectric's
 * Bluetooth shadows. It attaches to the BluetoothGatt the library opens on getDevice(), offers the
 * camera service with its command, event and live-view characteristics (UUIDs and framing as in the
 * library's BluetoothConnection), answers each command by handing the request line to the stand-in
 * camera's shared handler, and sends the camera's events and live-view status as notifications.
 * It keeps a Bluetooth name, a password and whether the password is on; with the password on,
 * wakeup is answered with Denied until the right password has been authenticated on the link.
 */
package jp.co.sellerex.camerakit.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBluetooth implements StandInCamera.EventSink {

    static final UUID SERVICE = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910ECEC5");
    static final UUID COMMAND = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0001");
    static final UUID EVENT = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0002");
    static final UUID LIVE_VIEW = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0003");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bytes per notification: the MTU the library asks for, less the ATT header. */
    private static final int CHUNK = 514;

    private final StandInCamera camera;
    private final BluetoothDevice device;
    /** The camera answers on its own thread, one request or notification at a time. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();

    private String name = "CAMERA";
    private String password = "000000";
    private boolean passwordOn;
    private boolean authenticated;
    private int liveViewSeq;

    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private BluetoothGattCharacteristic command;
    private BluetoothGattCharacteristic event;
    private BluetoothGattCharacteristic liveView;

    public StandInBluetooth(StandInCamera camera) {
        this.camera = camera;
        camera.addEventSink(this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized boolean isPasswordOn() {
        return passwordOn;
    }

    public synchronized void setPassword(String password, boolean on) {
        this.password = password;
        this.passwordOn = on;
    }

    /** The camera's events go out on the event characteristic (app id 1, as on TCP). */
    @Override
    public void onEvent(int eventId, byte[] payloadOrNull) {
        byte[] payload = payloadOrNull == null ? new byte[0] : payloadOrNull;
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length);
        frame.put((byte) 1).put((byte) eventId).putShort((short) payload.length).put(payload);
        radio.execute(() -> notify(event, frame.array()));
    }

    /** Sends one status-only live-view RTP packet computed from the camera's state. */
    public void sendLiveViewStatus() {
        radio.execute(() -> notify(liveView, StandInStreams.rtp(liveViewSeq++, System.currentTimeMillis() * 90, 0x424C4500,
                false, camera.liveViewStatus(), new byte[0], 0, 0)));
    }

    public void stop() {
        camera.removeEventSink(this);
        radio.shutdownNow();
    }

    private void attach(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        event = characteristic(EVENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        liveView = characteristic(LIVE_VIEW, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(command);
        service.addCharacteristic(event);
        service.addCharacteristic(liveView);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(command);
        shadow.allowCharacteristicNotification(event);
        shadow.allowCharacteristicNotification(liveView);

        synchronized (this) {
            this.gatt = gatt;
            library = shadow.getGattCallback();
            authenticated = false;
        }
        final BluetoothGattCallback client = library;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    detach(g);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                client.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] request = c.getValue().clone();
                client.onCharacteristicWrite(g, c, status);
                if (COMMAND.equals(c.getUuid())) {
                    radio.execute(() -> reply(request));
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private synchronized void detach(BluetoothGatt gatt) {
        if (this.gatt == gatt) {
            this.gatt = null;
            library = null;
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Answers one request line: "status type\n" and the content, after a 4-byte length. */
    private void reply(byte[] request) {
        String text = new String(request, StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        String line = newline < 0 ? text : text.substring(0, newline);

        int status = 200;
        String type = "text/plain";
        byte[] content;
        String answer = answerBluetoothOnly(line);
        if (answer != null) {
            content = answer.getBytes(StandardCharsets.UTF_8);
        } else {
            StandInCamera.Response response = camera.handleRequestLine(text);
            status = response.status;
            type = response.contentType;
            content = response.body;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = (status + (type == null ? "" : " " + type) + "\n").getBytes(StandardCharsets.UTF_8);
        int length = head.length + content.length;
        out.write(length >>> 24);
        out.write(length >>> 16);
        out.write(length >>> 8);
        out.write(length);
        out.writeBytes(head);
        out.writeBytes(content);
        byte[] frame = out.toByteArray();
        for (int i = 0; i < frame.length; i += CHUNK) {
            notify(command, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK)));
        }
    }

    /** The requests only the Bluetooth side knows; null for the others. */
    private synchronized String answerBluetoothOnly(String line) {
        int question = line.indexOf('?');
        String path = question < 0 ? line : line.substring(0, question);
        if (path.endsWith(".cgi")) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        if (question >= 0) {
            for (String pair : line.substring(question + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        switch (path) {
            case "wakeup":
                return passwordOn && !authenticated ? "Denied" : "OK";
            case "authenticate":
                authenticated = password.equals(query.get("password"));
                return authenticated ? "OK" : "Denied";
            case "inquire_pswdsetting":
            case "get_blepswdenable":
                return passwordOn ? "ON" : "OFF";
            case "get_blename":
                return name;
            case "get_blepswd":
                return password;
            case "set_blename":
                name = query.get("name");
                return "OK";
            case "set_blepswd":
                password = query.get("pswd");
                passwordOn |= Boolean.parseBoolean(query.get("enable"));
                return "OK";
            case "disable_blepswd":
                passwordOn = false;
                return "OK";
            default:
                return null;
        }
    }

    /**
     * Notifications are handed straight to the library's callback whether or not it has written
     * that characteristic's client configuration descriptor. A device following the Bluetooth GATT
     * rules sends notifications only after that descriptor enables them.
     */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback c;
        synchronized (this) {
            g = gatt;
            c = library;
        }
        if (c != null) {
            c.onCharacteristicChanged(g, characteristic, value);
        }
    }
}
