package com.peltemex.musicplayer.fragments.soundcloud;

import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;

import com.peltemex.musicplayer.cloud.StreamService;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the endpoint URLs with the token as a query parameter and hands the response body to
 * SoundCloudParser.
 */
public class SoundCloudManager {

    /** The service's address; the setting soundcloud.baseUrl points it elsewhere (the tests and the start use the stand-in). */
    private static String baseUrl() {
        return System.getProperty("soundcloud.baseUrl", "https://api.soundcloud.com/");
    }
    private String oauthToken;


    public SoundCloudManager(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    /**
     * Never returns null. A parse failure gives an empty or partial list.
     */
    public ArrayList<Playlist> fetchPlaylists() {
        String url = baseUrl() +"me/playlists?oauth_token=" + oauthToken;
        return SoundCloudParser.getMyPlaylists(IOUtils.getResponse(url), oauthToken);
    }

    /**
     * Returns null if the response can't be parsed as a JSON array.
     */
    public ArrayList<Song> fetchFavorites() {
        String url = baseUrl() +"me/favorites?oauth_token=" + oauthToken;
        return SoundCloudParser.getMyFavorites(IOUtils.getResponse(url), oauthToken);
    }

    /** The track search, made as the app makes it: Retrofit with Gson, on the same address. */
    public static StreamService getStreamService() {
        return new Retrofit.Builder().baseUrl(baseUrl()).addConverterFactory(GsonConverterFactory.create())
                .build().create(StreamService.class);
    }

    public ArrayList<Song> fetchMyTracks() {
        String url = baseUrl() +"me/tracks?oauth_token=" + oauthToken;
        return SoundCloudParser.getMyTracks(IOUtils.getResponse(url), oauthToken);
    }

}
