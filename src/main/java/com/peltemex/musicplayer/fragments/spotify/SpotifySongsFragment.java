/*
 * Lists the user's saved Spotify tracks page by page, with load-more turned on and search hidden.
 * Each loadData call fetches the page at the stored album's nextPageUrl and replaces the stored
 * album with the result. A null next URL marks the last page.
 */
package com.peltemex.musicplayer.fragments.spotify;

import android.os.Bundle;
import android.view.Menu;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.fragments.SongsListFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.listeners.MusicStateListener;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;

import java.util.ArrayList;

public class SpotifySongsFragment extends SongsListFragment implements MusicStateListener {

    SpotifyAlbum mSavedSongsAlbum=new SpotifyAlbum();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsLoadMoreEnabled(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public ArrayList<Song> loadData() {
        // The first call uses the initial nextPageUrl of the freshly created SpotifyAlbum; later
        // calls follow the URL returned with the previous page.
        mSavedSongsAlbum = SpotifyHelper.getInstance().getMySavedTracks(mSavedSongsAlbum.nextPageUrl);
        if(mSavedSongsAlbum.nextPageUrl==null)
            setIsLastPage(true);
        ArrayList<Song> songs=mSavedSongsAlbum.getSongArrayList();
        // A page with no song list still returns a non-null empty list to the caller.
        if(songs==null)
            songs=new ArrayList<>();
        return songs;
    }
}
