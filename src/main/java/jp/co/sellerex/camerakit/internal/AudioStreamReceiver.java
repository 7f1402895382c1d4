/*
 * Handles each datagram the inherited RTP receiver delivers for streamed movie audio. It parses
 * the RTP header and drops anything that is not RTP or that isBeforeStart rejects by timestamp. It
 * passes the bytes after the header to the listener with the RTP timestamp. When the receive loop
 * ends while still started, the listener is told to disconnect.
 */
package jp.co.sellerex.camerakit.internal;

import java.util.Arrays;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;

/**
 * Receives the audio of a movie the camera streams: RTP over UDP on {@link #getPort()}, one packet
 * per 40 ms of 16-bit little-endian PCM, the RTP timestamp counting samples. Each payload goes to
 * the packet listener as it is.
 */
public class AudioStreamReceiver extends RtpStreamReceiver {

    public interface PacketListener {

        void onReceivePacket(byte[] packet, long timestamp);

        /** The receive loop ended while the receiver was still started. */
        void onDisconnect();
    }

    private PacketListener packetListener;

    public AudioStreamReceiver() {
        super(49152);
    }

    public void setPacketListener(PacketListener listener) {
        packetListener = listener;
    }

    @Override
    void receivePacket(byte[] data) {
        OLYCameraRtpHeader header;
        try {
            // A header the parser rejects with a RuntimeException is logged, and the datagram is
            // skipped instead of the exception propagating.
            header = new OLYCameraRtpHeader(data);
        } catch (RuntimeException e) {
            OLYCameraLog.d("Dropped an audio packet that is not RTP.");
            return;
        }

        // The listener field is read once so that a concurrent setPacketListener cannot swap it
        // between the null check and the call.
        PacketListener listener = packetListener;
        if (listener != null && !isBeforeStart(header.timestamp())) {
            // The payload is a fresh copy of the bytes from header.length() to the end, so the
            // listener may keep it.
            byte[] payload = Arrays.copyOfRange(data, header.length(), data.length);
            listener.onReceivePacket(payload, header.timestamp());
        }
    }

    @Override
    void onReceiveEnded() {
        // Uses the same single-read pattern; once isStarted is false, no onDisconnect is sent.
        PacketListener listener = packetListener;
        if (isStarted() && listener != null) {
            listener.onDisconnect();
        }
    }
}
