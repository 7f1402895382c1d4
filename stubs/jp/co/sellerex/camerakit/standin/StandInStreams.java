/*
 * Stand-in for the camera device, used by the tests and the example: the camera's pictures and
 * UDP streams. JPEGs rendered with javax.imageio, RTP live view (gaps/stream.md §3.1) and the
 * movie playback stream (gaps/stream.md §3.3, DECISIONS.md "Movie stream receivers").
 */
package jp.co.sellerex.camerakit.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/**
 * Generates the camera's pictures and UDP streams from made-up content: each JPEG is a gradient
 * tinted by a seed with a moving white bar rather than a captured image, and movie audio is a 440
 * Hz sine tone rather than recorded sound. Live view and movie video both go through sendFrame. It
 * cuts a JPEG into 8000-byte RTP payloads, puts the extension holding the total JPEG length and
 * any status entries only on the first packet, and sets the marker on the last. LiveView sends a
 * frame every 80 ms at the size the camera reports. MovieStream interleaves 40 ms audio packets
 * and 100 ms video frames against one start time. Every packet goes only to the loopback address,
 * so a receiver must run on the same host, unlike a real camera reached over the network.
 */
final class StandInStreams {
    static final int RTP_PAYLOAD_TYPE = 96;
    /** JPEG bytes per RTP packet. */
    static final int RTP_CHUNK = 8000;

    private StandInStreams() {
    }

    /** A w×h JPEG: a gradient tinted by seed, with a bar whose position follows frame. */
    static byte[] jpeg(int width, int height, int seed, int frame) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (seed * 0.137f) % 1.0f;
        Color top = Color.getHSBColor(hue, 0.5f, 0.9f);
        Color bottom = Color.getHSBColor(hue, 0.8f, 0.3f);
        g.setPaint(new java.awt.GradientPaint(0, 0, top, 0, height, bottom));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int barWidth = Math.max(1, width / 16);
        g.fillRect((frame * barWidth / 2) % Math.max(1, width - barWidth), height / 3, barWidth, Math.max(1, height / 3));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Header-extension entries (u16 id, u16 words, data), as §3.1 lays them out. */
    static final class Extension {
        private final ByteBuffer buffer = ByteBuffer.allocate(1024);

        Extension u32(int id, long... values) {
            buffer.putShort((short) id).putShort((short) values.length);
            for (long value : values) {
                buffer.putInt((int) value);
            }
            return this;
        }

        /** Data given as 16-bit halves; an odd count is padded with 0. */
        Extension u16(int id, int... values) {
            int words = (values.length + 1) / 2;
            buffer.putShort((short) id).putShort((short) words);
            for (int value : values) {
                buffer.putShort((short) value);
            }
            if (values.length % 2 == 1) {
                buffer.putShort((short) 0);
            }
            return this;
        }

        Extension raw(byte[] entries) {
            buffer.put(entries);
            return this;
        }

