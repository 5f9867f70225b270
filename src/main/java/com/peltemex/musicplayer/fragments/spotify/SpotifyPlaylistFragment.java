/*
 * Shows the user's Spotify playlists as albums, loading them one page at a time with load-more
 * turned on. Each loadData call requests the page at the previous response's nextPageUrl and
 * replaces the stored response with the new one. A null next URL marks the last page. Search is
 * hidden from the options menu.
 */
package com.peltemex.musicplayer.fragments.spotify;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.fragments.AlbumListFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;

import java.util.ArrayList;

public class SpotifyPlaylistFragment extends AlbumListFragment {

    SpotifyResponse spotifyResponse = new SpotifyResponse();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsLoadMoreEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only menu_show_as is inflated here; super is not called for this step.
        inflater.inflate(R.menu.menu_show_as, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public ArrayList<Album> loadData() {
        // The field starts as a new SpotifyResponse, so the first request uses that object's
        // initial nextPageUrl, and every later call follows the URL returned by the previous page.
        spotifyResponse =  SpotifyHelper.getInstance().getMyPlayLists(spotifyResponse.nextPageUrl);
        if(spotifyResponse.nextPageUrl==null)
            setIsLastPage(true);
        return  spotifyResponse.getPlaylists();
    }




}
