/*
 * Each accepted TLS connection gets its own thread, which reads length-framed CastMessages, pulls
 * their string fields out with protobuf's wire reader, and writes a reply with source and
 * destination swapped; answer changes the device state under the object's lock, and the position
 * is a mark extrapolated only while the state is PLAYING.
 */
package standins;

import com.calbeza.dlnasdk.NetworkUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;


/**
 * Stand-in for a Chromecast (a device, not rebuilt): Cast v2 on NetworkUtils' address, that is TLS
 * (a self-signed certificate made once by the JDK's keytool) carrying CastMessages framed by a
 * 4-byte big-endian length, with JSON payloads; announced over mDNS as _googlecast._tcp.local.
 * with the TXT properties id, fn and md. It answers device auth, heartbeat PING, and the receiver
 * (GET_STATUS, LAUNCH, STOP, SET_VOLUME) and media (LOAD, PLAY, PAUSE, SEEK, STOP, GET_STATUS)
 * requests, each reply carrying the request's requestId; CONNECT and CLOSE need no reply. It keeps
 * the running app, the loaded content id, the player state, a position that advances while
 * playing, and its volume; it fetches no media.
 */
public class ChromecastDevice {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static SSLContext tls;

    public volatile String contentId;
    public volatile String playerState = "IDLE";
    public volatile double volume = 0.5;
    public volatile double durationSeconds = 240;
    /** The mDNS instance name, which api-v2 takes as the device's name. */
    public final String name = "Chromecast-" + UUID.randomUUID().toString().replace("-", "");

    private final ObjectMapper json = new ObjectMapper();
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;
    private JmDNS jmdns;
    private String appId;
    private String sessionId;
    private long mediaSessionId;
    private double positionAtMark;
    private long markMillis;

    public ChromecastDevice start(String friendlyName) throws Exception {
        InetAddress address = InetAddress.getByName(NetworkUtils.getLocalIpAddress());
        server = tls().getServerSocketFactory().createServerSocket();
        server.bind(new InetSocketAddress(address, 0));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    new Thread(() -> serve(socket), "ChromecastDevice-connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ChromecastDevice");
        accept.setDaemon(true);
        accept.start();
        Map<String, String> txt = new HashMap<>();
        txt.put("id", name.substring("Chromecast-".length()));
        txt.put("fn", friendlyName);
        txt.put("md", "Chromecast");
        jmdns = JmDNS.create(address);
        jmdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", name, server.getLocalPort(), 0, 0, txt));
        return this;
    }

