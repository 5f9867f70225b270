/*
 * A song, built by the constructor from library columns or by Gson from JSON, where the keys
 * genre, artwork_url and stream_url fill artistName, artworkURL and streamURL.
 */
package com.peltemex.musicplayer.models;

import com.google.gson.annotations.SerializedName;

public class Song {

    public long id;
    public long albumId;
    public long artistId;
    public String title;
    @SerializedName("genre")
    public String artistName;
    public String albumName;
    public int duration;
    public int trackNumber;
    /**
     * LOCAL unless the code that builds the song changes it.
     */
    public SourceType sourceType = SourceType.LOCAL;
    /**
     * Both URLs stay null after the constructor; only Gson or the setters fill them.
     */
    @SerializedName("artwork_url")
    private String artworkURL;
    @SerializedName("stream_url")
    private String streamURL;

    public Song() {
    }

    public Song(long id, long albumId, long artistId, String title, String artistName, String albumName, int duration, int trackNumber) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }

    public long getID() {
        return id;
    }

    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }
}
