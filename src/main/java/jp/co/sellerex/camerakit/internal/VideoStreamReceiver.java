package jp.co.sellerex.camerakit.internal;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderFramesizeExtension;

/**
 * Receives the video of a movie the camera streams: RTP over UDP on {@link #getPort()}, one JPEG
 * per frame framed as in live view (the first packet carries the framesize extension, the last one
 * the marker), the RTP timestamp in 90 kHz ticks. Each complete frame goes to the frame listener.
 */
public class VideoStreamReceiver {

    public interface FrameListener {

        void onReceiveFrame(OLYCameraImage image, long timestamp);
    }

    private static final String PROTOCOL = "RTP";

    private static final int UDP_PACKET_BUFFER_SIZE = 65536;

    private int port = 49153;
    private String host;
    private Context context;
    private FrameListener frameListener;

    private DatagramSocket socket;
    private Thread receiveThread;
    private volatile boolean started;

    // The frame being assembled (receive thread only).
    private OLYCameraRtpHeader lastHeader;
    private byte[] frameData;
    private int frameSize;
    private int assembledSize;
    private boolean frameValid;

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

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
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
        lastHeader = null;
        frameValid = false;
        started = true;

        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(theSocket);
            }
        }, "VideoStreamReceiver");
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

            try {
                receivePacket(Arrays.copyOf(buffer, packet.getLength()));
            } catch (RuntimeException e) {
                OLYCameraLog.d("Dropped a video packet that is not RTP.");
                frameValid = false;
            }
        }
    }

    /**
     * A packet with the framesize extension starts a frame; the following packets must continue
     * it without a gap; the marker ends it, and the frame is passed on if it has exactly the
     * announced size.
     */
    private void receivePacket(byte[] data) {
        OLYCameraRtpHeader header = new OLYCameraRtpHeader(data);

        OLYCameraRtpHeaderFramesizeExtension framesize = null;
        if (header.extensions() != null) {
            framesize = (OLYCameraRtpHeaderFramesizeExtension) header.extensions().get("framesize");
        }

        if (framesize != null) {
            frameSize = (int) framesize.imageFrameSize();
            assembledSize = 0;
            frameValid = frameSize > 0;
            if (frameValid && (frameData == null || frameData.length < frameSize)) {
                frameData = new byte[frameSize];
            }
        } else if (!header.isContinuousFromHeader(lastHeader)) {
            frameValid = false;
        }
        lastHeader = header;

        if (!frameValid) {
            return;
        }

        int payloadLength = data.length - header.length();
        if (payloadLength > frameSize - assembledSize) {
            frameValid = false;
            return;
        }
        System.arraycopy(data, header.length(), frameData, assembledSize, payloadLength);
        assembledSize += payloadLength;

        if (header.marker()) {
            frameValid = false;
            FrameListener listener = frameListener;
            if (assembledSize == frameSize && listener != null) {
                listener.onReceiveFrame(new OLYCameraImage(frameData, 0, frameSize), header.timestamp());
            }
        }
    }
}
