/*
 * Fetches a user's Spotify library over HTTP and turns the JSON pages into the app's album,
 * playlist and song models. Each public method takes either null, which means it builds the
 * first-page URL from apiUrl(), or a page URL returned by an earlier call. It fetches that URL
 * through requestContent with a bearer token and fills a SpotifyAlbum or SpotifyResponse, sharing
 * the helpers parseTrack, parseTracks, parseArtist, parseAlbumArt and parseNextPage. Callers page
 * by passing null first, then feeding back nextPageUrl until it comes back null. Parsing errors
 * are caught and printed, so callers get partly filled or empty results rather than exceptions.
 */
package com.peltemex.musicplayer.spotifyapi;

import android.util.Log;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyPlaylist;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Spotify Request
 */
public class SpotifyRequest {

    private String TAG = SpotifyRequest.class.getName();
    /**
     * Created lazily by getInstance and shared; the class keeps no per-request state, so every
     * result depends only on the URL and token passed in.
     */
    private static SpotifyRequest spotifyRequest;

    /** The Web API's address; the setting spotify.apiUrl points it elsewhere (the tests and the start use the stand-in). */
    public static String apiUrl() {
        return System.getProperty("spotify.apiUrl", "https://api.spotify.com/v1/");
    }

    /**
     * Get Instance
     * @return
     */
    public static SpotifyRequest getInstance() {
        if (spotifyRequest == null) {
            spotifyRequest = new SpotifyRequest();
        }
        return spotifyRequest;
    }


