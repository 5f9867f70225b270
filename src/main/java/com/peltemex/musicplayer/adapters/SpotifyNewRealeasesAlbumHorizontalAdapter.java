/*
 * Shows Spotify new-release albums in a horizontal list built on HorizontalRecyclerAdapter.
 * Binding fills each row with the album name and type and loads the last image in the album's
 * image list. A tap waits 100 ms and then asks SpotifyHelper to play the album's URI. 50 ms later
 * it refreshes the previously current row and the tapped row and records the tapped position in
 * the inherited currentlyPlayingPosition.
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

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.Image;

public class SpotifyNewRealeasesAlbumHorizontalAdapter extends HorizontalRecyclerAdapter {

    /**
     * One listener is shared by every row; it gets the tapped position from the holder and reads
     * the list only when the delayed runnable runs.
     */
    OnRVAdapterClickListener onRVAdapterClickListener = new OnRVAdapterClickListener() {
        @Override
        public void onClick(View view, final int position) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final AlbumSimple item = newReleasesList.get(position);
                    SpotifyHelper.getInstance().playMusic(null, item.uri, 0, 0);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(currentlyPlayingPosition);
                            notifyItemChanged(position);
                            currentlyPlayingPosition = position;
                        }
                    }, 50);
                }
            }, 100);
        }
    };
    /**
     * The same list handed to the superclass, kept here with its AlbumSimple element type so
     * binding and taps can read album fields.
     */
    List<AlbumSimple> newReleasesList;

    public SpotifyNewRealeasesAlbumHorizontalAdapter(List<AlbumSimple> objects, Context context) {
        super(objects, context);
        newReleasesList = objects;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        AlbumSimple albumSimple = newReleasesList.get(position);

        try {

            // The last entry of the image list is used. An empty list makes the index -1, which
            // throws and falls through to the default drawable. Glide shows ic_default while
            // loading and if the load fails.
            Image image = albumSimple.images.get(albumSimple.images.size() - 1);
            Glide.with(ctx)
                    .load(image.url)
                    .error(R.drawable.ic_default)
                    .placeholder(R.drawable.ic_default)
                    .into(holder.art);

        } catch (Exception e) {
            try {
                e.printStackTrace();
                holder.art.setImageResource(R.drawable.ic_default);
            } catch (Exception ex) {
                Log.e("AdapterError", ex.getMessage());
            }
        }

        holder.title.setText(albumSimple.name);
        // The second text line shows the album's type field rather than an artist name.
        holder.artist.setText(albumSimple.type);
        holder.setOnclickListener(onRVAdapterClickListener);

    }
}
