/*
 * Owns the socket and receive thread for the movie stream receivers. start() binds the port, lets
 * a subclass reset its state in onStart(), then runs a thread that copies each datagram and passes
 * it to receivePacket(). stop() closes the socket, which makes receive() throw and ends the loop
 * with onReceiveEnded(), and then joins the thread. start() and stop() are synchronized on the
 * instance, and startTimestamp is volatile because the application sets it while the receive
 * thread reads it.
 */
package jp.co.sellerex.camerakit.internal;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The part the movie stream receivers share: a UDP socket on {@link #getPort()} and a thread
 * that hands each datagram to {@link #receivePacket(byte[])}.
 */
abstract class RtpStreamReceiver {

    private static final String PROTOCOL = "RTP";

    private static final int UDP_PACKET_BUFFER_SIZE = 65536;

    private int port;
    private String host;
    private Context context;

    private DatagramSocket socket;
    private Thread receiveThread;
    private volatile boolean started;
    private volatile long startTimestamp;

    RtpStreamReceiver(int port) {
        this.port = port;
    }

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

    public boolean isStarted() {
        return started;
    }

    /** Packets stamped before timestamp are not passed on, so a stream can begin part way in. */
    public void setStartTimestamp(long timestamp) {
        startTimestamp = timestamp;
    }

    boolean isBeforeStart(long timestamp) {
        return timestamp < startTimestamp;
    }

    /**
     * Binds the UDP port and starts receiving. Does nothing if already started.
     */
    public synchronized void start() throws SocketException {
        if (started) {
            return;
        }

        // Binding happens before started is set, so a SocketException leaves the receiver stopped.
        final DatagramSocket theSocket = new DatagramSocket(port);
        socket = theSocket;
        // onStart() runs before Thread.start(), so its writes are visible to the receive thread.
        onStart();
        started = true;

        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop uses its own reference, so stop() clearing the socket field cannot
                // affect it.
                receiveLoop(theSocket);
            }
        }, getClass().getSimpleName());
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
            // Joining means no receivePacket() or onReceiveEnded() call is still running when
            // stop() returns, unless the join is interrupted.
            receiveThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        socket = null;
        receiveThread = null;
    }

    /** Called by start before the receive thread runs. */
    void onStart() {
    }

    /** One datagram, on the receive thread. */
    abstract void receivePacket(byte[] data);

    /** Called on the receive thread when the socket fails or is closed. */
    void onReceiveEnded() {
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

            // Each callback gets its own array of the datagram's exact length, for example 1400
            // bytes for a 1400-byte datagram, while buffer is reused.
            receivePacket(Arrays.copyOf(buffer, packet.getLength()));
        }

        onReceiveEnded();
    }
}
