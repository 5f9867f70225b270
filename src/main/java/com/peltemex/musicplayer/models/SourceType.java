package com.peltemex.musicplayer.models;

/**
 * Where a song plays from: the device's library, a stream (SoundCloud), or Spotify.
 */
public enum SourceType {
    LOCAL, OTHER, SPOTIFY
}
