/*
 * Owns one GATT connection and turns Android's asynchronous GATT callbacks into blocking calls.
 * Each step is started by connect or write, and awaitResult then takes that step's status from the
 * results queue that the callback fills. connect runs the link, service discovery, the MTU request
 * and three notification enables strictly in turn, and each step waits for its own status before
 * the next one starts. Notifications and link loss fan out to every Listener on the Bluetooth
 * thread, so each listener must filter by characteristic UUID. connect, disconnect and write are
 * synchronized, so only one step is outstanding at a time.
 */
package jp.co.sellerex.camerakit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth LE link to the camera: one GATT connection to the camera's service
 * {@link #SERVICE_UUID}, shared by the command session ({@link BluetoothLeSession}), the event
 * session ({@link BleEventSession}) and the live-view status receiver ({@link VideoRecorder}).
 *
 * <p>The three characteristic UUIDs below and the framing on them are this project's own:</p>
 * <ul>
 * <li>{@link #COMMAND_UUID}: the app writes one request, the same text line the Wi-Fi session
 * sends as its CGI request ({@code name.cgi?k=v&...}; for a POST the body follows after a
 * newline), or one of the Bluetooth-only requests ({@code wakeup?mode=N},
 * {@code authenticate?password=P&flag=B}, {@code inquire_pswdsetting}, {@code get_blename},
 * {@code get_blepswd}, {@code get_blepswdenable}, {@code set_blename?name=N},
 * {@code set_blepswd?pswd=P&enable=B}, {@code disable_blepswd}). The camera replies by
 * notifications on the same characteristic: a 4-byte big-endian length, then that many bytes of
 * body, split over as many notifications as it takes. The body is the HTTP status code, a space,
 * the content type, a newline, then the content, e.g. {@code "200 text/xml\n<response>...}.</li>
 * <li>{@link #EVENT_UUID}: each notification carries one event frame as on the Wi-Fi event
 * stream (1-byte app id, 1-byte event id, 2-byte big-endian length, payload).</li>
 * <li>{@link #LIVE_VIEW_UUID}: each notification carries one RTP packet of live view; only its
 * header extensions (the camera status) are used.</li>
 * </ul>
 */
public class BluetoothConnection {

    /**
     * The service the camera advertises.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910ECEC5");

    public static final UUID COMMAND_UUID = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0001");

    public static final UUID EVENT_UUID = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0002");

    public static final UUID LIVE_VIEW_UUID = UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910E0003");

    /**
     * The standard Client Characteristic Configuration descriptor, written to enable notifications.
     */
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The largest ATT MTU, so that a reply part, an event or an RTP packet fits one notification.
     */
    private static final int MTU = 517;

    /**
     * How long each step of connect and each write may take.
     */
    private static final long TIMEOUT_MILLIS = 10000;

    /**
     * Receives the notifications of the camera's characteristics. Called on the Bluetooth thread.
     */
    public interface Listener {
        void onNotification(UUID characteristic, byte[] value);

        /**
         * The camera dropped the link.
         */
        void onDisconnect();
    }

    private Context context;
    private BluetoothDevice device;
    /**
     * Null until connectGatt succeeds, and null again after disconnect. connected is true only
     * while both this and commandCharacteristic are set, which is what write relies on.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Volatile because the GATT callback clears it on the Bluetooth thread while isConnected and
     * write read it on other threads.
     */
    private volatile boolean connected;

    /**
     * Copy-on-write, so the callbacks can iterate while listeners are added or removed from other
     * threads, without a lock.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The status of each finished GATT step (link, discovery, MTU, descriptor or characteristic
     * write). A lost link puts -1.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The status of the link step: connect fails unless this is GATT_SUCCESS.
                results.add(status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // -1 never equals GATT_SUCCESS (0), so whichever step is waiting fails at once
                // instead of running into the ten-second timeout.
                results.add(-1);
                // Only a link that connect completed is reported. A failure during connect reaches
                // its caller as an exception, and a link closed by disconnect is not reported at
                // all, because disconnect clears the flag first.
                if (connected) {
                    connected = false;
                    for (Listener listener : listeners) {
                        listener.onDisconnect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every finished step queues its bare status, and awaitResult cannot tell one step's
            // status from another's. Steps must therefore run one at a time.
            results.add(status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            results.add(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            results.add(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            results.add(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Every listener gets every characteristic; the UUID is passed along so that each
            // listener can pick its own.
            for (Listener listener : listeners) {
                listener.onNotification(characteristic.getUuid(), value);
            }
        }

        // Before API level 33 only this form is called, and the value is on the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects to the device, discovers the camera's service and enables the notifications of
     * its three characteristics. Each step waits at most ten seconds. Does nothing when already
     * connected.
     */
    public synchronized void connect() throws BluetoothConnectionException {
        // Returning early keeps a second call from opening another GATT client over the live one.
        if (connected) {
            return;
        }
        if (device == null) {
            throw new BluetoothConnectionException("No Bluetooth device is set.");
        }

        // Clearing drops statuses left by an earlier attempt, such as a late -1, so they are not
        // taken as this link's result.
        results.clear();
        // With autoConnect false, Android makes a direct connection attempt instead of waiting in
        // the background for the device to appear.
        gatt = device.connectGatt(context, false, callback);
        if (gatt == null || !awaitResult()) {
            // disconnect closes the half-made client and nulls gatt, so a failed attempt leaves
            // nothing open and the next connect starts fresh.
            disconnect();
            throw new BluetoothConnectionException("Could not connect to the Bluetooth device.");
        }

        if (!gatt.discoverServices() || !awaitResult()) {
            disconnect();
            throw new BluetoothConnectionException("Could not discover the services of the Bluetooth device.");
        }

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // When the service is missing, all three characteristics stay null, so the single check
        // below covers both cases.
        BluetoothGattCharacteristic command = service == null ? null : service.getCharacteristic(COMMAND_UUID);
        BluetoothGattCharacteristic event = service == null ? null : service.getCharacteristic(EVENT_UUID);
        BluetoothGattCharacteristic liveView = service == null ? null : service.getCharacteristic(LIVE_VIEW_UUID);
        if (command == null || event == null || liveView == null) {
            disconnect();
            throw new BluetoothConnectionException("The Bluetooth device does not offer the camera service.");
        }

        // The short-circuit chain stops at the first step that fails to start or to finish. The
        // MTU change is awaited before the descriptor writes begin, since each step's status has
        // to arrive before the next step is issued.
        if (!gatt.requestMtu(MTU) || !awaitResult()
                || !enableNotification(command) || !enableNotification(event) || !enableNotification(liveView)) {
            disconnect();
            throw new BluetoothConnectionException("Could not set up the camera service of the Bluetooth device.");
        }

        commandCharacteristic = command;
        // Set last, so connected turns true only once every step has succeeded.
        connected = true;
    }

    /**
     * Closes the link. The listeners are not told: they are told only when the camera drops it.
     */
    public synchronized void disconnect() {
        // The flag is cleared before gatt.disconnect, so the STATE_DISCONNECTED callback this
        // causes does not notify listeners.
        connected = false;
        commandCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            // close releases the client. Nulling gatt makes a second disconnect a no-op.
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Writes a value to the command characteristic and waits until the write is acknowledged.
     */
    @SuppressWarnings("deprecation")
    public synchronized void write(byte[] value) throws IOException {
        if (!connected) {
            throw new IOException("The Bluetooth LE connection is not connected.");
        }

        // Cleared so that a stale status, such as a lost link's -1 left over from before, is not
        // taken as this write's acknowledgement.
        results.clear();
        boolean started;
        // From API 33 the write takes the value and returns a status code. Older levels read the
        // value from the characteristic and return only whether the write started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(commandCharacteristic, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        } else {
            commandCharacteristic.setValue(value);
            started = gatt.writeCharacteristic(commandCharacteristic);
        }
        // A write that does not start, or is not acknowledged within ten seconds, throws; the link
        // is left as it is.
        if (!started || !awaitResult()) {
            throw new IOException("Could not write to the camera over Bluetooth LE.");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean enableNotification(BluetoothGattCharacteristic characteristic) {
        // Turns on local delivery of the characteristic's notifications; the descriptor write
        // below asks the device to send them.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID);
        if (descriptor == null) {
            // A characteristic with no configuration descriptor gets only the local enable, and
            // that counts as success.
            return true;
        }

        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            started = gatt.writeDescriptor(descriptor);
        }
        // Waits for onDescriptorWrite, so that the next characteristic's descriptor write starts
        // only after this one has finished.
        return started && awaitResult();
    }

    /**
     * Waits for the step started last. False when it failed, the link was lost or it took too
     * long.
     */
    private boolean awaitResult() {
        try {
            // poll gives null after ten seconds with no status, and a null means failure. Only
            // status 0 (GATT_SUCCESS) passes; -1 or any GATT error fails.
            Integer status = results.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            return status != null && status == BluetoothGatt.GATT_SUCCESS;
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so a caller up the stack still sees the interrupt
            // after this returns false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

}
