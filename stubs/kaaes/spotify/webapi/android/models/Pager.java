package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Stand-in for the Spotify Web API wrapper's model (the library is not served): one page of a list.
 */
public class Pager<T> {
    public List<T> items;
    public String next;
    public int total;
}
