/*
 * Builds the Spotify home screen: three horizontal rows whose ids sit in rows, filled by one
 * background task. The task asks SpotifyHelper for new releases, saved albums and saved tracks in
 * that order, and onPostExecute sets one adapter per row by the same index, so rows[i] shows
 * lists[i].
 */
package com.peltemex.musicplayer.fragments.spotify;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.adapters.SpotifyNewRealeasesAlbumHorizontalAdapter;
import com.peltemex.musicplayer.adapters.SpotifySavedAlbumsHorizontalAdapter;
import com.peltemex.musicplayer.adapters.SpotifySavedTracksHorizontalAdapter;
import com.peltemex.musicplayer.fragments.BaseFragment;
import com.peltemex.musicplayer.helpers.SpotifyHelper;

import java.util.List;

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.SavedAlbum;
import kaaes.spotify.webapi.android.models.SavedTrack;

/**
 * Spotify's home: rows of new releases, saved albums and saved songs; a tap plays the item.
 */
public class SpotifyHomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_spotify_home, container, false);
        // The order here must match the order of the array built in doInBackground.
        final int[] rows = {R.id.new_releases, R.id.saved_albums, R.id.saved_tracks};
        for (int row : rows) {
            ((RecyclerView) rootView.findViewById(row)).setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... voids) {
                SpotifyHelper helper = SpotifyHelper.getInstance();
                // Each helper call here catches its own failures and returns an empty list, so one
                // failed request leaves only its row empty.
                return new Object[]{helper.getNewReleases(), helper.getSavedAlbums(), helper.getSavedTracks()};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object[] lists) {
                // A detached fragment has no activity for the adapters, so the results are
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                ((RecyclerView) rootView.findViewById(rows[0])).setAdapter(new SpotifyNewRealeasesAlbumHorizontalAdapter((List<AlbumSimple>) lists[0], getActivity()));
                ((RecyclerView) rootView.findViewById(rows[1])).setAdapter(new SpotifySavedAlbumsHorizontalAdapter((List<SavedAlbum>) lists[1], getActivity()));
                ((RecyclerView) rootView.findViewById(rows[2])).setAdapter(new SpotifySavedTracksHorizontalAdapter((List<SavedTrack>) lists[2], getActivity()));
            }
        }.execute();
        // The rows start empty and get their adapters when the task finishes.
        return rootView;
    }
}
