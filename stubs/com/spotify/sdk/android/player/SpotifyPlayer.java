package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player (a player, not rebuilt): it takes the URI it is given to play and
 * reports it. It plays no sound.
 */
public class SpotifyPlayer implements Player {

    private String currentUri;

    public SpotifyPlayer(String accessToken) {
    }

    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionInMs) {
        this.currentUri = uri;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** The URI playing, or null before the first. */
    public String getCurrentUri() {
        return currentUri;
    }
}
