package com.peltemex.musicplayer.models;

public class Album {

    public long id;
    public String title;
    public String artistName;
    public int songCount;
    public int year;
    private String artworkURL;

    public Album() {
    }

    public Album(long id, String title, String artistName, int songCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.songCount = songCount;
        this.year = year;
    }

    /** The cover's URL for an online album; null for a library album, whose art MediaStore has. */
    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }
}
