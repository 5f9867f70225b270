/*
 * Album list that fills AlbumListFragment with every album AlbumLoader returns for the current
 * activity.
 */
package com.peltemex.musicplayer.fragments;

import com.peltemex.musicplayer.dataloaders.AlbumLoader;
import com.peltemex.musicplayer.models.Album;

import java.util.ArrayList;

public class AlbumFragment extends AlbumListFragment {

    @Override
    public ArrayList<Album> loadData() {

        return AlbumLoader.getAllAlbums(getActivity());

    }
}
