/*
 * Holds one playlist row: id, name, the album id of its first song, and a song count set only by
 * the constructor.
 */
package com.peltemex.musicplayer.models;

public class Playlist {

    public long id;
    public String name;
    public long firstAlbumID;
    private int songCount;

    public Playlist() {
    }

    public Playlist(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public int getSongCount() {
        return songCount;
    }
}
