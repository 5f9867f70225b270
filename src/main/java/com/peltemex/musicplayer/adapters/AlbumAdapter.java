/*
 * Shows albums in a RecyclerView, each row with its title, song count, artist and art. The row
 * layout follows the grid preference read at construction and any later setAsGrid call, and the
 * layout id doubles as the view type. A tap opens the album's songs. For a Spotify playlist held
 * in the same list, a tap opens that playlist's songs.
 */
package com.peltemex.musicplayer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.fragments.spotify.SpotifyPlaylistSongsFragment;
import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.spotify.SpotifyPlaylist;
import com.peltemex.musicplayer.utils.ImageUtils;
import com.peltemex.musicplayer.utils.MusicplayerUtils;
import com.peltemex.musicplayer.utils.NavigationUtils;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds albums (or Spotify playlists) as a list or a grid; a tap opens the songs.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ItemHolder> {

    private final Activity mContext;
    private List<Album> arraylist;
    private boolean isGrid;
    private final boolean isDarkTheme;

    public AlbumAdapter(Activity context, ArrayList<Album> arraylist) {
        this.mContext = context;
        this.arraylist = arraylist;
        this.isGrid = PreferencesUtility.getInstance(context).isAlbumsInGrid();
        this.isDarkTheme = PreferencesUtility.getInstance(context).getDarkThemeMode();
    }

    /** The row layout, so that rows follow setAsGrid. */
    @Override
    public int getItemViewType(int position) {
        // Returning the layout id as view type lets onCreateViewHolder inflate it directly and
        // keeps RecyclerView from reusing a list row in grid mode; setAsGrid does not notify, so
        // existing rows change only after the caller notifies.
        return isGrid ? R.layout.item_song_grid : R.layout.item_song;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Album album = arraylist.get(position);
        holder.title.setText(album.title);
        String count = album.songCount + " " + mContext.getString(R.string.songs);
        // Reads "Artist · 12 songs", or just "12 songs" when the artist is null.
        holder.artist.setText(album.artistName != null ? album.artistName + " · " + count : count);
        // An artwork URL, such as a Spotify playlist's, wins; otherwise the MediaStore album-art
        // URI is built from the album id.
        String art = album.getArtworkURL() != null ? album.getArtworkURL() : MusicplayerUtils.getAlbumArtUri(album.id).toString();
        ImageUtils.getInstance().loadImage(mContext, art, holder.art, isDarkTheme);
    }

    @Override
    public int getItemCount() {
        return arraylist != null ? arraylist.size() : 0;
    }

    public void setAsGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    /** Replaces the list; may run off the UI thread, notify afterwards on it. */
    public void updateDataSet(List<Album> arraylist) {
        this.arraylist = arraylist;
    }

    public void addItems(ArrayList<Album> albums) {
        // Appends to the list held now, either the one from the constructor or the one from
        // updateDataSet, and does not notify.
        arraylist.addAll(albums);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;
        final ImageView art;

        ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.song_title);
            artist = (TextView) view.findViewById(R.id.song_artist);
            art = (ImageView) view.findViewById(R.id.albumArt);
            // Album rows have no per-item menu, so the shared layout's menu button is hidden.
            view.findViewById(R.id.popup_menu).setVisibility(View.GONE);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the list after inserts or moves; a
            // Spotify playlist opens by its URL, anything else by album id.
            Album album = arraylist.get(getAdapterPosition());
            if (album instanceof SpotifyPlaylist) {
                NavigationUtils.open(mContext, SpotifyPlaylistSongsFragment.newInstance(((SpotifyPlaylist) album).getPlaylistUrl()));
            } else {
                NavigationUtils.goToAlbum(mContext, album.id);
            }
        }
    }
}
