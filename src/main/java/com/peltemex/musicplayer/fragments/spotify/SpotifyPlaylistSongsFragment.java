/*
 * Shows a Spotify playlist's songs in the shared song list, one page per loadData call.
 * newInstance puts the playlist URL in the arguments, onCreate turns on loading more, and each
 * loadData fetches the page after the last one it kept, so pages load in order.
 */
package com.peltemex.musicplayer.fragments.spotify;

import android.os.Bundle;

import com.peltemex.musicplayer.fragments.SongsListFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;

import java.util.ArrayList;

/**
 * A Spotify playlist's songs, read from its playlist URL page by page.
 */
public class SpotifyPlaylistSongsFragment extends SongsListFragment {

    private static final String PLAYLIST_URL = "playlist_url";

    /**
     * Null before the first load, then the latest page, whose nextPageUrl is where the next call
     * continues.
     */
    SpotifyResponse spotifyResponse;

    /**
     * loadData reads the playlist URL from these arguments, so create the fragment here.
     */
    public static SpotifyPlaylistSongsFragment newInstance(String playlistUrl) {
        SpotifyPlaylistSongsFragment fragment = new SpotifyPlaylistSongsFragment();
        Bundle args = new Bundle();
        args.putString(PLAYLIST_URL, playlistUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsLoadMoreEnabled(true);
    }

    @Override
    public ArrayList<Song> loadData() {
        // The first page comes from the playlist URL; a null nextPageUrl ends paging.
        spotifyResponse = SpotifyHelper.getInstance().getPlaylistSongs(spotifyResponse == null
                ? getArguments().getString(PLAYLIST_URL) : spotifyResponse.nextPageUrl);
        if (spotifyResponse.nextPageUrl == null)
            setIsLastPage(true);
        return spotifyResponse.getSongs();
    }
}
