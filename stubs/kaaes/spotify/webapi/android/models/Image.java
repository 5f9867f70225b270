package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): an image's URL.
 */
public class Image {
    public String url;
}
