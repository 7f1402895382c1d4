/*
 * Tests the transport pieces beneath OLYCamera in isolation, with the test itself playing the
 * camera. Hand-built RTP packets go over UDP to a LiveViewStreamer, and raw event frames go over a
 * TCP socket the test accepts to an EventStream. Both are read back through their listeners into
 * blocking queues polled for up to five seconds. The remaining tests call EventWaiter,
 * OLYCameraXmlParser and OLYCameraFileInfo.parse directly, with no network.
 */
package jp.co.sellerex.camerakit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventStream;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.LiveViewStreamer;
import jp.co.sellerex.camerakit.internal.OLYCameraEventExtension;
import jp.co.sellerex.camerakit.internal.OLYCameraImage;
import jp.co.sellerex.camerakit.internal.OLYCameraXmlParser;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderExtension;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderRotationExtension;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderShutspeedvalueExtension;

/** The layers below OLYCamera: RTP live view, push events, XML, the content list line. */
@RunWith(RobolectricTestRunner.class)
public class LowerLayersTest {

    /**
     * Builds one RTP packet. A first byte of 0x80 means version 2, and 0x90 also sets the
     * extension bit. The second byte is payload type 96, plus the marker bit on the last packet of
     * a frame. Then come the sequence number, timestamp 1000 and SSRC 0x1234.
     */
    private static byte[] rtp(boolean marker, int seq, int[] extensionWords, byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(extensionWords != null ? 0x90 : 0x80);
        out.writeByte((marker ? 0x80 : 0) | 96);
        out.writeShort(seq);
        out.writeInt(1000);
        out.writeInt(0x1234);
        if (extensionWords != null) {
            // The extension header is profile 1 followed by the count of 32-bit words that follow;
            // the array below gives 8.
            out.writeShort(1);
            out.writeShort(extensionWords.length);
            for (int word : extensionWords) {
                out.writeInt(word);
            }
        }
        // The payload follows the header and any extension directly.
        out.write(payload);
        return bytes.toByteArray();
    }

    @Test
    public void liveViewFrameIsAssembledFromRtpPacketsWithItsHeaderExtensions() throws Exception {
        // The streamer listens on a free port and the test's own socket sends to it.
        int port = CameraTestSupport.freeUdpPort();
        LiveViewStreamer streamer = new LiveViewStreamer(port);
        BlockingQueue<OLYCameraImage> images = new ArrayBlockingQueue<>(4);
        BlockingQueue<Map<String, OLYCameraRtpHeaderExtension>> headers = new ArrayBlockingQueue<>(4);
        streamer.setImageListener(new LiveViewStreamer.ImageListener() {
            @Override
            public void onReceiveLiveImage(OLYCameraImage image) {
                images.add(image);
            }

            @Override
            public void onReceiveCapturedImagePreview(OLYCameraImage image) {
            }
        });
        // The header listener receives the parsed extensions as a map keyed by name.
        streamer.setRtpHeaderListener(headers::add);
        streamer.start();
        try (DatagramSocket camera = new DatagramSocket()) {
            byte[] first = "first half,".getBytes(StandardCharsets.US_ASCII);
            byte[] second = "second half".getBytes(StandardCharsets.US_ASCII);
            // Each element starts with a word holding its id in the upper half and its length in
            // words in the lower half, then its data words. The framesize is the whole payload, 11
            // + 11 = 22 bytes. Each shutter word is numerator over denominator, so (1 << 16) | 250
            // is 1/250.
            int[] extension = {
                    (1 << 16) | 1, first.length + second.length,        // framesize
                    (4 << 16) | 1, 6,                                   // rotation
                    (8 << 16) | 3, (60 << 16) | 1, (1 << 16) | 4000, (1 << 16) | 250,  // shutter max, min, current
            };
            // Only the first packet carries the extension, and only the second, sequence 8,
            // carries the marker, so the frame is complete after both.
            for (byte[] packet : new byte[][] { rtp(false, 7, extension, first), rtp(true, 8, null, second) }) {
                camera.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
            }
            OLYCameraImage image = images.poll(5, TimeUnit.SECONDS);
            // The frame is the two payloads joined in sequence order.
            assertArrayEquals("first half,second half".getBytes(StandardCharsets.US_ASCII), image.getData());
            // The rotation value 6 reaches the image metadata as Orientation.
            assertEquals("6", image.getMetadata().get("Orientation"));
            Map<String, OLYCameraRtpHeaderExtension> header = headers.poll(5, TimeUnit.SECONDS);
            assertEquals(6, ((OLYCameraRtpHeaderRotationExtension) header.get("rotation")).imageOrientation());
            OLYCameraRtpHeaderShutspeedvalueExtension shutter = (OLYCameraRtpHeaderShutspeedvalueExtension) header.get("shutspeedvalue");
            assertEquals(250f, shutter.currentShutterSpeedDenominator(), 0f);
            // The minimum speed is 1/4000, the fastest, so its denominator is 4000, while the
            // current one is 250.
            assertEquals(4000f, shutter.minimumShutterSpeedDenominator(), 0f);
        } finally {
            streamer.stop();
        }
    }

