package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): a simplified album, with the Web API's JSON names.
 */
public class AlbumSimple {
    public String id;
    public String name;
    public String type;
    public String uri;
    public String href;
    public List<Image> images;
}
