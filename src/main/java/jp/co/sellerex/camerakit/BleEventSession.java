/*
 * Turns event-characteristic notifications from a BluetoothConnection into calls on one
 * EventStream.EventListener. Each notification that is long enough is parsed with
 * CameraEvent.parseWithBytes and passed on. A dropped link stops a started session and is then
 * reported to the listener.
 */
package jp.co.sellerex.camerakit;

import java.util.UUID;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventStream;

/**
 * Receives the camera's events over Bluetooth LE: each notification of the event characteristic
 * carries one event frame as on the Wi-Fi event stream (see {@link BluetoothConnection}). Events
 * and the loss of the link go to an {@link EventStream.EventListener}, with no stream (null) as
 * the first argument.
 */
public class BleEventSession extends BluetoothNotificationReceiver {

    private EventStream.EventListener eventListener;

    public void setEventListener(EventStream.EventListener listener) {
        eventListener = listener;
    }

    @Override
    public void onNotification(UUID characteristic, byte[] value) {
        // Every listener on the link gets every characteristic's notifications, so only EVENT_UUID
        // is taken here. Four bytes is the frame header (app id, event id, two-byte length), so a
        // shorter value cannot hold a frame and is dropped.
        if (!BluetoothConnection.EVENT_UUID.equals(characteristic) || value.length < 4) {
            return;
        }

        CameraEvent event = CameraEvent.parseWithBytes(value);
        // The field is read once into a local, so a setEventListener(null) between the null check
        // and the call cannot cause a null dereference.
        EventStream.EventListener listener = eventListener;
        if (event != null && listener != null) {
            listener.onReceiveEvent(null, event);
        }
    }

    @Override
    public void onDisconnect() {
        // A disconnect while the session is not started is ignored, so the listener hears only of
        // links lost while receiving.
        if (!isStarted()) {
            return;
        }
        stop();
        EventStream.EventListener listener = eventListener;
        if (listener != null) {
            listener.onDisconnect(null);
        }
    }

}