    /**
     * Writes one event frame: a 4-byte header of 1, the event id and the payload length as two
     * big-endian bytes, then the UTF-8 XML. A 300-byte payload, for example, gets the length bytes
     * 1 and 44.
     */
    private static void writeEvent(OutputStream out, int eventId, String xml) throws Exception {
        byte[] payload = xml.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[] { 1, (byte) eventId, (byte) (payload.length >> 8), (byte) payload.length });
        out.write(payload);
        out.flush();
    }

    @Test
    public void pushEventFramesAreParsedIntoTypesAndPayloads() throws Exception {
        // A backlog of 1 on loopback is enough for the single connection the EventStream opens.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EventStream stream = new EventStream();
            stream.setHost("127.0.0.1");
            stream.setPort(server.getLocalPort());
            BlockingQueue<CameraEvent> events = new ArrayBlockingQueue<>(8);
            CountDownLatch disconnected = new CountDownLatch(1);
            stream.setEventListener(new EventStream.EventListener() {
                @Override
                public void onReceiveEvent(EventStream s, CameraEvent event) {
                    events.add(event);
                }

                @Override
                public void onDisconnect(EventStream s) {
                    disconnected.countDown();
                }
            });
            stream.start();
            // Accepting after start makes the test the camera side of the event connection.
            try (Socket camera = server.accept()) {
                OutputStream out = camera.getOutputStream();
                writeEvent(out, 101, "<?xml version=\"1.0\"?><root><result>ok</result><location>10x20</location><size>30x40</size></root>");
                writeEvent(out, 111, "<?xml version=\"1.0\"?><processing>1/4</processing>");
                writeEvent(out, 206, "<?xml version=\"1.0\"?><prop>ISO</prop>");
                // An empty payload with an id the stream does not know; it must produce no event.
                writeEvent(out, 250, "");

                CameraEvent focus = events.poll(5, TimeUnit.SECONDS);
                assertEquals(CameraEvent.EventId.EndFocusing, focus.getEventType());
                assertEquals("ok", focus.getFocusResult().getResult());
                // location 10x20 and size 30x40 give the rectangle left 10, top 20, right 10 + 30,
                // bottom 20 + 40.
                assertEquals(new RectF(10, 20, 40, 60), focus.getFocusResult().getRect());
                CameraEvent progress = events.poll(5, TimeUnit.SECONDS);
                // processing 1/4 becomes the rate 0.25.
                assertEquals(0.25f, ((OLYCameraEventExtension.ProgressRateExtension) progress.getPayload()).getProgressRate(), 0f);
                CameraEvent property = events.poll(5, TimeUnit.SECONDS);
                assertEquals("ISO", ((OLYCameraEventExtension.CameraPropertyValueExtension) property.getPayload()).getName());
                assertNull("an unknown id is dropped", events.poll(300, TimeUnit.MILLISECONDS));

                // The camera ends the stream, which stops it; stopping it again is harmless.
                camera.close();
                // Closing the camera side ends the stream, which must then call onDisconnect.
                assertTrue(disconnected.await(5, TimeUnit.SECONDS));
            } finally {
                stream.stop();
            }
        }
    }

    @Test
    public void releasingAWaiterWakesItsAwaitWithNull() throws Exception {
        EventWaiter waiter = EventWaiter.create();
        // prepare arms the waiter before the await starts on another thread.
        waiter.prepare();
        CompletableFuture<CameraEvent> awaited = CompletableFuture.supplyAsync(() -> {
            try {
                // A 60-second timeout, far beyond the 5-second get below, so only release can end
                // the wait in time.
                return waiter.await(60000);
            } catch (TimeoutException e) {
                throw new IllegalStateException(e);
            }
        });
        // Gives the asynchronous await time to block before release is called.
        Thread.sleep(200);
        // release wakes the waiting thread, and await returns null rather than an event or a
        // TimeoutException.
        waiter.release();
        assertNull(awaited.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void xmlRepeatedChildrenBecomeAListAndSingleOnesAMap() {
        OLYCameraXmlParser parser = new OLYCameraXmlParser();
        Map<String, Object> list = parser.dictionaryWithData(
                "<?xml version=\"1.0\"?><desclist><desc><propname>ISO</propname></desc><desc><propname>WB</propname></desc></desclist>".getBytes());
        // Two desc siblings under desclist become a list in document order, so index 1 is WB.
        List<Object> descs = OLYCameraXmlParser.castToArrayList(OLYCameraXmlParser.castToHashMap(list.get("desclist")).get("desc"));
        assertEquals(2, descs.size());
        assertEquals("WB", OLYCameraXmlParser.castToHashMap(descs.get(1)).get("propname"));

        Map<String, Object> map = parser.dictionaryWithData(
                "<?xml version=\"1.0\"?><response><cardstatus>normal</cardstatus><cardremainnum>42</cardremainnum></response>".getBytes());
        // Distinct children become map entries with their text as string values, so 42 stays the
        // string "42".
        Map<String, Object> response = OLYCameraXmlParser.castToHashMap(map.get("response"));
        assertEquals("normal", response.get("cardstatus"));
        assertEquals("42", response.get("cardremainnum"));

        // A comment before the root element must not change the result.
        Map<String, Object> commented = parser.dictionaryWithData(
                "<?xml version=\"1.0\"?><!-- state --><response><cardstatus>normal</cardstatus></response>".getBytes());
        assertEquals("normal", OLYCameraXmlParser.castToHashMap(commented.get("response")).get("cardstatus"));
    }

    @Test
    public void contentListLineIsParsedAndABadLineIsRefused() {
        // Fields are comma-separated: directory, filename, size, then three more numbers; the size
        // is read as a long.
        OLYCameraFileInfo info = OLYCameraFileInfo.parse("/DCIM/100STAND,P1010001.JPG,123456,0,19500,32768");
        assertEquals("/DCIM/100STAND", info.getDirectoryPath());
        assertEquals("P1010001.JPG", info.getFilename());
        assertEquals(123456L, info.getFileSize());
        // A non-numeric size or too few fields makes parse return null instead of throwing.
        assertNull(OLYCameraFileInfo.parse("/DCIM/100STAND,P1010001.JPG,big,0,19500,32768"));
        assertNull(OLYCameraFileInfo.parse("/DCIM/100STAND,P1010001.JPG"));
    }
}
