package com.peltemex.musicplayer.bottomsheet.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.ActionMenuItem;

/**
 * A picker entry that is not a cast device, such as "this phone", with its own selected icon.
 */
public class OtherMenu extends ActionMenuItem {

    private final Drawable selectedIcon;

    public OtherMenu(Context context, int id, CharSequence title, Drawable selectedIcon) {
        super(context, 0, id, 0, 0, title);
        this.selectedIcon = selectedIcon;
    }

    public Drawable getSelectedIcon() {
        return selectedIcon;
    }
}
