/*
 * Shows albums in a RecyclerView through one GridLayoutManager. The column count switches between
 * a resource value and 1, with spacing or divider decoration to match and the fast scroller only
 * in list mode. Data comes from loadData() on AsyncTask background threads. LoadAlbumsTask creates
 * the adapter on the first load or appends a page, and reloadAdapter replaces the data after a
 * sort change. isLoading, isLastPage and isLoadMoreEnabled decide when the scroll listener asks
 * for another page.
 */
package com.peltemex.musicplayer.fragments;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.adapters.AlbumAdapter;
import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.utils.PreferencesUtility;
import com.peltemex.musicplayer.widgets.DividerItemDecoration;
import com.peltemex.musicplayer.widgets.FastScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows albums as a grid or a list; subclasses supply the data via loadData().
 */
public class AlbumListFragment extends BaseFragment {


    /**
     * Created by the first non-paging LoadAlbumsTask; later loads either append to or replace its
     * data.
     */
    public AlbumAdapter mAdapter;
    private ProgressBar mProgressBar;
    private PreferencesUtility mPreferences;

    private RecyclerView recyclerView;
    /**
     * Always a GridLayoutManager: list mode is a one-column grid, so the same position queries in
     * the scroll listener work in both modes.
     */
    private GridLayoutManager layoutManager;
    private boolean isGrid;
    private FastScroller  fastScroller;
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * isLoading stops a second load while one is running, isLastPage is set through setIsLastPage
     * to end paging, and paging stays off unless setIsLoadMoreEnabled turns it on.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private boolean isLoadMoreEnabled = false;

    public void setIsLoadMoreEnabled(boolean isLoadMore){
        isLoadMoreEnabled = isLoadMore;
    }

    public void setIsLastPage(boolean value){
        isLastPage = value;
    }


    RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if(isLoadMoreEnabled) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Example: 10 visible items starting at position 40 with 50 items in total
                    // gives 40 + 10 >= 50, so a page loads; a first position of -1, meaning
                    // nothing is laid out, is excluded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadMoreItems();
                    }
                }
            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };



    public AlbumListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mPreferences = PreferencesUtility.getInstance(getActivity());

        isGrid = mPreferences.isAlbumsInGrid();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_recyclerview,
                container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        fastScroller = (FastScroller) rootView.findViewById(R.id.fastscroller);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        // Must run before the first scroll callback, since the listener reads layoutManager.
        setLayoutManager();

        if (getActivity() != null) {

            // isLoadMore is false, so onPostExecute creates the adapter; the "" argument is
            // ignored by doInBackground.
            new LoadAlbumsTask(false).execute("");
        }

        // tracking is set in BaseFragment.onAttach, which runs before onCreateView.
        track().LogEventScreen(getString(R.string.analytics_screen_album));

        return rootView;
    }

    /**
     * Creates a new layout manager on each call; the fast scroller is only attached and shown in
     * list mode.
     */
    private void setLayoutManager(){

        if(isGrid){
            layoutManager =
                    new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_column_count));
            fastScroller.setVisibility(View.GONE);
        }else {
            layoutManager =
                    new GridLayoutManager(getActivity(), 1);
            fastScroller.setVisibility(View.VISIBLE);
            fastScroller.setRecyclerView(recyclerView);
        }

        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Runs once when the adapter is first created and again on each layout switch.
     */
    private void setItemDecoration(){

        if(isGrid){
            int spacingInPixels = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_card_album_grid);
            itemDecoration = new SpacesItemDecoration(spacingInPixels);
        }else {
            itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        }

        recyclerView.addItemDecoration(itemDecoration);
    }

    private void updateLayoutManager(int column) {


        // The old decoration is removed before the new mode's one is added, so switching back and
        // forth does not stack spacing and dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        layoutManager.requestLayout();


        setItemDecoration();
        setLayoutManager();

        if (mAdapter != null) {

            // The adapter is told the mode so its items match the new layout.
            mAdapter.setAsGrid(isGrid);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the adapter's whole data set with a fresh loadData() result; isLoading stays true
     * meanwhile, which also pauses paging.
     */
    public void reloadAdapter() {

        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                isLoading = true;

                if(mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Album> doInBackground(Void... voids) {
                return loadData();
            }

            @Override
            protected void onPostExecute(List<Album> albumList) {

                if(mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                // Runs on the main thread after the background load has finished. Tasks run one
                // at a time, so the first load has made the adapter by now.
                mAdapter.updateDataSet(albumList);
                mAdapter.notifyDataSetChanged();

                isLoading = false;
            }
        }.execute();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
        inflater.inflate(R.menu.menu_show_as, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Each sort choice stores its order string in preferences and then reloads all data
            // through loadData rather than re-sorting in memory.
            case R.id.menu_sort_by_az:
                mPreferences.setAlbumSortOrder("album_key");
                reloadAdapter();
                break;
            case R.id.menu_sort_by_za:
                mPreferences.setAlbumSortOrder("album_key DESC");
                reloadAdapter();
                break;
            case R.id.menu_sort_by_year:
                mPreferences.setAlbumSortOrder("minyear DESC");
                reloadAdapter();
                break;
            case R.id.menu_sort_by_artist:
                mPreferences.setAlbumSortOrder("artist");
                reloadAdapter();
                break;
            case R.id.menu_sort_by_number_of_songs:
                mPreferences.setAlbumSortOrder("numsongs DESC");
                reloadAdapter();
                break;

            // isGrid is updated before updateLayoutManager because setLayoutManager and
            // setItemDecoration read it.
            case R.id.menu_show_as_list:
                mPreferences.setAlbumsInGrid(false);
                isGrid = false;
                updateLayoutManager(1);
                break;

            case R.id.menu_show_as_grid:
                mPreferences.setAlbumsInGrid(true);
                isGrid = true;
                updateLayoutManager(3);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled; unmatched items fall through to super.
        return true;
    }

    /**
     * Default returns an empty list for subclasses to override; it runs on a background thread, so
     * an override must not touch views.
     */
    public ArrayList<Album> loadData(){
        return new ArrayList<>();
    };

    /**
     * Each page load calls loadData again and appends its result to the adapter.
     */
    public void loadMoreItems(){

        isLoading = true;
        new LoadAlbumsTask(true).execute();
    }

    /**
     * The result string is not used; loadedItems carries the data from the background thread to
     * onPostExecute.
     */
    private class LoadAlbumsTask extends AsyncTask<String, Void, String> {

        ArrayList<Album> loadedItems;
        boolean isLoadMore = false;


        public LoadAlbumsTask(boolean value) {

            isLoadMore = value;
        }

        @Override
        protected String doInBackground(String... uri) {

            loadedItems = loadData();

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Paging appends to the existing adapter; otherwise a new adapter and decoration are
            // set, but only while the fragment is attached to an activity.
            if (isLoadMore && mAdapter != null) {

                mAdapter.addItems(loadedItems);
                mAdapter.notifyDataSetChanged();

            } else if (getActivity() != null) {

                mAdapter = new AlbumAdapter(getActivity(), loadedItems);
                recyclerView.setAdapter(mAdapter);

                setItemDecoration();

            }

            // Cleared in both branches, even when detached, so later page loads are not blocked.
            isLoading = false;

            if(mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;

            if(mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Adds the same space on all four sides of each item, so two adjacent cards are 2 × space
     * apart: 8 px gives 16 px between cards and 8 px at the edges.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left =space;
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }


}
