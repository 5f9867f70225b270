/*
 * Retrofit call that fetches /tracks, sending search text as q and the result count as limit, and
 * returning a list of Song.
 */
package com.peltemex.musicplayer.cloud;

import com.peltemex.musicplayer.models.Song;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface StreamService {

    @GET("/tracks?client_id=YOUR_CLIENT_ID")
    Call<List<Song>> getTracks(@Query("q") String trackName, @Query("limit") int limit);
}
