package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;

/**
 * A Spotify playlist, listed like an album; its songs are at its playlist URL.
 */
public class SpotifyPlaylist extends Album {

    private String playlistUrl;

    public SpotifyPlaylist(String name, int trackCount) {
        this.title = name;
        this.songCount = trackCount;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }
}
