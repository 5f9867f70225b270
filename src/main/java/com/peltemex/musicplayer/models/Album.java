package com.peltemex.musicplayer.models;

public class Album {

    public long id;
    public String title;
    public String artistName;
    public int songCount;
    public int year;

    public Album() {
    }

    public Album(long id, String title, String artistName, int songCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.songCount = songCount;
        this.year = year;
    }
}
