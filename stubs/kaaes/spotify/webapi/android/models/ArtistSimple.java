package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): an artist's name.
 */
public class ArtistSimple {
    public String name;
}
