package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;

import java.util.ArrayList;

/**
 * A Spotify album, or a page of saved songs; nextPageUrl leads to the next page (null: none).
 */
public class SpotifyAlbum extends Album {

    public String nextPageUrl;
    public int itemCount;
    public String albumUrl;
    private SourceType sourceType;
    private ArrayList<Song> songArrayList;

    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }

    public void setSongArrayList(ArrayList<Song> songArrayList) {
        this.songArrayList = songArrayList;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }
}
