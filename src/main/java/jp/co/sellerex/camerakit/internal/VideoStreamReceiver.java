/*
 * Rebuilds each frame from the byte arrays RtpStreamReceiver hands over on its receive thread,
 * keeping the partial frame in fields between packets. receivePacket() wraps assemblePacket() so
 * that a packet that throws only drops the current frame. Complete frames stamped at or after the
 * start timestamp go to the FrameListener with their RTP timestamp.
 */
package jp.co.sellerex.camerakit.internal;

import jp.co.sellerex.camerakit.OLYCameraLog;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderFramesizeExtension;

/**
 * Receives the video of a movie the camera streams: RTP over UDP on {@link #getPort()}, one JPEG
 * per frame framed as in live view (the first packet carries the framesize extension, the last one
 * the marker), the RTP timestamp in 90 kHz ticks. Each complete frame goes to the frame listener.
 */
public class VideoStreamReceiver extends RtpStreamReceiver {

    public interface FrameListener {

        void onReceiveFrame(OLYCameraImage image, long timestamp);
    }

    private FrameListener frameListener;

    // The frame being assembled (receive thread only).
    private OLYCameraRtpHeader lastHeader;
    private byte[] frameData;
    private int frameSize;
    private int assembledSize;
    private boolean frameValid;

    public VideoStreamReceiver() {
        // The default port can be changed with setPort() before start().
        super(49153);
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    @Override
    void onStart() {
        // A restart drops any partial frame, while frameData is kept for reuse.
        lastHeader = null;
        frameValid = false;
    }

    @Override
    void receivePacket(byte[] data) {
        try {
            assemblePacket(data);
        } catch (RuntimeException e) {
            OLYCameraLog.d("Dropped a video packet that is not RTP.");
            frameValid = false;
        }
    }

    /**
     * A packet with the framesize extension starts a frame; the following packets must continue
     * it without a gap; the marker ends it, and the frame is passed on if it has exactly the
     * announced size.
     */
    private void assemblePacket(byte[] data) {
        OLYCameraRtpHeader header = new OLYCameraRtpHeader(data);

        OLYCameraRtpHeaderFramesizeExtension framesize = null;
        if (header.extensions() != null) {
            framesize = (OLYCameraRtpHeaderFramesizeExtension) header.extensions().get("framesize");
        }

        // A start packet in mid-frame abandons the partial frame and restarts at offset 0; a size
        // of 0 or less marks the frame invalid.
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
        // Updated even for packets that are then dropped, so continuity is checked against the
        // packet just before.
        lastHeader = header;

        if (!frameValid) {
            return;
        }

        int payloadLength = data.length - header.length();
        // Example: a frameSize of 5000 with 4500 assembled leaves 500 bytes, so a 600-byte payload
        // invalidates the frame.
        if (payloadLength > frameSize - assembledSize) {
            frameValid = false;
            return;
        }
        System.arraycopy(data, header.length(), frameData, assembledSize, payloadLength);
        assembledSize += payloadLength;

        if (header.marker()) {
            frameValid = false;
            // Read once, so a concurrent setFrameListener() cannot change it between the check and
            // the call.
            FrameListener listener = frameListener;
            if (assembledSize == frameSize && listener != null && !isBeforeStart(header.timestamp())) {
                listener.onReceiveFrame(new OLYCameraImage(frameData, 0, frameSize), header.timestamp());
            }
        }
    }
}
