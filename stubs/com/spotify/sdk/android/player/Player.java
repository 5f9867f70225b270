package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's interface (a player, not rebuilt): what the app calls.
 */
public interface Player {

    interface OperationCallback {
        void onSuccess();
    }

    void playUri(OperationCallback callback, String uri, int index, int positionInMs);
}
