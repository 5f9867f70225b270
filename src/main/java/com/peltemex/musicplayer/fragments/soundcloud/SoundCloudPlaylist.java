/*
 * A Playlist that also carries its SoundCloud tracks, which the parser fills and the adapter scans
 * for artwork.
 */
package com.peltemex.musicplayer.fragments.soundcloud;

import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

public class SoundCloudPlaylist  extends Playlist {

    public SoundCloudPlaylist(){

    }

    public SoundCloudPlaylist(long _id, String _name, int _songCount) {
        super(_id, _name, _songCount);
    }

    public ArrayList<Song> tracks;
}
