/*
 * Turns SoundCloud JSON array responses into app models. getMyPlaylists makes one
 * SoundCloudPlaylist per array element and fills its tracks through getAllTracks. getMyFavorites
 * and getMyTracks parse the whole response as a track array through the same helper. Errors are
 * printed, not thrown: a failing playlist stops the loop and returns the playlists already added,
 * an unparsable track array returns null, and a failing single track is skipped.
 */
package com.peltemex.musicplayer.fragments.soundcloud;

import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudParser {


    public static ArrayList<Playlist> getMyPlaylists(String response, String token) {
        ArrayList<Playlist> playlists=new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for(int i = 0; i < jsonArray.length();i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Every parsed playlist gets id -1; its song count is the server's track_count
                // rather than the size of the parsed tracks list.
                SoundCloudPlaylist item = new SoundCloudPlaylist(-1,
                        object.getString("title"),
                        object.getInt("track_count"));
                JSONArray tracks = object.getJSONArray("tracks");
                item.tracks = getAllTracks(tracks, token);
                playlists.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return playlists;
    }
    private static ArrayList<Song> getAllTracks(JSONArray tracks, String token) {
        ArrayList<Song> result = new ArrayList<>();
        for(int i = 0; i < tracks.length();i++) {
            JSONObject object;
            try {
                // The try is inside the loop, so a bad track only drops that track and the rest of
                // the array is still read.
                object = tracks.getJSONObject(i);
                Song song = new Song();
                song.sourceType = SourceType.OTHER;
                song.title = object.getString("title");
                // getString throws when a key is absent, so a track without artwork_url,
                // stream_url, id, genre or description is skipped entirely.
                song.setArtworkURL(object.getString("artwork_url"));
                String streamURL = object.getString("stream_url");
                if(token!=null){
                    // For example, ".../stream" with token abc becomes
                    // ".../stream?oauth_token=abc"; a null token leaves the URL unchanged.
                    streamURL+="?oauth_token="+token;
                }
                song.setStreamURL(streamURL);
                song.id = object.getLong("id");
                // Artist falls back to genre, then description, then title
                song.artistName =  object.getString("genre");
                if(song.artistName ==null || song.artistName.isEmpty()){
                    song.artistName =  object.getString("description");
                    if(song.artistName ==null || song.artistName.isEmpty()){
                        song.artistName =  song.title;
                    }
                }
                // The album name copies whichever artist value was chosen, including the title
                // fallback.
                song.albumName =  song.artistName;
                result.add(song);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public static ArrayList<Song> getMyFavorites(String response, String token) {
        ArrayList<Song> result = null;
        try {
            JSONArray tracks=new JSONArray(response);
            result =  getAllTracks(tracks, token);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static ArrayList<Song> getMyTracks(String response, String token) {
        ArrayList<Song> result = null;
        try {
            JSONArray tracks=new JSONArray(response);
            result =  getAllTracks(tracks, token);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
