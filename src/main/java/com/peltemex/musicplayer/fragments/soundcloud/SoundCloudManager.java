package com.peltemex.musicplayer.fragments.soundcloud;

import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

/**
 * Builds the endpoint URLs with the token as a query parameter and hands the response body to
 * SoundCloudParser.
 */
public class SoundCloudManager {

    private static final String BASE_URL = "https://api.soundcloud.com/";
    private String oauthToken;


    public SoundCloudManager(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    /**
     * Never returns null. A parse failure gives an empty or partial list.
     */
    public ArrayList<Playlist> fetchPlaylists() {
        String url = BASE_URL +"me/playlists?oauth_token=" + oauthToken;
        ArrayList<Playlist> playlists = SoundCloudParser.getMyPlaylists(IOUtils.getResponse(url), oauthToken);
        return playlists;
    }

    /**
     * Returns null if the response can't be parsed as a JSON array.
     */
    public ArrayList<Song> fetchFavorites() {
        String url = BASE_URL +"me/favorites?oauth_token=" + oauthToken;
        ArrayList<Song> favorites = SoundCloudParser.getMyFavorites(IOUtils.getResponse(url), oauthToken);
        return favorites;
    }

    public ArrayList<Song> fetchMyTracks() {
        String url = BASE_URL +"me/tracks?oauth_token=" + oauthToken;
        ArrayList<Song> favorites = SoundCloudParser.getMyTracks(IOUtils.getResponse(url), oauthToken);
        return favorites;
    }

}
