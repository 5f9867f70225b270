/*
 * Binds a list of Song objects to RecyclerView rows and starts playback from them.
 * onCreateViewHolder picks the playlist, grid or plain song layout. onBindViewHolder fills the
 * title, artist and art, then marks the row whose song the player is on: local songs match by
 * audio id, streamed ones by stream URL. A row tap and the row's popup menu both hand MusicPlayer
 * the whole list along with songIDs, an id array kept parallel to the list. Any change to the list
 * must go through addItems or updateDataSet so that array is rebuilt. currentlyPlayingPosition and
 * disableMoreOptions carry state from a tap into later binds.
 */
package com.peltemex.musicplayer.adapters;

import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.peltemex.musicplayer.MusicPlayer;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.dialogs.AddPlaylistDialog;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;
import com.peltemex.musicplayer.utils.Helpers;
import com.peltemex.musicplayer.utils.ImageUtils;
import com.peltemex.musicplayer.utils.MusicplayerUtils;
import com.peltemex.musicplayer.utils.MusicplayerUtils.IdType;
import com.peltemex.musicplayer.utils.NavigationUtils;
import com.peltemex.musicplayer.utils.PreferencesUtility;
import com.peltemex.musicplayer.widgets.BubbleTextGetter;
import com.peltemex.musicplayer.widgets.MusicVisualizer;

import java.util.ArrayList;
import java.util.List;

public class SongsListAdapter extends RecyclerView.Adapter<SongsListAdapter.ItemHolder> implements BubbleTextGetter {

    /**
     * Position of the row tapped last; it starts at 0. After a tap, the row at the old value and
     * the tapped row are refreshed, then this takes the tapped row's position.
     */
    public int currentlyPlayingPosition;
    private AppCompatActivity mContext;
    private List<Song> arraylist;
    private boolean isPlaylist;
    /**
     * Song ids in list order, so index i holds the id of arraylist.get(i) and can be passed to
     * playAll with an adapter position as the start index. It is rebuilt only in the constructor,
     * addItems and updateDataSet, so changes made through the list returned by getDataSet leave it
     * stale.
     */
    private long[] songIDs;
    private String ateKey;
    private int lastPosition = -1;
    /**
     * True when the player's queue was a Spotify queue at construction; while set, every bound row
     * hides its popup-menu button. Any row tap clears it.
     */
    private boolean disableMoreOptions = false;
    private boolean isGrid;
    private boolean isDarkTheme;

    public SongsListAdapter(AppCompatActivity context, List<Song> arraylist, boolean isPlaylist) {
        this.arraylist = arraylist;
        mContext = context;
        this.isPlaylist = isPlaylist;
        // This must run after arraylist is assigned, because getSongIds reads the list through
        // getItemCount; a null list yields an empty array.
        songIDs = getSongIds();
        ateKey = Helpers.getATEKey(context);
        this.isGrid = PreferencesUtility.getInstance(mContext).isSongsInGrid();
        this.isDarkTheme = PreferencesUtility.getInstance(mContext).getDarkThemeMode();
        // getQueueType returns an int, so it is compared with the ordinal of IdType.Spotify.
        if (MusicPlayer.getQueueType() == MusicplayerUtils.IdType.Spotify.ordinal()) {
            disableMoreOptions = true;
        }
    }

    /**
     * Appends to the same list object the adapter was built with and rebuilds songIDs to match. No
     * notify call is made here, so the caller has to tell the RecyclerView about the new rows.
     */
    public void addItems(ArrayList<Song> songs) {
        arraylist.addAll(songs);
        songIDs = getSongIds();
    }

