/*
 * Binds a list of Playlist objects to RecyclerView rows, filling each row's picture, name and song
 * count. For a SoundCloudPlaylist the picture is the artwork URL of one of its tracks; for any
 * other playlist it is the album art URI built from firstAlbumID. The dark-theme flag is read once
 * in the constructor and passed to every image load. Taps go to the listener registered through
 * setOnItemCLickedListener with the row's current adapter position, and long presses on rows from
 * position 3 onward open a delete dialog on the supplied fragment manager.
 */
package com.peltemex.musicplayer.fragments.soundcloud;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.dialogs.DeletePlaylistDialog;
import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.utils.ImageUtils;
import com.peltemex.musicplayer.utils.MusicplayerUtils;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {


    private Activity mContext;
    private List<Playlist> arraylist;
    FragmentManager fragmentManager;
    /**
     * Set only in the constructor, so a theme change shows up only in a newly created adapter.
     */
    private boolean isDarkTheme;


    /**
     * May be called at any time; until a listener is set, taps on rows do nothing because onClick
     * checks for null.
     */
    public   void setOnItemCLickedListener(OnItemCLickedListener onItemCLickedListener){
        this.mOnItemCLickedListener=onItemCLickedListener;
    }

    private OnItemCLickedListener mOnItemCLickedListener;

    public interface OnItemCLickedListener{
        public void onItemClicked(View v, int position);
    }
    public PlaylistAdapter(Activity context, FragmentManager fragmentManager, List<Playlist> arraylist) {
        this.arraylist = arraylist;
        this.mContext = context;
        this.fragmentManager=fragmentManager;
        isDarkTheme= PreferencesUtility.getInstance(mContext).getDarkThemeMode();

    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The viewType passed here becomes the holder's position field; click handling does not
        // read that field and uses getAdapterPosition instead.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_playlist_pager, null);
        return new ItemHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ItemHolder itemHolder, int position) {
        Playlist playlist = arraylist.get(position);
        if(playlist instanceof SoundCloudPlaylist) {
            String albumArtUrl = null;
            // Playlists made with the no-argument constructor can have null tracks, and loadImage
            // is then called with a null URL.
            if( ((SoundCloudPlaylist)playlist).tracks != null) {
                // Take the first non-empty artwork among the first tracks
                int i = 0;
                for(Song song:((SoundCloudPlaylist)playlist).tracks){
                    albumArtUrl = song.getArtworkURL();
                    i++;
                    // The && binds tighter than the ||, so the loop stops at the first non-empty
                    // URL or once i reaches 11. With artwork "", "", "x" it stops at the third
                    // track with "x". With twelve empty ones it stops after the eleventh, keeping
                    // that track's empty or null value.
                    if(albumArtUrl!=null && !albumArtUrl.isEmpty() || i >10){
                        break;
                    }
                }
            }
            ImageUtils.getInstance().loadImage(mContext, albumArtUrl, itemHolder.playlistImage, isDarkTheme);
        }
        else {
            ImageUtils.getInstance().loadImage(mContext, MusicplayerUtils.getAlbumArtUri(playlist.firstAlbumID).toString(), itemHolder.playlistImage, isDarkTheme);
        }
        // A position suffix makes each row's shared-element name unique, for example
        // "transition_album_art4" for row 4.
        if(MusicplayerUtils.isLollipop())
            itemHolder.playlistImage.setTransitionName("transition_album_art"+position);
        setUpPlaylistDetails(itemHolder, playlist, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows rather than failing.
        return (null != arraylist ? arraylist.size() : 0);
    }


    /**
     * Only the first three positions get their own type strings, and every later position gets
     * "navigate_playlist". The long-click handler uses this to decide whether deletion is offered.
     */
    private String getPlaylistType(int position){

        String type;
        switch (position){
            case 0:
                type = "navigate_playlist_lastadded";
                break;
            case 1:
                type = "navigate_playlist_recent";
                break;
            case 2:
                type = "navigate_playlist_toptracks";
                break;
            default:
                type = "navigate_playlist";
                break;
        }
        return type;
    }
    private void setUpPlaylistDetails(ItemHolder playlistDetails, Playlist playlist, int position){
        playlistDetails.playlistName.setText(playlist.name);
        playlistDetails.firstAlbumID=playlist.firstAlbumID;
        playlistDetails.id=playlist.id;

        // A playlist with 12 songs shows " 12 " followed by the R.string.songs text.
        playlistDetails.songcount.setText(" "+String.valueOf(playlist.getSongCount())+" "+mContext.getString(R.string.songs));
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected ImageView playlistImage;
        protected TextView playlistName;
        protected TextView songcount;
        protected TextView playlisttype;
        protected TextView playlistnumber;
        protected int position;
        protected long firstAlbumID;
        protected long id;
        protected View foreground;

        public ItemHolder(View itemView, int position) {
            super(itemView);
            playlistName =  itemView.findViewById(R.id.name);
            playlistnumber = itemView.findViewById(R.id.number);
            songcount= itemView.findViewById(R.id.songcount);
            playlisttype = itemView.findViewById(R.id.playlisttype);
            playlistImage =  itemView.findViewById(R.id.playlist_image);
            foreground = itemView.findViewById(R.id.foreground);
            this.position=position;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {
            if(mOnItemCLickedListener!=null) {
                // getAdapterPosition is read at tap time, so the listener gets the row's current
                // index even if rows have shifted since binding.
                mOnItemCLickedListener.onItemClicked(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only user playlists (position 3 and up) offer deletion. That long click is consumed,
            // so lifting the finger doesn't also open the playlist; others stay unconsumed.
            if(getPlaylistType(getAdapterPosition()).equals("navigate_playlist") ) {
            // The dialog gets the name as currently displayed in the row, and the
            // "DELETE_PLAYLIST" tag identifies it in the fragment manager.
            DeletePlaylistDialog.newInstance(playlistName.getText().toString()).show(fragmentManager, "DELETE_PLAYLIST");
            return true;
            }
          return false;
        }
    }

}
