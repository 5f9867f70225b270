package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): an album in the user's library.
 */
public class SavedAlbum {
    public Album album;
}
