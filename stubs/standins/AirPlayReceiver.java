/*
 * A daemon accept thread gives each connection its own thread, which reads requests one after
 * another on that socket, answers them through handle and records each authorized one; the
 * playback position is a mark (position, time, rate) set under the object's lock and extrapolated
 * when read, and stop or closeConnections closes the sockets the accept thread tracked.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for an AirPlay receiver (a device, not rebuilt): HTTP/1.1 with keep-alive on the given
 * address and port, answering /play, /stop, /scrub, /rate and /photo, with an optional digest
 * challenge (user "AirPlay"), and optionally announced over mDNS as _airplay._tcp.local. It keeps
 * its own playback state and records what it received.
 */
public class AirPlayReceiver {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public volatile String contentLocation;
    public volatile byte[] photo;
    public volatile double rate;
    public volatile double durationSeconds = 240;
    public volatile String password;

    private final InetAddress address;
    private final int port;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private ServerSocket server;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private JmDNS jmdns;
    private double positionAtMark;
    private long markMillis;

    public AirPlayReceiver(String address, int port) throws IOException {
        this.address = InetAddress.getByName(address);
        this.port = port;
    }

    public AirPlayReceiver start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    new Thread(() -> serve(socket), "AirPlayReceiver-connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "AirPlayReceiver");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Announces this receiver over mDNS from the given address. */
    public AirPlayReceiver announce(String name) throws IOException {
        jmdns = JmDNS.create(address);
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, port, "model=AppleTV"));
        return this;
    }

    public void stop() throws IOException {
        if (jmdns != null) {
            jmdns.close();
            jmdns = null;
        }
        server.close();
        closeConnections();
    }

    /** Closes the open connections, as a receiver drops idle ones, and keeps listening. */
    public void closeConnections() throws IOException {
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    public synchronized double position() {
        double position = positionAtMark + rate * (System.currentTimeMillis() - markMillis) / 1000.0;
        return Math.min(position, durationSeconds);
    }

    private synchronized void setPosition(double position, double newRate) {
        positionAtMark = position;
        markMillis = System.currentTimeMillis();
        rate = newRate;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                while (requestLine != null && requestLine.isEmpty()) {
                    requestLine = readLine(in); // a blank line before the request line is ignored (RFC 7230 3.5)
                }
                if (requestLine == null) {
                    return;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                byte[] body = readBody(in, headers);
                String[] parts = requestLine.split(" ");
                respond(out, handle(parts[0], parts[1], headers, body));
            }
        } catch (IOException e) {
            // connection closed by the client
        }
    }

    private String[] handle(String method, String uri, Map<String, String> headers, byte[] body) {
        if (password != null && !authorized(method, uri, headers.get("authorization"))) {
            return new String[]{"401 Unauthorized", null, "",
                    "WWW-Authenticate: Digest realm=\"AirPlay\", nonce=\"" + nonce + "\""};
        }
        requests.add(method + " " + uri);
        String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        String query = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : "";
        switch (path) {
            case "/play":
                // Only a text/parameters body is read here; a binary plist body, which real
                // AirPlay receivers also accept, leaves contentLocation unchanged.
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("Content-Location:")) {
                        contentLocation = line.substring("Content-Location:".length()).trim();
                    }
                }
                // The Start-Position a real receiver honors is ignored: playback always restarts
                // at 0 with rate 1.
                setPosition(0, 1);
                return ok();
            case "/photo":
                photo = body;
                return ok();
            case "/stop":
                contentLocation = null;
                setPosition(0, 0);
                return ok();
            case "/rate":
                setPosition(position(), Double.parseDouble(query.substring("value=".length())));
                return ok();
            case "/scrub":
                if ("POST".equals(method)) {
                    setPosition(Double.parseDouble(query.substring("position=".length())), rate);
                    return ok();
                }
                return new String[]{"200 OK", "text/parameters",
                        String.format(Locale.ROOT, "duration: %.6f\nposition: %.6f\n", durationSeconds, position())};
            // Paths a real receiver answers, such as /server-info and /playback-info, get 404
            // here.
            default:
                return new String[]{"404 Not Found", null, ""};
        }
    }

    private boolean authorized(String method, String uri, String authorization) {
        if (authorization == null) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String ha1 = md5(fields.get("username") + ":AirPlay:" + password);
        String ha2 = md5(method + ":" + uri);
        return uri.equals(fields.get("uri")) && nonce.equals(fields.get("nonce")) && md5(ha1 + ":" + nonce + ":" + ha2).equals(fields.get("response"));
    }

    private static String[] ok() {
        return new String[]{"200 OK", null, ""};
    }

    private static void respond(OutputStream out, String[] response) throws IOException {
        byte[] body = response[2].getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response[0] + "\r\n");
        if (response[1] != null) {
            head.append("Content-Type: ").append(response[1]).append("\r\n");
        }
        for (int i = 3; i < response.length; i++) {
            head.append(response[i]).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.containsKey("content-length")) {
            long length = Long.parseLong(headers.get("content-length"));
            for (long i = 0; i < length; i++) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                body.write(b);
            }
        } else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                for (int i = 0; i < size; i++) {
                    body.write(in.read());
                }
                readLine(in);
            }
            readLine(in);
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
