package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): a simplified track.
 */
public class TrackSimple {
    public String id;
    public String name;
    public List<ArtistSimple> artists;
    public String type;
    public String uri;
}
