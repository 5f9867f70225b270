package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.NewReleases;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.SavedAlbum;
import kaaes.spotify.webapi.android.models.SavedTrack;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Stand-in for the Spotify Web API wrapper's service (the library is not served): the calls the
 * app makes, as a Retrofit interface over the Web API's paths.
 */
public interface SpotifyService {

    @GET("browse/new-releases")
    Call<NewReleases> getNewReleases();

    @GET("me/albums")
    Call<Pager<SavedAlbum>> getMySavedAlbums();

    @GET("me/tracks")
    Call<Pager<SavedTrack>> getMySavedTracks();
}
