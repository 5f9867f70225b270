/*
 * Base adapter for horizontal card rows inflated from item_horizontal. It owns the item count and
 * the highlighting. onBindViewHolder here only colors the title, using the accent for the card at
 * currentlyPlayingPosition and the primary text color for every other card. Subclass binds must
 * set the art and text themselves. Clicks reach an OnRVAdapterClickListener attached per holder.
 */
package com.peltemex.musicplayer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.utils.Helpers;

import java.util.List;

/**
 * A horizontal row of cards (art, title, a second line); the card at currentlyPlayingPosition is
 * marked. Subclasses bind their own items.
 */
public class HorizontalRecyclerAdapter extends RecyclerView.Adapter<HorizontalRecyclerAdapter.MyViewHolder> {

    public interface OnRVAdapterClickListener {
        void onClick(View view, int position);
    }

    protected Context ctx;
    /**
     * -1 matches no position, so no card is marked until a subclass sets it.
     */
    protected int currentlyPlayingPosition = -1;
    /**
     * Only its size is read here.
     */
    private final List<?> objects;

    public HorizontalRecyclerAdapter(List<?> objects, Context context) {
        this.objects = objects;
        this.ctx = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Both colors come from the theme engine's config under the key Helpers gives for this
        // context.
        String ateKey = Helpers.getATEKey(ctx);
        holder.title.setTextColor(position == currentlyPlayingPosition ? Config.accentColor(ctx, ateKey) : Config.textColorPrimary(ctx, ateKey));
    }

    @Override
    public int getItemCount() {
        return objects != null ? objects.size() : 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView art;
        public TextView title;
        public TextView artist;

        public MyViewHolder(View view) {
            super(view);
            art = (ImageView) view.findViewById(R.id.albumArt);
            title = (TextView) view.findViewById(R.id.song_title);
            artist = (TextView) view.findViewById(R.id.song_artist);
        }

        /** A tap tells the listener the card's position. */
        public void setOnclickListener(final OnRVAdapterClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken at tap time, so it stays right after items move.
                    listener.onClick(v, getAdapterPosition());
                }
            });
        }
    }
}
