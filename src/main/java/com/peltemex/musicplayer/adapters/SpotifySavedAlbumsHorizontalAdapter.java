/*
 * Shows the user's saved Spotify albums in a horizontal list built on HorizontalRecyclerAdapter,
 * reading each album through its SavedAlbum wrapper. Binding loads the last image of the album,
 * with ic_default as the fallback, and sets the name and type. A tap waits 100 ms and plays the
 * album URI through SpotifyHelper. 50 ms later it refreshes the old and new current rows and
 * stores the tapped position in the inherited currentlyPlayingPosition.
 */
package com.peltemex.musicplayer.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.helpers.SpotifyHelper;

import java.util.List;

import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.SavedAlbum;

public class SpotifySavedAlbumsHorizontalAdapter extends HorizontalRecyclerAdapter {

    /**
     * The list given to the superclass, kept with its SavedAlbum type; album data sits one level
     * down in each element's album field.
     */
    List<SavedAlbum> savedAlbumList;
    /**
     * Shared by all rows; the position comes from the tapped holder, and the list entry is read
     * only after the 100 ms delay.
     */
    OnRVAdapterClickListener onRVAdapterClickListener = new OnRVAdapterClickListener() {
        @Override
        public void onClick(View view, final int position) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final SavedAlbum item = savedAlbumList.get(position);
                    SpotifyHelper.getInstance().playMusic(null, item.album.uri, 0, 0);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(currentlyPlayingPosition);
                            notifyItemChanged(position);
                            // Recorded after both notifyItemChanged calls, so the first call still
                            // targets the row that was current before this tap.
                            currentlyPlayingPosition = position;
                        }
                    }, 50);
                }
            }, 100);
        }
    };

    public SpotifySavedAlbumsHorizontalAdapter(List<SavedAlbum> objects, Context context) {
        super(objects, context);
        savedAlbumList = objects;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final SavedAlbum savedAlbum = savedAlbumList.get(position);

        try {

            // The last image of the album is used. A null or empty image list throws here, and the
            // catch below puts ic_default in the view.
            Image image = savedAlbum.album.images.get(savedAlbum.album.images.size() - 1);
            Glide.with(ctx)
                    .load(image.url)
                    .error(R.drawable.ic_default)
                    .placeholder(R.drawable.ic_default)
                    .into(holder.art);

        } catch (Exception e) {
            // The fallback runs in its own try, so a failure while setting the default image is
            // only logged and binding goes on to set the text.
            try {
                e.printStackTrace();
                holder.art.setImageResource(R.drawable.ic_default);
            } catch (Exception ex) {
                Log.e("AdapterError", ex.getMessage());
            }
        }

        holder.title.setText(savedAlbum.album.name);
        holder.artist.setText(savedAlbum.album.type);
        holder.setOnclickListener(onRVAdapterClickListener);
    }

}
