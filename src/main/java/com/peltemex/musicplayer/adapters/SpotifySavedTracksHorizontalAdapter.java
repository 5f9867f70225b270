/*
 * Shows the user's saved Spotify tracks in a horizontal list built on HorizontalRecyclerAdapter.
 * Binding loads the last image of each track's album through ImageUtils and sets the track name
 * and a line of artist names. A tap waits 100 ms and plays the track's URI through SpotifyHelper.
 * 50 ms later it refreshes the old and new current rows and records the tapped position in the
 * inherited currentlyPlayingPosition.
 */
package com.peltemex.musicplayer.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.SavedTrack;

public class SpotifySavedTracksHorizontalAdapter extends HorizontalRecyclerAdapter {

    /**
     * The list given to the superclass, kept with its SavedTrack type; track data is read through
     * each element's track field.
     */
    List<SavedTrack> savedTracksList;
    /**
     * One listener serves all rows; it plays the single track at the tapped position, not the
     * whole list.
     */
    OnRVAdapterClickListener onRVAdapterClickListener = new OnRVAdapterClickListener() {
        @Override
        public void onClick(View view, final int position) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final SavedTrack item = savedTracksList.get(position);
                    SpotifyHelper.getInstance().playMusic(null, item.track.uri, 0, 0);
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

    public SpotifySavedTracksHorizontalAdapter(List<SavedTrack> objects, Context context) {
        super(objects, context);
        savedTracksList = objects;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final SavedTrack savedTrack = savedTracksList.get(position);

        try {

            // Art comes from the last image of the track's album and is loaded with the dark-theme
            // flag set to true. On failure only the stack trace is printed, and no default image
            // is set here.
            Image image = savedTrack.track.album.images.get(savedTrack.track.album.images.size() - 1);
            ImageUtils.getInstance().loadImage(ctx, image.url, holder.art, true);

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                Log.e("AdapterError", ex.getMessage());
            }
        }

        holder.title.setText(savedTrack.track.name);
        // The artist line shows the track's artist names, e.g. "A, B".
        List<String> names = new ArrayList<>();
        // Artists are added in the order the track lists them, so a track with artists A and B
        // shows "A, B"; a track with one artist shows just that name.
        for (ArtistSimple artist : savedTrack.track.artists) {
            names.add(artist.name);
        }
        holder.artist.setText(TextUtils.join(", ", names));
        // The listener is set on every bind, so a recycled holder always reports its current
        // position.
        holder.setOnclickListener(onRVAdapterClickListener);
    }
}
