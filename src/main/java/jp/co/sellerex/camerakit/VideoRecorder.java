/*
 * Takes Bluetooth LE notifications, keeps only those from the live-view characteristic, parses
 * each value as an RTP header and passes the header's extensions to the listener set through
 * setRtpHeaderListener.
 */
package jp.co.sellerex.camerakit;

import java.nio.BufferUnderflowException;
import java.util.UUID;

import jp.co.sellerex.camerakit.internal.LiveViewStreamer;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;

/**
 * The live-view receiver over Bluetooth LE. Each notification of the live-view characteristic
 * carries one RTP packet (see {@link BluetoothConnection}); only its header extensions, the
 * camera status, are used. They go to the {@link LiveViewStreamer.RtpHeaderListener}.
 */
public class VideoRecorder extends BluetoothNotificationReceiver {

    private LiveViewStreamer.RtpHeaderListener rtpHeaderListener;

    public void setRtpHeaderListener(LiveViewStreamer.RtpHeaderListener listener) {
        rtpHeaderListener = listener;
    }

    @Override
    public void onNotification(UUID characteristic, byte[] value) {
        // Notifications from other characteristics arrive here too and are ignored.
        if (!BluetoothConnection.LIVE_VIEW_UUID.equals(characteristic)) {
            return;
        }

        OLYCameraRtpHeader header;
        try {
            header = new OLYCameraRtpHeader(value);
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            // A broken packet is dropped, as on Wi-Fi.
            return;
        }

        // Read once into a local variable, so a listener cleared by another thread between the
        // check and the call cannot cause a NullPointerException.
        LiveViewStreamer.RtpHeaderListener listener = rtpHeaderListener;
        // A header without extensions, or no listener set, means the packet is dropped without
        // notice.
        if (header.extensions() != null && listener != null) {
            listener.onReceiveRtpHeader(header.extensions());
        }
    }

    @Override
    public void onDisconnect() {
    }

}