    public List<Song> getDataSet() {
        return arraylist;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemHolder holder = null;
        // isPlaylist is checked first, so a playlist adapter uses the playlist layout even when
        // the grid preference is on. Each layout is inflated without a parent, so layout params on
        // the XML root are not applied.
        if (isPlaylist) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_song_playlist, null);
            holder = new ItemHolder(v);
        } else if (isGrid) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_song_grid, null);
            holder = new ItemHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_song, null);
            holder = new ItemHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemHolder itemHolder, final int position) {
        final Song song = arraylist.get(position);
        itemHolder.title.setText(song.title);
        itemHolder.artist.setText(song.artistName);
        // Local songs take their art from the album-art URI built from albumId; other sources use
        // the song's own artwork URL.
        if (song.sourceType == SourceType.LOCAL) {
            ImageUtils.getInstance().loadImage(mContext, MusicplayerUtils.getAlbumArtUri(song.albumId).toString(), itemHolder.albumArt, isDarkTheme);
        } else {
            ImageUtils.getInstance().loadImage(mContext, song.getArtworkURL(), itemHolder.albumArt, isDarkTheme);
        }

        boolean isCurrentlyPlayingItem = false;
        // For example, a LOCAL song with id 42 is the current item when getCurrentAudioId returns
        // 42. OTHER and SPOTIFY songs are matched by comparing their stream URL with the player's
        // path instead.
        if ((song.sourceType == SourceType.LOCAL && MusicPlayer.getCurrentAudioId() == song.id)
                || ((song.sourceType == SourceType.OTHER || song.sourceType == SourceType.SPOTIFY)
                && song.getStreamURL().equals(MusicPlayer.getPath()))) {
            isCurrentlyPlayingItem = true;
        }

        // The current row gets the accent title color, and the visualizer shows only while
        // playback runs. When paused, the playlist layout resets the title to white, while the
        // other layouts keep the accent color.
        if (isCurrentlyPlayingItem) {
            itemHolder.title.setTextColor(Config.accentColor(mContext, ateKey));
            if (MusicPlayer.isPlaying()) {
                itemHolder.visualizer.setColor(Config.accentColor(mContext, ateKey));
                itemHolder.visualizer.setVisibility(View.VISIBLE);
            } else {
                itemHolder.visualizer.setVisibility(View.GONE);
                if (isPlaylist) {
                    itemHolder.title.setTextColor(Color.WHITE);
                }
            }
        } else {
            // Rows that are not current always hide the visualizer. This reset is needed because
            // holders are recycled and may still show the state of an earlier song.
            if (isPlaylist) {
                itemHolder.title.setTextColor(Color.WHITE);
            } else {
                itemHolder.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
            }
            itemHolder.visualizer.setVisibility(View.GONE);
        }

        // In the grid layout these theme colors overwrite the title colors set above, so a grid
        // row shows the playing song only through the visualizer.
        if (isGrid && !isPlaylist) {

            int footerColor;
            int textTitleColor;
            int textArtistColor;
            if (isDarkTheme) {
                footerColor = mContext.getResources().getColor(R.color.colorPrimaryDarkTheme);
                textTitleColor = mContext.getResources().getColor(android.R.color.white);
                textArtistColor = mContext.getResources().getColor(R.color.gridItemTextColorGreyWhite);
            } else {
                footerColor = mContext.getResources().getColor(R.color.colorAccentDefault);
                textTitleColor = mContext.getResources().getColor(R.color.gridItemTextColor);
                textArtistColor = mContext.getResources().getColor(R.color.gridItemTextColorDarkLight);
            }

            // The footer is looked up by id in every layout and is null when the inflated layout
            // has no such view.
            if (itemHolder.footer != null) {
                itemHolder.footer.setBackgroundColor(footerColor);
            }
            itemHolder.title.setTextColor(textTitleColor);
            itemHolder.artist.setTextColor(textArtistColor);
        }
        // The Spotify check has to come after this call, because setOnPopupMenuListener sets the
        // button back to VISIBLE whenever disableMoreOptions is false.
        setOnPopupMenuListener(itemHolder, position);
        if (song.sourceType == SourceType.SPOTIFY)
            itemHolder.popupMenu.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which also makes getSongIds return an empty array.
        return (arraylist != null ? arraylist.size() : 0);
    }

    /**
     * Caches the row's views once per holder, and the whole row view is the click target for
     * starting playback.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView title;
        protected TextView artist;
        protected ImageView albumArt;
        protected ImageView popupMenu;
        private MusicVisualizer visualizer;
        protected View footer;

        public ItemHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.song_title);
            this.artist = (TextView) view.findViewById(R.id.song_artist);
            this.albumArt = (ImageView) view.findViewById(R.id.albumArt);
            this.popupMenu = (ImageView) view.findViewById(R.id.popup_menu);
            this.visualizer = (MusicVisualizer) view.findViewById(R.id.visualizer);
            this.footer = view.findViewById(R.id.footer);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Playback starts after a 100 ms delay, and the rows are refreshed 50 ms after that.
            // The Handler is created during the click on the UI thread, so both runnables run on
            // that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Song selectedSong;
                    // getAdapterPosition returns NO_POSITION (-1) once the holder no longer
                    // belongs to the adapter; get(-1) then throws, and the tap is dropped after
                    // the stack trace is printed.
                    try {
                        selectedSong = arraylist.get(getAdapterPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Local songs are queued by id alone. Streamed songs also pass the whole list
                    // as a Song array, plus the queue type streamQueueType picks for the tapped
                    // song.
                    if (selectedSong.sourceType == SourceType.LOCAL) {
                        MusicPlayer.playAll(mContext, SongsListAdapter.this.songIDs,
                                getAdapterPosition(), -1, IdType.NA, false);
                    } else {
                        Song[] songs = new Song[arraylist.size()];
                        MusicPlayer.playAll(mContext, arraylist.toArray(songs), SongsListAdapter.this.songIDs,
                                getAdapterPosition(), -1, streamQueueType(selectedSong), false);
                    }
                    // A tap clears the Spotify lock, so rows bound from now on show their
                    // popup-menu buttons again.
                    disableMoreOptions = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The row that was current before and the tapped row are refreshed,
                            // and the tapped position is recorded for the next tap.
                            // notifyDataSetChanged then rebinds every visible row as well.
                            notifyItemChanged(currentlyPlayingPosition);
                            notifyItemChanged(getAdapterPosition());
                            currentlyPlayingPosition = getAdapterPosition();
                            notifyDataSetChanged();
                        }
                    }, 50);
                }
            }, 100);
        }
    }

    /**
     * The position is captured when the row is bound, and the list is read only when a menu item
     * is clicked. Because this runs on every bind, a recycled holder gets a listener for its new
     * position.
     */
    private void setOnPopupMenuListener(final ItemHolder itemHolder, final int position) {
        itemHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu menu = new PopupMenu(mContext, v);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Streamed songs go to the queue with their stream URLs and the queue
                        // type a row tap gives them.
                        Song song = arraylist.get(position);
                        boolean local = song.sourceType == SourceType.LOCAL;
                        IdType type = streamQueueType(song);
                        switch (item.getItemId()) {
                            case R.id.popup_song_play:
                                // Plays the whole list from this row.
                                if (local)
                                    MusicPlayer.playAll(mContext, songIDs, position, -1, IdType.NA, false);
                                else
                                    MusicPlayer.playAll(mContext, arraylist.toArray(new Song[arraylist.size()]), songIDs, position, -1, type, false);
                                break;

                            // This item is hidden for songs that are not LOCAL, so only local
                            // songs reach it.
                            case R.id.popup_song_goto_album:
                                NavigationUtils.goToAlbum(mContext, song.albumId);
                                break;

                            case R.id.popup_song_goto_artist:
                                NavigationUtils.goToArtist(mContext, song.artistId);
                                break;

                            case R.id.popup_song_addto_playlist:
                                AddPlaylistDialog.newInstance(song).show(mContext.getSupportFragmentManager(), "ADD_PLAYLIST");
                                break;

                            case R.id.popup_song_play_next:
                                // playNext and addToQueue take id arrays, so the single song is
                                // wrapped in a one-element array.
                                long[] ids = {song.id};
                                if (local)
                                    MusicPlayer.playNext(mContext, ids, -1, IdType.NA);
                                else
                                    MusicPlayer.playNext(mContext, new Song[]{song}, ids, -1, type);
                                break;

                            case R.id.popup_song_addto_queue:
                                long[] id = {song.id};
                                if (local)
                                    MusicPlayer.addToQueue(mContext, id, -1, IdType.NA);
                                else
                                    MusicPlayer.addToQueue(mContext, new Song[]{song}, id, -1, type);
                                break;
                        }
                        return false;
                    }
                });

                menu.inflate(R.menu.popup_song);
                // The captured position may no longer be valid if the list changed after binding.
                // An exception here is only printed, and the menu is still shown with every item
                // visible.
                try {
                    if (arraylist.get(position).sourceType != SourceType.LOCAL) {
                        menu.getMenu().findItem(R.id.popup_song_goto_album).setVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                menu.show();
            }
        });
        // This runs on every bind, so each row's button follows the current value of
        // disableMoreOptions.
        if (disableMoreOptions) {
            itemHolder.popupMenu.setVisibility(View.INVISIBLE);
        } else {
            itemHolder.popupMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The queue type a streamed song plays under: SoundCloud for OTHER, Spotify for SPOTIFY.
     */
    private static IdType streamQueueType(Song song) {
        if (song.sourceType == SourceType.OTHER)
            return IdType.SoundCloudTrack;
        else if (song.sourceType == SourceType.SPOTIFY)
            return IdType.Spotify;
        // Other source types yield null here. Callers pass the result on only for songs that are
        // not LOCAL.
        return null;
    }

    /**
     * For songs with ids 5, 9 and 12 in that order this returns {5, 9, 12}. The loop bound comes
     * from getItemCount, so a null list gives a zero-length array instead of failing.
     */
    public long[] getSongIds() {
        long[] ret = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            ret[i] = arraylist.get(i).id;
        }

        return ret;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        String s;
        if (arraylist != null && arraylist.size() != 0) {
            char firstChar = arraylist.get(pos).title.charAt(0);
            s = Character.isDigit(firstChar) ? "#" : Character.toString(firstChar);
        } else
            s = "";
        return s;
    }

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }

    }

    /**
     * Swaps in a new list and rebuilds songIDs to match it. No notify call is made here, so the
     * caller refreshes the view.
     */
    public void updateDataSet(List<Song> arraylist) {
        this.arraylist = arraylist;
        songIDs = getSongIds();
    }

    /**
     * Only onCreateViewHolder and onBindViewHolder read this flag, so rows created earlier keep
     * their layout until the adapter creates new holders.
     */
    public void setAsGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }
}
