/*
 * Builds Spotify-shaped JSON on each request from the bundled data. It checks the Bearer token
 * against SpotifyAccounts and pages lists through page, whose next URLs use the base that start
 * sets.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Spotify Web API (an online service, not rebuilt): HTTP JSON on loopback for
 * me/tracks, me/albums, me/playlists, browse/new-releases, albums/{id} and playlists/{id}/tracks,
 * served from spotify.json beside it. Lists are paged by limit and offset (at most pageSize items
 * a page) with a "next" URL back to itself; a missing or unknown Bearer token gets 401.
 */
public class SpotifyWebApi {

    private final JSONObject data;
    private final int pageSize;
    private HttpServer server;
    private String base;

    public SpotifyWebApi(int pageSize) throws Exception {
        this.pageSize = pageSize;
        try (InputStream in = SpotifyWebApi.class.getResourceAsStream("spotify.json")) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Starts on an ephemeral loopback port and returns the API's base URL, ending in "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        JSONObject body = null;
        try {
            if (auth != null && auth.startsWith("Bearer ") && SpotifyAccounts.isValid(auth.substring(7))) {
                body = answer(path, exchange.getRequestURI().getQuery());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = (body != null ? body.toString() : "{\"error\":{\"status\":401,\"message\":\"Invalid access token\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body != null ? 200 : 401, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, String query) throws Exception {
        int offset = 0;
        int limit = 20;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=");
            if (kv[0].equals("offset")) {
                offset = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("limit")) {
                limit = Integer.parseInt(kv[1]);
            }
        }
        // A limit that is too large is quietly cut to pageSize here, whereas the real Web API
        // rejects a limit above its maximum with a 400 error.
        limit = Math.min(limit, pageSize);
        String[] parts = path.split("/");
        JSONArray items = new JSONArray();
        if (path.equals("me/tracks")) {
            for (String id : strings(data.getJSONArray("saved_tracks"))) {
                items.put(new JSONObject().put("track", track(id, true)));
            }
        } else if (path.equals("me/albums")) {
            for (String id : strings(data.getJSONArray("saved_albums"))) {
                items.put(new JSONObject().put("album", album(id, true)));
            }
        } else if (path.equals("me/playlists")) {
            JSONArray playlists = data.getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject p = playlists.getJSONObject(i);
                items.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                        .put("images", p.getJSONArray("tracks").length() == 0 ? new JSONArray() : images(p.getString("id")))
                        .put("tracks", new JSONObject().put("total", p.getJSONArray("tracks").length())
                                .put("href", base + "playlists/" + p.getString("id") + "/tracks")));
            }
        } else if (path.equals("browse/new-releases")) {
            for (String id : strings(data.getJSONArray("new_releases"))) {
                items.put(album(id, true));
            }
            return new JSONObject().put("albums", page(path, items, offset, limit));
        } else if (parts.length == 2 && parts[0].equals("albums") && data.getJSONObject("albums").has(parts[1])) {
            return album(parts[1], true);
        } else if (parts.length == 3 && parts[0].equals("playlists") && parts[2].equals("tracks")) {
            // A playlist id that is not in the data gives an empty page with status 200 here,
            // where the real API answers 404.
            JSONArray playlists = data.getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                if (playlists.getJSONObject(i).getString("id").equals(parts[1])) {
                    for (String id : strings(playlists.getJSONObject(i).getJSONArray("tracks"))) {
                        items.put(new JSONObject().put("track", track(id, true)));
                    }
                }
            }
        } else {
            // An unknown path or album id gets this error object with HTTP 200, because handle
            // sends 200 for any non-null body; the real API answers with status 404.
            return new JSONObject().put("error", new JSONObject().put("status", 404));
        }
        return page(path, items, offset, limit);
    }

    private JSONObject page(String path, JSONArray all, int offset, int limit) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            items.put(all.get(i));
        }
        boolean more = offset + limit < all.length();
        return new JSONObject().put("items", items).put("total", all.length()).put("offset", offset).put("limit", limit)
                .put("next", more ? base + path + "?offset=" + (offset + limit) + "&limit=" + limit : JSONObject.NULL);
    }

    private JSONObject album(String id, boolean withTracks) throws Exception {
        JSONObject a = data.getJSONObject("albums").getJSONObject(id);
        JSONObject album = new JSONObject().put("id", id).put("name", a.getString("name")).put("type", "album")
                .put("uri", "spotify:album:" + id).put("href", base + "albums/" + id)
                .put("artists", new JSONArray().put(new JSONObject().put("name", a.getString("artist"))))
                .put("images", images(id));
        if (withTracks) {
            JSONArray tracks = new JSONArray();
            for (String trackId : strings(a.getJSONArray("tracks"))) {
                tracks.put(track(trackId, false));
            }
            album.put("tracks", new JSONObject().put("total", tracks.length()).put("items", tracks));
        }
        return album;
    }

    private JSONObject track(String id, boolean withAlbum) throws Exception {
        JSONObject t = data.getJSONObject("tracks").getJSONObject(id);
        JSONObject track = new JSONObject().put("id", id).put("name", t.getString("name")).put("type", "track")
                .put("uri", "spotify:track:" + id).put("duration_ms", t.getInt("duration_ms"))
                .put("artists", new JSONArray().put(new JSONObject().put("name", t.getString("artist"))));
        return withAlbum ? track.put("album", album(t.getString("album"), false)) : track;
    }

    private JSONArray images(String id) throws Exception {
        return new JSONArray().put(new JSONObject().put("url", base + "images/" + id + "/640"))
                .put(new JSONObject().put("url", base + "images/" + id + "/300"));
    }

    private static String[] strings(JSONArray array) throws Exception {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}
