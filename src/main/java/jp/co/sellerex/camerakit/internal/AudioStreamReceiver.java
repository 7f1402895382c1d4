package jp.co.sellerex.camerakit.internal;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;

/**
 * Receives the audio of a movie the camera streams: RTP over UDP on {@link #getPort()}, one packet
 * per 40 ms of 16-bit little-endian PCM, the RTP timestamp counting samples. Each payload goes to
 * the packet listener as it is.
 */
public class AudioStreamReceiver {

    public interface PacketListener {

        void onReceivePacket(byte[] packet, long timestamp);

        /** The receive loop ended while the receiver was still started. */
        void onDisconnect();
    }

    private static final String PROTOCOL = "RTP";

    private static final int UDP_PACKET_BUFFER_SIZE = 65536;

    private int port = 49152;
    private String host;
    private Context context;
    private PacketListener packetListener;

    private DatagramSocket socket;
    private Thread receiveThread;
    private volatile boolean started;

    public String getProtocol() {
        return PROTOCOL;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPacketListener(PacketListener listener) {
        packetListener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Binds the UDP port and starts receiving. Does nothing if already started.
     */
    public synchronized void start() throws SocketException {
        if (started) {
            return;
        }

        final DatagramSocket theSocket = new DatagramSocket(port);
        socket = theSocket;
        started = true;

        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(theSocket);
            }
        }, "AudioStreamReceiver");
        receiveThread.start();
    }

    /**
     * Closes the socket and waits for the receive loop to end.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }

        started = false;
        socket.close();

        try {
            receiveThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        socket = null;
        receiveThread = null;
    }

    private void receiveLoop(DatagramSocket theSocket) {
        byte[] buffer = new byte[UDP_PACKET_BUFFER_SIZE];

        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            try {
                theSocket.receive(packet);
            } catch (Exception e) {
                break;
            }

            OLYCameraRtpHeader header;
            try {
                header = new OLYCameraRtpHeader(Arrays.copyOf(buffer, packet.getLength()));
            } catch (RuntimeException e) {
                OLYCameraLog.d("Dropped an audio packet that is not RTP.");
                continue;
            }

            PacketListener listener = packetListener;
            if (listener != null) {
                byte[] payload = Arrays.copyOfRange(buffer, header.length(), packet.getLength());
                listener.onReceivePacket(payload, header.timestamp());
            }
        }

        PacketListener listener = packetListener;
        if (started && listener != null) {
            listener.onDisconnect();
        }
    }
}
