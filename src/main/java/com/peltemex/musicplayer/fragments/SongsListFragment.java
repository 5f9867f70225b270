/*
 * Shows a list of songs loaded off the main thread by LoadSongsTask, which calls loadData() and
 * either installs a new SongsListAdapter or, for a follow-up page, appends to the current one. The
 * base loadData() returns a copy of a list passed to newInstance, else the MediaStore songs
 * matching the selection arguments. Paging runs only when enabled: the scroll listener starts
 * another load when the list end is visible, isLoading blocks overlapping loads, and isLastPage
 * stops them. While resumed, the fragment listens to MusicPlayer and refreshes its rows on each
 * change.
 */
package com.peltemex.musicplayer.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.peltemex.musicplayer.MusicPlayer;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.adapters.SongsListAdapter;
import com.peltemex.musicplayer.dataloaders.SongLoader;
import com.peltemex.musicplayer.listeners.MusicStateListener;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.widgets.DividerItemDecoration;
import com.peltemex.musicplayer.widgets.FastScroller;

import java.util.ArrayList;

/**
 * Shows songs as a list with a fast scroller; the base loads the MediaStore songs that match the
 * selection in its arguments, subclasses supply other data via loadData() and may page it.
 */
public class SongsListFragment extends BaseFragment implements MusicStateListener {

    private static final String SELECTION = "selection";
    private static final String SELECTION_ARGS = "selection_args";

    /**
     * Set only by newInstance(ArrayList); when non-null it takes precedence over the selection
     * arguments.
     */
    private ArrayList<Song> songs;

    public SongsListAdapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar mProgressBar;

    /**
     * isLoading is true from a load's start until its onPostExecute; isLastPage and
     * isLoadMoreEnabled change only through their setters.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private boolean isLoadMoreEnabled = false;

    public static SongsListFragment newInstance(String selection, String... selectionArgs) {
        SongsListFragment fragment = new SongsListFragment();
        Bundle args = new Bundle();
        args.putString(SELECTION, selection);
        args.putStringArray(SELECTION_ARGS, selectionArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /** A list of the given songs, such as a playlist's. */
    public static SongsListFragment newInstance(ArrayList<Song> songs) {
        SongsListFragment fragment = new SongsListFragment();
        fragment.songs = songs;
        return fragment;
    }

    public void setIsLoadMoreEnabled(boolean isLoadMore) {
        isLoadMoreEnabled = isLoadMore;
    }

    public void setIsLastPage(boolean value) {
        isLastPage = value;
    }

    /** Loads the next page once the last item is on screen, as AlbumListFragment does. */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (isLoadMoreEnabled && !isLoading && !isLastPage) {
                int first = layoutManager.findFirstVisibleItemPosition();
                // Triggers when the last item is on screen: with 10 rows visible from position 40
                // of 50 items, 10 + 40 >= 50. first is -1 when nothing is laid out, which the
                // second test excludes.
                if (layoutManager.getChildCount() + first >= layoutManager.getItemCount() && first >= 0) {
                    // Set before the task starts, so further scroll events skip this block.
                    isLoading = true;
                    new LoadSongsTask(true).execute();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnScrollListener(onScrollListener);
        ((FastScroller) rootView.findViewById(R.id.fastscroller)).setRecyclerView(recyclerView);
        // The first load is not a load-more one, so its result replaces the adapter.
        new LoadSongsTask(false).execute();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes it, so a paused fragment gets no
        // onMetaChanged calls.
        MusicPlayer.addListener(this);
    }

    @Override
    public void onPause() {
        MusicPlayer.removeListener(this);
        super.onPause();
    }

    @Override
    public void onMetaChanged() {
        // mAdapter is null until the first load finishes.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The MediaStore songs that match the arguments' selection. Called from background threads. */
    public ArrayList<Song> loadData() {
        if (songs != null) {
            // Returns a copy, so the adapter is given a different list from the one passed to
            // newInstance.
            return new ArrayList<>(songs);
        }
        Bundle args = getArguments();
        // No arguments or no selection gives an empty list without querying MediaStore.
        if (args == null || args.getString(SELECTION) == null) {
            return new ArrayList<>();
        }
        // Sorted by track number, then title.
        return SongLoader.getSongs(getActivity(), args.getString(SELECTION), args.getStringArray(SELECTION_ARGS), "track, title");
    }

    private class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<Song>> {

        /**
         * True for a page requested by scrolling; such results are appended to the current
         * adapter.
         */
        private final boolean isLoadMore;

        LoadSongsTask(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            return loadData();
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // A load-more result with no adapter yet falls through and builds one, as a first load
            // does.
            if (isLoadMore && mAdapter != null) {
                mAdapter.addItems(songs);
                mAdapter.notifyDataSetChanged();
            } else if (getActivity() != null) {
                mAdapter = new SongsListAdapter((AppCompatActivity) getActivity(), songs, false);
                recyclerView.setAdapter(mAdapter);
            }
            isLoading = false;
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
