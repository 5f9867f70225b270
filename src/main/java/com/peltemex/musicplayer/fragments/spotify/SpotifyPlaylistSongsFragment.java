package com.peltemex.musicplayer.fragments.spotify;

import android.os.Bundle;

import com.peltemex.musicplayer.fragments.SongsListFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

/**
 * A Spotify playlist's songs, read from its playlist URL.
 */
public class SpotifyPlaylistSongsFragment extends SongsListFragment {

    private static final String PLAYLIST_URL = "playlist_url";

    public static SpotifyPlaylistSongsFragment newInstance(String playlistUrl) {
        SpotifyPlaylistSongsFragment fragment = new SpotifyPlaylistSongsFragment();
        Bundle args = new Bundle();
        args.putString(PLAYLIST_URL, playlistUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ArrayList<Song> loadData() {
        return SpotifyHelper.getInstance().getPlaylistSongs(getArguments().getString(PLAYLIST_URL));
    }
}
