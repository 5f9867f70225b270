/*
 * Builds the list rows or grid cells of a bottom-sheet picker, one per MenuItem. The selected
 * index and dark-theme flag live in the base class, and each getView call compares its position
 * with that index. Selection decides the icon. A selected OtherMenu shows its own selected icon,
 * and any other selected item shows the connected cast icon. Unselected OtherMenu items show the
 * phone icon, and the rest show the plain cast icon. Recycled views are reused through the
 * ViewHolder read back from the view's tag.
 */
package com.peltemex.musicplayer.bottomsheet.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.bottomsheet.menu.OtherMenu;

import java.util.List;

/**
 * ListView/GridView adapter for selecting a cast device.
 */
public class DeviceSelectionAdapter extends BaseSelectionAdapter {

    private final List<MenuItem> mItems;
    private final LayoutInflater mInflater;
    /**
     * Chooses both the inflated layout and the text style, list or grid.
     */
    private boolean mIsGrid;
    @StyleRes
    private int mListStyle;
    @StyleRes
    private int mGridStyle;
    /**
     * Integer.MIN_VALUE means no tint; any other value recolors icons.
     */
    private int mTintColor;
    private Context mContext;

    public DeviceSelectionAdapter(Context context, List<MenuItem> items,
                                  boolean isGrid, @StyleRes int listStyle, @StyleRes int gridStyle, int menuItemTintColor, int selected, boolean isDarkTheme) {
        mItems = items;
        mIsGrid = isGrid;
        mInflater = LayoutInflater.from(context);
        mListStyle = listStyle;
        mGridStyle = gridStyle;
        mTintColor = menuItemTintColor;
        mContext = context;
        // Stored in the base class before any view is built, since getView reads the selected
        // index on every call.
        setDarkTheme(isDarkTheme);
        setSelectedItem(selected);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mIsGrid ? R.layout.bottom_sheet_grid_item :
                    R.layout.bottom_sheet_list_item, parent, false);
            holder = new ViewHolder(convertView);
            // Text appearance is set only when a view is first inflated, so a recycled view keeps
            // the style it was created with.
            int textAppearance = mIsGrid ? mGridStyle : mListStyle;
            // From API 23 setTextAppearance takes only the style; older versions also need a
            // Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.title.setTextAppearance(textAppearance);
            } else {
                holder.title.setTextAppearance(convertView.getContext(), textAppearance);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a selected index of 2, only the view at position 2 gets the selected state and
        // highlighted icon. Every other position is drawn unselected.
        boolean selected = getSelectedItem() == position;
        Log.v("GridAdapter", "GridAdapter Selected position : " + getSelectedItem());

        convertView.setSelected(selected);
        holder.icon.setSelected(selected);
        holder.title.setSelected(selected);

        Drawable icon;

        if (selected) {
            if (item instanceof OtherMenu) {
                OtherMenu otherMenu = (OtherMenu) item;
                icon = otherMenu.getSelectedIcon();
            } else {
                icon = mContext.getResources().getDrawable(R.drawable.ic_cast_connected_googblue_48dp);
            }
        } else {
            if (item instanceof OtherMenu) {
                icon = mContext.getResources().getDrawable(R.drawable.ic_cast_phone_black_48dp);
            } else {
                icon = mContext.getResources().getDrawable(R.drawable.ic_cast_black_48dp);
            }
        }

        // LightingColorFilter multiplies each pixel by the first color and then adds the second.
        // Multiplying by black zeroes the RGB channels, so every pixel's RGB becomes mTintColor
        // while its alpha is kept.
        if (mTintColor != Integer.MIN_VALUE && icon != null) {
            // mutate gives this icon its own state, so the filter does not spread to other users
            // of the same resource drawable.
            icon = icon.mutate();
            icon.setColorFilter(new LightingColorFilter(Color.BLACK, mTintColor));
        }

        // A selected row replaces any earlier tint with the light primary color, using SRC_ATOP
        // over the icon's shape, and also colors its title the same way.
        if (selected) {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryLightDefault));
            icon = icon.mutate();
            icon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimaryLightDefault), PorterDuff.Mode.SRC_ATOP);
        } else {
            if (mTintColor != Integer.MIN_VALUE && icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, mTintColor));
            }
        }
        holder.icon.setImageDrawable(icon);

        // Rows without an icon hide the image view rather than leave an empty space.
        holder.icon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        holder.title.setText(item.getTitle());

        return convertView;
    }

}
