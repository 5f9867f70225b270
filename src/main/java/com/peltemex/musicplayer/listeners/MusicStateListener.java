package com.peltemex.musicplayer.listeners;

/**
 * Told by MusicPlayer when the current track or its playing state changes.
 */
public interface MusicStateListener {

    void onMetaChanged();
}
