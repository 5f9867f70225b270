package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): a full track, with its album.
 */
public class Track extends TrackSimple {
    public AlbumSimple album;
}
