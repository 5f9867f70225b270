package com.peltemex.musicplayer.helpers;

import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.utils.MusicplayerUtils;

/**
 * One entry of a streamed (SoundCloud or Spotify) play queue, carrying its own metadata.
 */
public class MusicPlaybackTrack {

    public long mId;
    public String title;
    public String artist;
    public String album;
    public int mSourcePosition;
    public MusicplayerUtils.IdType mSourceType;
    public String mUrl;
    public String albumArt;

    /** A library song queued by id; its metadata is looked up when needed. */
    public MusicPlaybackTrack(long id, int sourcePosition, MusicplayerUtils.IdType sourceType) {
        mId = id;
        mSourcePosition = sourcePosition;
        mSourceType = sourceType;
    }

    public MusicPlaybackTrack(Song song, int sourcePosition, MusicplayerUtils.IdType sourceType) {
        mId = song.id;
        title = song.title;
        artist = song.artistName;
        album = song.albumName;
        mSourcePosition = sourcePosition;
        mSourceType = sourceType;
        mUrl = song.getStreamURL();
        albumArt = song.getArtworkURL();
    }
}
