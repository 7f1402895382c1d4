/*
 * Stand-in for the camera device, used by the tests and the example: the camera's sockets.
 * An HTTP/1.1 server with keep-alive for the CGI commands (every request goes to
 * StandInCamera.handle), the fast-transfer server on TCP 65100 and the push-event server.
 * Everything listens on 127.0.0.1 only.
 */
package jp.co.sellerex.camerakit.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs three loopback listeners for HTTP, fast transfer and push events, each with an accept loop
 * that starts a daemon thread per connection and records the socket in openSockets so that stop
 * can close every connection. The HTTP handler reads one request at a time on a kept-alive
 * connection, passes the method, path and Content-Length body to camera.handle and writes the
 * reply, until the client sends Connection: close. The fast-transfer handler reads one
 * length-prefixed frame, takes the code, tid and parameter from it, calls camera.fastTransfer and
 * answers with a 16-byte header plus the body; a null body sets reply byte 4 to 1. The event
 * server keeps only the newest connection in eventSocket, guarded by this object's monitor:
 * awaitEventConnection waits on that monitor, and takeEventConnection and stop wake it. The port
 * getters need start to have run, and stop also wakes threads blocked in awaitEventConnection.
 */
class StandInServers {
    private final StandInCamera camera;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private ServerSocket httpServer;
    private ServerSocket fastServer;
    private ServerSocket eventServer;
    private Socket eventSocket;
    private volatile boolean running;

    StandInServers(StandInCamera camera) {
        this.camera = camera;
    }

    void start(int httpPort, int eventPort, int fastPort) throws IOException {
        running = true;
        try {
            httpServer = listen(httpPort);
            eventServer = listen(eventPort);
            fastServer = listen(fastPort);
        } catch (IOException e) {
            stop();
            throw e;
        }
        thread("standin-http", () -> acceptLoop(httpServer, this::serveHttp));
        thread("standin-fast", () -> acceptLoop(fastServer, this::serveFastTransfer));
        thread("standin-event", () -> acceptLoop(eventServer, this::takeEventConnection));
    }

    int httpPort() {
        return httpServer.getLocalPort();
    }

    int eventPort() {
        return eventServer.getLocalPort();
    }

    void stop() {
        running = false;
        closeQuietly(httpServer);
        closeQuietly(fastServer);
        closeQuietly(eventServer);
        for (Socket socket : openSockets) {
            closeQuietly(socket);
        }
        openSockets.clear();
        synchronized (this) {
            eventSocket = null;
            notifyAll();
        }
    }

    /**
     * Binds 127.0.0.1:port. A fixed port (fast transfer's 65100) may be held for a while by
     * another stand-in, for example a parallel test run on this machine: wait up to 20 s for it.
     */
    private static ServerSocket listen(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
                return server;
            } catch (java.net.BindException e) {
                server.close();
                if (port == 0 || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    static Thread thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    interface Connection {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Connection handler) {
        while (running) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            openSockets.add(socket);
            thread("standin-conn", () -> {
                try {
                    handler.serve(socket);
                } catch (IOException ignored) {
                } finally {
                    closeQuietly(socket);
                    openSockets.remove(socket);
                }
            });
        }
    }

    // region HTTP

    private void serveHttp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (running) {
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            if (requestLine.isEmpty()) {
                continue;
            }
            int contentLength = 0;
            boolean close = false;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close")) {
                    close = true;
                }
            }
            byte[] body = new byte[contentLength];
            new DataInputStream(in).readFully(body);
            String[] parts = requestLine.split(" ");
            StandInCamera.Response response = parts.length < 2
                    ? new StandInCamera.Response(400, "text/plain", new byte[0])
                    : camera.handle(parts[0], parts[1], body);
            writeResponse(out, response);
            if (close) {
                return;
            }
        }
    }

    private static void writeResponse(OutputStream out, StandInCamera.Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        if (response.contentType != null) {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: keep-alive\r\n\r\n");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        whole.write(response.body);
        out.write(whole.toByteArray());
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 202: return "Accepted";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            line.write(c);
        }
        return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
    }

    // endregion

    // region Fast transfer (cgi.md §4.7)

    private void serveFastTransfer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int total = in.readInt();
        byte[] rest = new byte[Math.max(0, total - 4)];
        in.readFully(rest);
        int code = rest[0] & 0xFF;
        int tid = rest[1] & 0xFF;
        int paramLength = Math.max(0, (rest[12] & 0xFF) - 1);
        paramLength = Math.min(paramLength, rest.length - 13);
        String parameter = new String(rest, 13, paramLength, StandardCharsets.UTF_8);

        byte[] body = camera.fastTransfer(code, parameter);
        int bodyLength = body == null ? 0 : body.length;
        byte[] reply = new byte[16 + bodyLength];
        int replyTotal = reply.length;
        reply[0] = (byte) (replyTotal >>> 24);
        reply[1] = (byte) (replyTotal >>> 16);
        reply[2] = (byte) (replyTotal >>> 8);
        reply[3] = (byte) replyTotal;
        reply[4] = (byte) (body == null ? 1 : 0);
        reply[5] = (byte) code;
        reply[6] = (byte) tid;
        if (body != null) {
            System.arraycopy(body, 0, reply, 16, bodyLength);
        }
        OutputStream out = socket.getOutputStream();
        out.write(reply);
        out.flush();
        // The client closes the connection after reading the body.
        while (in.read() != -1) {
            // drain
        }
    }

    // endregion

    // region Push events (stream.md §3.2)

    private void takeEventConnection(Socket socket) throws IOException {
        Socket previous;
        synchronized (this) {
            previous = eventSocket;
            eventSocket = socket;
            notifyAll();
        }
        if (previous != null) {
            closeQuietly(previous);
            openSockets.remove(previous);
        }
        // The app sends nothing; read until it closes, then forget the connection.
        InputStream in = socket.getInputStream();
        try {
            while (in.read() != -1) {
                // ignore
            }
        } finally {
            synchronized (this) {
                if (eventSocket == socket) {
                    eventSocket = null;
                }
            }
        }
    }

    synchronized boolean isEventConnected() {
        return eventSocket != null;
    }

    /** Waits up to waitMillis for the app's event connection; returns whether one is there. */
    synchronized boolean awaitEventConnection(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (eventSocket == null && running) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return eventSocket != null;
    }

    /** Sends one event frame: u8 appId, u8 eventId, u16 BE payload length, payload. */
    synchronized boolean sendEvent(int eventId, byte[] payload) {
        if (eventSocket == null) {
            return false;
        }
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[4 + length];
        frame[0] = 1;
        frame[1] = (byte) eventId;
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        if (length > 0) {
            System.arraycopy(payload, 0, frame, 4, length);
        }
        try {
            OutputStream out = eventSocket.getOutputStream();
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            dropEventConnection();
            return false;
        }
    }

    synchronized void dropEventConnection() {
        if (eventSocket != null) {
            closeQuietly(eventSocket);
            openSockets.remove(eventSocket);
            eventSocket = null;
        }
    }

    // endregion
}
