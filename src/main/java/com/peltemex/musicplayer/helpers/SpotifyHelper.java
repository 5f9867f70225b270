package com.peltemex.musicplayer.helpers;

import android.app.Activity;

import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;
import com.peltemex.musicplayer.spotifyapi.SpotifyRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.SavedAlbum;
import kaaes.spotify.webapi.android.models.SavedTrack;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The signed-in Spotify user: the access token from sign-in, the player, and the Web API lists
 * the Spotify screens show.
 */
public class SpotifyHelper {

    private static SpotifyHelper instance;
    private String accessToken;
    private SpotifyPlayer player;

    public static synchronized SpotifyHelper getInstance() {
        if (instance == null) {
            instance = new SpotifyHelper();
        }
        return instance;
    }

    /** Keeps the token of a successful sign-in and readies the player. */
    public void initSpotifyConfig(Activity activity, AuthenticationResponse response) {
        if (response.getType() == AuthenticationResponse.Type.TOKEN) {
            accessToken = response.getAccessToken();
            player = new SpotifyPlayer(accessToken);
        }
    }

    public boolean isSignedIn() {
        return accessToken != null;
    }

    public SpotifyPlayer getPlayer() {
        return player;
    }

    /** Hands a track or album URI to the player. */
    public void playMusic(Player.OperationCallback callback, String uri, int index, int position) {
        if (player != null) {
            player.playUri(callback, uri, index, position);
        }
    }

    /** A page of the user's playlists; null asks for the first. */
    public SpotifyResponse getMyPlayLists(String nextPageUrl) {
        return SpotifyRequest.getInstance().getMyPlayLists(nextPageUrl, accessToken);
    }

    /** A page of the user's saved songs; null asks for the first. */
    public SpotifyAlbum getMySavedTracks(String nextPageUrl) {
        return SpotifyRequest.getInstance().getSavedTracks(nextPageUrl, accessToken);
    }

    /** A page of a playlist's songs, from its playlist URL or a page's nextPageUrl. */
    public SpotifyResponse getPlaylistSongs(String playlistUrl) {
        return SpotifyRequest.getInstance().getSongsFromPlaylistUrl(playlistUrl, accessToken);
    }

    /** The rows of the Spotify home screen; a failed request gives an empty row. */
    public List<AlbumSimple> getNewReleases() {
        try {
            return service().getNewReleases().execute().body().albums.items;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public List<SavedAlbum> getSavedAlbums() {
        return items(service().getMySavedAlbums());
    }

    public List<SavedTrack> getSavedTracks() {
        return items(service().getMySavedTracks());
    }

    private static <T> List<T> items(Call<Pager<T>> call) {
        try {
            return call.execute().body().items;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private SpotifyService service() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + accessToken).build());
            }
        }).build();
        return new Retrofit.Builder().baseUrl(SpotifyRequest.apiUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(SpotifyService.class);
    }
}