        byte[] bytes() {
            byte[] result = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, result, 0, result.length);
            return result;
        }
    }

    /** One RTP packet: V2, PT 96; with extension profile 1 when entries is not null. */
    static byte[] rtp(int seq, long timestamp, int ssrc, boolean marker, byte[] entries, byte[] payload, int offset, int length) {
        int extensionBytes = entries == null ? 0 : 4 + entries.length;
        ByteBuffer packet = ByteBuffer.allocate(12 + extensionBytes + length);
        packet.put((byte) (entries == null ? 0x80 : 0x90));
        packet.put((byte) ((marker ? 0x80 : 0) | RTP_PAYLOAD_TYPE));
        packet.putShort((short) seq);
        packet.putInt((int) timestamp);
        packet.putInt(ssrc);
        if (entries != null) {
            packet.putShort((short) 1);
            packet.putShort((short) (entries.length / 4));
            packet.put(entries);
        }
        packet.put(payload, offset, length);
        return packet.array();
    }

    /** Sends a JPEG framed as live view; returns the next sequence number. */
    static int sendFrame(DatagramSocket socket, int port, int seq, long timestamp, int ssrc, byte[] statusEntries, byte[] jpeg) throws IOException {
        byte[] first = new Extension().u32(1, jpeg.length).raw(statusEntries == null ? new byte[0] : statusEntries).bytes();
        int offset = 0;
        do {
            int length = Math.min(RTP_CHUNK, jpeg.length - offset);
            boolean last = offset + length >= jpeg.length;
            byte[] packet = rtp(seq, timestamp, ssrc, last, offset == 0 ? first : null, jpeg, offset, length);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
            seq = (seq + 1) & 0xFFFF;
            offset += length;
        } while (offset < jpeg.length);
        return seq;
    }

    static void sleepUntil(long deadlineMillis) throws InterruptedException {
        long left = deadlineMillis - System.currentTimeMillis();
        if (left > 0) {
            Thread.sleep(left);
        }
    }

    /** Live view: JPEG frames at the camera's live-view size, about 12 per second. */
    static final class LiveView implements Runnable {
        private final StandInCamera camera;
        private final int port;
        private volatile boolean running = true;
        private final Thread thread;

        LiveView(StandInCamera camera, int port) {
            this.camera = camera;
            this.port = port;
            this.thread = StandInServers.thread("standin-liveview", this);
        }

        void stop() {
            running = false;
            thread.interrupt();
        }

        @Override
        public void run() {
            int ssrc = 0x4F4C5900 | port & 0xFF;
            int seq = 0;
            long start = System.currentTimeMillis();
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                for (int frame = 0; running; frame++) {
                    int[] size = camera.liveViewSize();
                    byte[] jpeg = jpeg(size[0], size[1], 7, frame);
                    long timestamp = (System.currentTimeMillis() - start) * 90;
                    seq = sendFrame(socket, port, seq, timestamp, ssrc, camera.liveViewStatus(), jpeg);
                    sleepUntil(start + (frame + 1) * 80L);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    /**
     * Movie playback: audio 16-bit LE PCM 24 kHz mono, 1920 bytes (40 ms) per RTP packet,
     * timestamp in samples; video one VGA JPEG per 100 ms framed as live view, timestamp 90 kHz.
     * Real-time pace; at the end the camera pushes EndPlayingVideo.
     */
    static final class MovieStream implements Runnable {
        private final StandInCamera camera;
        private final int audioPort;
        private final int videoPort;
        private final double seconds;
        private final int seed;
        private volatile boolean running = true;
        private final Thread thread;

        MovieStream(StandInCamera camera, int audioPort, int videoPort, double seconds, int seed) {
            this.camera = camera;
            this.audioPort = audioPort;
            this.videoPort = videoPort;
            this.seconds = seconds;
            this.seed = seed;
            this.thread = StandInServers.thread("standin-moviestream", this);
        }

        void stop() {
            running = false;
            thread.interrupt();
        }

        @Override
        public void run() {
            final int sampleRate = 24000;
            final int samplesPerPacket = 960;
            long totalMillis = Math.round(seconds * 1000);
            int audioSeq = 0;
            int videoSeq = 0;
            long audioMillis = 0;
            long videoMillis = 0;
            long sample = 0;
            long start = System.currentTimeMillis();
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                while (running && (audioMillis < totalMillis || videoMillis < totalMillis)) {
                    if (audioMillis <= videoMillis) {
                        sleepUntil(start + audioMillis);
                        byte[] pcm = new byte[samplesPerPacket * 2];
                        for (int i = 0; i < samplesPerPacket; i++) {
                            short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * (sample + i) / sampleRate));
                            pcm[2 * i] = (byte) value;
                            pcm[2 * i + 1] = (byte) (value >> 8);
                        }
                        byte[] packet = rtp(audioSeq, sample, 0x41554430, false, null, pcm, 0, pcm.length);
                        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), audioPort));
                        audioSeq = (audioSeq + 1) & 0xFFFF;
                        sample += samplesPerPacket;
                        audioMillis += 40;
                    } else {
                        sleepUntil(start + videoMillis);
                        byte[] jpeg = jpeg(640, 480, seed, (int) (videoMillis / 100));
                        videoSeq = sendFrame(socket, videoPort, videoSeq, videoMillis * 90, 0x56494430, null, jpeg);
                        videoMillis += 100;
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
            if (running) {
                camera.movieStreamEnded(this);
            }
        }
    }
}
