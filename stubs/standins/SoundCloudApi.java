/*
 * Serves canned SoundCloud-shaped JSON from a loopback HttpServer. start must run before any
 * request, because it fills data from the bundled file after putting the server's own base URL in
 * place of {base}.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SoundCloud API (an online service, not rebuilt): HTTP JSON on loopback for
 * me/playlists, me/favorites and me/tracks (with the OAuth token it was given) and
 * tracks?q=&limit= (with the client id it was given), served from soundcloud.json beside it.
 * Any other token or client id gets 401.
 */
public class SoundCloudApi {

    private final String token;
    private final String clientId;
    private final String json;
    private JSONObject data;
    private HttpServer server;

    public SoundCloudApi(String token, String clientId) throws Exception {
        this.token = token;
        this.clientId = clientId;
        try (InputStream in = SoundCloudApi.class.getResourceAsStream("soundcloud.json")) {
            json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Starts on an ephemeral loopback port and returns the base URL, ending in "/", which the data's URLs start with. */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        data = new JSONObject(json.replace("{base}", base));
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String body = null;
        try {
            if (path.startsWith("/me/") && token.equals(query.get("oauth_token"))) {
                if (path.equals("/me/playlists")) {
                    JSONArray playlists = new JSONArray();
                    for (int i = 0; i < data.getJSONArray("playlists").length(); i++) {
                        JSONObject playlist = data.getJSONArray("playlists").getJSONObject(i);
                        JSONArray tracks = tracks(playlist.getJSONArray("tracks"));
                        playlists.put(new JSONObject().put("title", playlist.getString("title"))
                                .put("track_count", tracks.length()).put("tracks", tracks));
                    }
                    body = playlists.toString();
                } else if (path.equals("/me/favorites")) {
                    body = tracks(data.getJSONArray("favorites")).toString();
                } else if (path.equals("/me/tracks")) {
                    body = tracks(data.getJSONArray("mine")).toString();
                }
            } else if (path.equals("/tracks") && clientId.equals(query.get("client_id"))) {
                String q = query.containsKey("q") ? query.get("q").toLowerCase(Locale.ROOT) : "";
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
                JSONArray found = new JSONArray();
                JSONArray all = data.getJSONArray("tracks");
                for (int i = 0; i < all.length() && found.length() < limit; i++) {
                    if (all.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT).contains(q)) {
                        found.put(all.getJSONObject(i));
                    }
                }
                body = found.toString();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // An unknown path gets this same 401 here, even with a valid token, whereas the real
        // service answers an unknown resource with 404.
        byte[] bytes = (body != null ? body : "{\"error\":\"401 - Unauthorized\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body != null ? 200 : 401, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray tracks(JSONArray ids) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = data.getJSONArray("tracks");
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getLong("id") == ids.getLong(i)) {
                    result.put(all.getJSONObject(j));
                }
            }
        }
        return result;
    }
}