    /**
     * Request for provided url
     * @param url
     * @return
     */
    private String requestContent(String url, String accessToken) {
        HttpClient httpclient = new DefaultHttpClient();
        InputStream instream = null;
        String result = null;
        HttpResponse response;
        HttpGet httpget = new HttpGet(url);
        // The token goes in a standard OAuth bearer header; the caller must supply a valid token,
        // since a rejected request still returns whatever body the server sends.
        httpget.addHeader("Authorization", "Bearer " + accessToken);
        try {
            // Any failure here leaves result null, and so does a response without an entity; the
            // callers then cannot parse the body and return their empty defaults.
            response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                instream = entity.getContent();
                result = convertStreamToString(instream);
            }
        } catch (Exception e) {
            // a failed request yields null
        } finally {
            // Closing in finally releases the stream even when reading or execution threw partway.
            try {
                if (instream != null) {
                    instream.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Convert vlaues of stream to String form
     * @param is
     * @return
     */
    private String convertStreamToString(InputStream is) {
        // InputStreamReader with no charset uses the platform default to decode the response
        // bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // A newline is added after each line, so the text gains a trailing newline that
                // the JSON parser treats as whitespace.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // keep what was read so far
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }


    /**
     * Get SavedTracks
     * @param nextUrl
     * @return
     */
    public SpotifyAlbum getSavedTracks(String nextUrl, String accessToken) {
        Log.d(TAG, "getSavedTracks ");
        // The title is fixed because saved tracks form one virtual album rather than a real one.
        SpotifyAlbum spotifyAlbum = new SpotifyAlbum();
        spotifyAlbum.title = "Saved music";
        ArrayList<Song> songs = new ArrayList<>();
        try {
            // Song ids are this timestamp plus the item index, so they are consecutive within one
            // page: with base 5000, the third item gets id 5002 and trackNumber 3.
            long id = System.currentTimeMillis();
            // A supplied page URL is used verbatim, so it carries the original limit and offset.
            String url = nextUrl==null?apiUrl() + "me/tracks?limit=50":nextUrl;
            // If the request gave null, parsing fails, the catch below runs and an album with no
            // songs is returned.
            JSONObject jsonObject = new JSONObject(requestContent(url, accessToken));
            spotifyAlbum.nextPageUrl = parseNextPage(jsonObject);
            spotifyAlbum.itemCount = jsonObject.getInt("total");
            // Each item wraps the song under "track". A failure on one item ends the loop, keeping
            // the songs already added and the paging fields set above.
            JSONArray songsArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < songsArray.length(); i++) {
                JSONObject songObject = songsArray.getJSONObject(i);
                JSONObject trackJsonObject = songObject.getJSONObject("track");
                Song song = new Song();
                song.sourceType = SourceType.SPOTIFY;
                song.id = id + i;
                song.trackNumber = i + 1;
                song.title = trackJsonObject.getString("name");
                song.duration = trackJsonObject.getInt("duration_ms");
                song.albumName = trackJsonObject.getJSONObject("album").getString("name");
                try {
                    // Only the first artist is kept here, unlike parseTrack, which joins every
                    // artist name.
                    song.artistName = trackJsonObject.getJSONArray("artists").getJSONObject(0).getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Index 1 is the second image; with fewer than two images this throws and the
                    // song keeps no artwork.
                    song.setArtworkURL(trackJsonObject.getJSONObject("album").getJSONArray("images").getJSONObject(1).getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                song.setStreamURL(trackJsonObject.getString("uri"));
                songs.add(song);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyAlbum.setSongArrayList(songs);
        return spotifyAlbum;
    }

    /**
     * Get SavedAlbums
     * @param nextUrl
     * @param accessToken
     * @return
     */
    public SpotifyResponse getSavedAlbums(String nextUrl, String accessToken) {
        Log.d(TAG, "getSavedAlbums ");
        SpotifyResponse spotifyResponse = new SpotifyResponse();
        ArrayList<Album> albumArrayList = new ArrayList<>();
        try {
            // Each saved-album item wraps the album under "album", with its first page of tracks
            // embedded.
            String url = nextUrl==null?apiUrl() + "me/albums?limit=50":nextUrl;
            JSONObject jsonObject = new JSONObject(requestContent(url, accessToken));
            spotifyResponse.nextPageUrl = parseNextPage(jsonObject);
            spotifyResponse.itemCount = jsonObject.getInt("total");
            JSONArray songsArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < songsArray.length(); i++) {
                JSONObject songObject = songsArray.getJSONObject(i);
                JSONObject albumJO = songObject.getJSONObject("album");
                SpotifyAlbum spotifyAlbum = new SpotifyAlbum();
                spotifyAlbum.setSourceType(SourceType.SPOTIFY);
                spotifyAlbum.title = albumJO.getString("name");
                try {
                    spotifyAlbum.artistName = albumJO.getJSONArray("artists").getJSONObject(0).getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    spotifyAlbum.setArtworkURL(albumJO.getJSONArray("images").getJSONObject(1).getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // songCount is the album's full track total, which can be larger than the
                    // embedded tracks parsed below.
                    spotifyAlbum.songCount = albumJO.getJSONObject("tracks").getInt("total");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray tracksJsonArray = albumJO.getJSONObject("tracks").getJSONArray("items");
                    // Embedded tracks carry no album of their own, so they inherit this album's
                    // title and the artwork chosen above; a failure leaves the album without songs
                    // but still adds it.
                    ArrayList<Song> songArrayList = parseTracks(tracksJsonArray, spotifyAlbum.title, spotifyAlbum.getArtworkURL());
                    spotifyAlbum.setSongArrayList(songArrayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                albumArrayList.add(spotifyAlbum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyResponse.setAlbums(albumArrayList);
        return spotifyResponse;
    }

    /**
     * Get NewReleases
     *
     * @param nextUrl
     * @param accessToken
     * @return
     */
    public SpotifyResponse getNewReleases(String nextUrl, String accessToken) {
        SpotifyResponse spotifyResponse = new SpotifyResponse();
        Log.d(TAG, "getNewReleases ");
        ArrayList<Album> newReleasesAlbumsArrayList = new ArrayList<>();
        try {
            String url = nextUrl==null?apiUrl() + "browse/new-releases?limit=50":nextUrl;
            JSONObject jsonObject = new JSONObject(requestContent(url, accessToken));
            // New releases are nested one level deeper under "albums", so paging and items are
            // read from that object rather than the root.
            JSONObject albumsObject = jsonObject.getJSONObject("albums");
            spotifyResponse.nextPageUrl = parseNextPage(albumsObject);
            spotifyResponse.itemCount = albumsObject.getInt("total");
            JSONArray newReleasesAlbumsArray = albumsObject.getJSONArray("items");
            for (int i = 0; i < newReleasesAlbumsArray.length(); i++) {
                JSONObject albumsJO = newReleasesAlbumsArray.getJSONObject(i);
                SpotifyAlbum spotifyAlbum = new SpotifyAlbum();
                spotifyAlbum.setSourceType(SourceType.SPOTIFY);
                spotifyAlbum.title = albumsJO.getString("name");
                try {
                    spotifyAlbum.artistName = albumsJO.getJSONArray("artists").getJSONObject(0).getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    spotifyAlbum.setArtworkURL(albumsJO.getJSONArray("images").getJSONObject(1).getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // href is the album's own API URL, later passed to getSongsFromAlbumUrl to load
                // its tracks; without it getString throws and the loop stops, keeping the albums
                // already added.
                spotifyAlbum.albumUrl = albumsJO.getString("href");
                newReleasesAlbumsArrayList.add(spotifyAlbum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyResponse.setAlbums(newReleasesAlbumsArrayList);
        return spotifyResponse;
    }

    /**
     * Get PlayLists of User
     *
     * @param nextUrl
     * @param accessToken
     * @return
     */
    public SpotifyResponse getMyPlayLists(String nextUrl, String accessToken) {
        Log.d(TAG, "getNewReleases ");
        SpotifyResponse spotifyResponse = new SpotifyResponse();
        ArrayList<Album> playlistsArrayList = new ArrayList<>();
        String url = nextUrl==null?apiUrl() + "me/playlists?limit=50":nextUrl;
        try {
            JSONObject jsonObjectPlaylists = new JSONObject(requestContent(url, accessToken));
            spotifyResponse.nextPageUrl = parseNextPage(jsonObjectPlaylists);
            spotifyResponse.itemCount = jsonObjectPlaylists.getInt("total");
            JSONArray myPlaylistsArray = jsonObjectPlaylists.getJSONArray("items");
            for (int i = 0; i < myPlaylistsArray.length(); i++) {
                JSONObject playlistJO = myPlaylistsArray.getJSONObject(i);
                // Name and tracks.total are required; a missing one throws and ends the loop,
                // keeping the playlists already added.
                SpotifyPlaylist spotifyPlaylist = new SpotifyPlaylist(playlistJO.getString("name"),
                        playlistJO.getJSONObject("tracks").getInt("total"));
                JSONArray imagesArray = playlistJO.optJSONArray("images");
                // Unlike the albums, index 0 is used here. A playlist with no images, such as an
                // empty one, keeps no artwork.
                String imageUrl = imagesArray != null && imagesArray.length() > 0 ? imagesArray.getJSONObject(0).getString("url") : null;
                spotifyPlaylist.setArtworkURL(imageUrl);
                // The tracks href points at the playlist's track page, which
                // getSongsFromPlaylistUrl reads as items wrapping "track" objects with their own
                // next link.
                spotifyPlaylist.setPlaylistUrl(playlistJO.getJSONObject("tracks").getString("href"));
                playlistsArrayList.add(spotifyPlaylist);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyResponse.setPlaylists(playlistsArrayList);
        return spotifyResponse;
    }

    /**
     * Get Songs of Album
     * @param albumUrl
     * @param accessToken
     * @return
     */
    public SpotifyResponse getSongsFromAlbumUrl(String albumUrl, String accessToken) {
        Log.d(TAG, "getSongsFromAlbumUrl ");
        SpotifyResponse spotifyResponse = new SpotifyResponse();
        ArrayList<Song> songArrayList = new ArrayList<>();
        try {
            // albumUrl is expected to be a full album object with "name", "images" and embedded
            // "tracks"; only that first page of tracks is read, and nextPageUrl is left unset.
            JSONObject jsonObject = new JSONObject(requestContent(albumUrl, accessToken));
            JSONArray tracksJsonArray = jsonObject.getJSONObject("tracks").getJSONArray("items");
            // Album title and artwork are passed in so every track gets them; parseAlbumArt
            // returns null when there is no second image.
            songArrayList = parseTracks(tracksJsonArray, jsonObject.getString("name"), parseAlbumArt(jsonObject.getJSONArray("images")));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyResponse.setSongs(songArrayList);
        return spotifyResponse;
    }

    /**
     * Get Songs from Playlist URL
     *
     * @param playlistUrl
     * @param accessToken
     * @return
     */
    public SpotifyResponse getSongsFromPlaylistUrl(String playlistUrl, String accessToken) {
        Log.d(TAG, "getSongsFromPlaylistUrl ");
        SpotifyResponse spotifyResponse = new SpotifyResponse();
        ArrayList<Song> songArrayList = new ArrayList<>();
        try {
            // Ids follow the same scheme as getSavedTracks: base timestamp plus the index within
            // this page.
            long id = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject(requestContent(playlistUrl, accessToken));
            spotifyResponse.nextPageUrl = parseNextPage(jsonObject);
            JSONArray tracksJsonArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < tracksJsonArray.length(); i++) {
                // The catch sits inside the loop, so a malformed item, such as one whose track is
                // JSON null, is skipped and the rest are still parsed.
                try {
                    JSONObject tracksJO = tracksJsonArray.getJSONObject(i).getJSONObject("track");
                    // Null album title and artwork make parseTrack read both from the track's own
                    // "album" object.
                    Song song = parseTrack(tracksJO, id, i, null, null);
                    songArrayList.add(song);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyResponse.setSongs(songArrayList);
        return spotifyResponse;
    }

    /**
     * Parse the next page's URL. The last page's "next" is JSON null, which gives null.
     * @param page
     * @return
     */
    private String parseNextPage(JSONObject page) throws JSONException {
        // A missing "next" key also counts as null through isNull, so a page without paging data
        // reads as the last page.
        return page.isNull("next") ? null : page.getString("next");
    }

    /**
     * Parse AlbumArt
     * @param imagesArray
     * @return
     */
    private String parseAlbumArt(JSONArray imagesArray) {
        String albumArt = null;
        try {
            // Always takes the second image; an array with zero or one entry throws, which is
            // caught and gives null.
            albumArt = imagesArray.getJSONObject(1).getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumArt;
    }

    /**
     * Parse Artist from Json Array
     * @param jsonArray
     * @return
     */
    private String parseArtist(JSONArray jsonArray) {
        // Starts empty, so a null or empty array gives "".
        String artist = "";
        if (jsonArray != null) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Names are joined with ", ": artists A and B give "A, B". An entry that
                    // throws adds nothing and the loop moves on.
                    artist += jsonObject.getString("name");
                    if (i < size - 1) {
                        artist += ", ";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return artist;
    }

    /**
     * Parse Tracks
     * @param tracksJsonArray
     * @param albumTitle
     * @param albumArtwork
     * @return
     */
    private ArrayList<Song> parseTracks(JSONArray tracksJsonArray, String albumTitle, String albumArtwork) {
        ArrayList<Song> songArrayList = new ArrayList<>();
        try {
            long id = System.currentTimeMillis();
            // The catch is outside the loop, so the first track that fails stops parsing and
            // returns only the songs before it.
            for (int i = 0; i < tracksJsonArray.length(); i++) {
                JSONObject trackJsonObject = tracksJsonArray.getJSONObject(i);
                // All tracks share one base id, so indexes 0, 1 and 2 give ids base, base+1 and
                // base+2 and track numbers 1, 2 and 3.
                Song song = parseTrack(trackJsonObject, id, i, albumTitle, albumArtwork);
                songArrayList.add(song);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songArrayList;
    }

    /**
     * Parse Track
     * @param trackJsonObject
     * @param baseId
     * @param index
     * @param albumTitle
     * @param albumArtwork
     * @return
     * @throws JSONException
     */
    private Song parseTrack(JSONObject trackJsonObject, long baseId, int index, String albumTitle, String albumArtwork) throws JSONException {
        Song song = new Song();
        song.sourceType = SourceType.SPOTIFY;
        // Name, duration_ms and uri are required and throw JSONException to the caller; the other
        // fields are optional and caught below.
        song.title = trackJsonObject.getString("name");
        song.duration = trackJsonObject.getInt("duration_ms");
        try {
            song.id = baseId + index;
            song.trackNumber = index + 1;
            song.albumName = albumTitle;
            // This shares a try block with the album fallback, so a track without "artists" also
            // skips reading its own album name and artwork.
            song.artistName = parseArtist(trackJsonObject.getJSONArray("artists"));
            // The fallback runs only when the caller passed no album title, as the playlist path
            // does; album tracks keep the title they were given.
            if (albumTitle == null && trackJsonObject.has("album")) {
                JSONObject albumJsonObject = trackJsonObject.getJSONObject("album");
                song.albumName = albumJsonObject.getString("name");
                // This overwrites the albumArtwork parameter, so the artwork set below comes from
                // the track's album in the fallback case.
                albumArtwork = parseAlbumArt(albumJsonObject.getJSONArray("images"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            song.setArtworkURL(albumArtwork);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Spotify URI, not an HTTP address, is stored as the stream URL, and it is read last,
        // so a missing uri discards a song that is otherwise filled.
        song.setStreamURL(trackJsonObject.getString("uri"));
        return song;
    }
}
