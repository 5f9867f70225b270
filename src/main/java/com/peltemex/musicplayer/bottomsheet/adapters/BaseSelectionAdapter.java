/*
 * Base for list adapters that draw one row as chosen. Subclasses supply the rows and use
 * ViewHolder to reuse a row's views.
 */
package com.peltemex.musicplayer.bottomsheet.adapters;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltemex.musicplayer.R;

/**
 * A list of choices with one drawn as selected.
 */
public abstract class BaseSelectionAdapter extends BaseAdapter {

    /**
     * -1 means no row is selected.
     */
    private int selectedItem = -1;
    private boolean darkTheme;

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /** A row's views, kept in the row's tag. */
    public static class ViewHolder {
        public final TextView title;
        public final ImageView icon;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
            // Storing the holder as the tag lets a recycled row fetch it with getTag instead of
            // looking the views up again.
            view.setTag(this);
        }
    }
}
