package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): a track in the user's library.
 */
public class SavedTrack {
    public Track track;
}
