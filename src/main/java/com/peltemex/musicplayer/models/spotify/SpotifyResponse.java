/*
 * Holds one page of a Spotify Web API list: its items as albums, playlists or songs, the item
 * count, and the next page's URL.
 */
package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

/**
 * One page of a Spotify Web API list; nextPageUrl leads to the next page (null: none).
 */
public class SpotifyResponse {

    public String nextPageUrl;
    public int itemCount;
    /**
     * The lists start empty, so getters return an empty list, not null, for any list a page never
     * sets.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Album> playlists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
    }

    public ArrayList<Album> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Album> playlists) {
        this.playlists = playlists;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }
}
