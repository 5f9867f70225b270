package kaaes.spotify.webapi.android.models;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): the new releases, a page of albums.
 */
public class NewReleases {
    public Pager<AlbumSimple> albums;
}