    /** Says goodbye over mDNS and closes the server and every connection. */
    public void stop() throws IOException {
        jmdns.close();
        server.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    public synchronized double position() {
        double position = positionAtMark;
        if ("PLAYING".equals(playerState)) {
            position += (System.currentTimeMillis() - markMillis) / 1000.0;
        }
        return Math.min(position, durationSeconds);
    }

    private synchronized void moveTo(double position, String state) {
        positionAtMark = position;
        markMillis = System.currentTimeMillis();
        playerState = state;
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = new File(System.getProperty("java.io.tmpdir"), "chromecast-standin-" + UUID.randomUUID() + ".p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "cast", "-dname", "CN=Chromecast", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
        }
        return tls;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                // CastMessage: 2 source_id, 3 destination_id, 4 namespace, 6 payload_utf8 (the
                // generated class in api-v2 is package-private, so the fields are read here)
                String[] fields = new String[8];
                CodedInputStream message = CodedInputStream.newInstance(frame);
                for (int tag = message.readTag(); tag != 0; tag = message.readTag()) {
                    if ((tag & 7) == 2 && (tag >>> 3) < fields.length) {
                        fields[tag >>> 3] = message.readBytes().toStringUtf8();
                    } else {
                        message.skipField(tag);
                    }
                }
                if (fields[4].endsWith(".deviceauth")) {
                    // A real Chromecast answers device auth with a signed certificate and
                    // signature instead.
                    write(out, fields, null); // an empty answer, without an error, is enough for api-v2
                } else {
                    String answer = answer(fields[4], fields[6]);
                    if (answer != null) {
                        write(out, fields, answer);
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    /** Answers the request whose fields are given: a string payload, or an empty binary one if null. */
    private static void write(DataOutputStream out, String[] request, String payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream reply = CodedOutputStream.newInstance(bytes);
        reply.writeEnum(1, 0); // protocol_version CASTV2_1_0
        reply.writeString(2, request[3]);
        reply.writeString(3, request[2]);
        reply.writeString(4, request[4]);
        if (payload == null) {
            reply.writeEnum(5, 1); // BINARY
            reply.writeBytes(7, ByteString.EMPTY);
        } else {
            reply.writeEnum(5, 0); // STRING
            reply.writeString(6, payload);
        }
        reply.flush();
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    private synchronized String answer(String namespace, String payload) throws IOException {
        JsonNode message = json.readTree(payload);
        boolean media = namespace.equals("urn:x-cast:com.google.cast.media");
        ObjectNode answer;
        switch (message.path("type").asText()) {
            case "PING":
                answer = json.createObjectNode().put("type", "PONG");
                break;
            case "LAUNCH":
                appId = message.path("appId").asText();
                sessionId = UUID.randomUUID().toString();
                answer = receiverStatus();
                break;
            case "SET_VOLUME":
                if (message.path("volume").has("level")) {
                    // Only the level is taken; the muted flag a real device honors is ignored, and
                    // every status reports muted as false.
                    volume = message.path("volume").path("level").asDouble();
                }
                answer = receiverStatus();
                break;
            case "LOAD":
                contentId = message.path("media").path("contentId").asText();
                mediaSessionId++;
                // A real device fetches the media before playing; here the state goes straight to
                // PLAYING, or PAUSED when autoplay is false, at the requested currentTime.
                moveTo(message.path("currentTime").asDouble(), message.path("autoplay").asBoolean(true) ? "PLAYING" : "PAUSED");
                answer = mediaStatus();
                break;
            case "PLAY":
                moveTo(position(), "PLAYING");
                answer = mediaStatus();
                break;
            case "PAUSE":
                moveTo(position(), "PAUSED");
                answer = mediaStatus();
                break;
            case "SEEK":
                moveTo(message.path("currentTime").asDouble(), playerState);
                answer = mediaStatus();
                break;
            case "STOP":
                moveTo(0, "IDLE");
                if (!media) {
                    appId = null;
                }
                answer = media ? mediaStatus() : receiverStatus();
                break;
            case "GET_STATUS":
                answer = media ? mediaStatus() : receiverStatus();
                break;
            default:
                return null;
        }
        if (message.has("requestId")) {
            answer.put("requestId", message.path("requestId").asLong());
        }
        return json.writeValueAsString(answer);
    }

    // "type" comes first: api-v2 renames the first "type" it finds to "responseType".
    private ObjectNode receiverStatus() {
        ObjectNode answer = json.createObjectNode().put("type", "RECEIVER_STATUS");
        ObjectNode status = answer.putObject("status");
        status.putObject("volume").put("level", volume).put("muted", false);
        ArrayNode applications = status.putArray("applications");
        if (appId != null) {
            applications.addObject().put("appId", appId).put("displayName", "Default Media Receiver")
                    .put("sessionId", sessionId).put("transportId", sessionId).put("statusText", "Ready To Cast");
        }
        return answer;
    }

    private ObjectNode mediaStatus() {
        ObjectNode answer = json.createObjectNode().put("type", "MEDIA_STATUS");
        ArrayNode statuses = answer.putArray("status");
        if (contentId != null) {
            ObjectNode status = statuses.addObject().put("mediaSessionId", mediaSessionId).put("playbackRate", 1)
                    .put("playerState", playerState).put("currentTime", position()).put("supportedMediaCommands", 15);
            status.putObject("volume").put("level", volume).put("muted", false);
            // contentType and duration are fixed here rather than taken from the loaded media, as
            // a real device reports them.
            status.putObject("media").put("contentId", contentId).put("streamType", "BUFFERED")
                    .put("contentType", "audio/mpeg").put("duration", durationSeconds);
        }
        return answer;
    }
}
