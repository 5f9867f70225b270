package com.peltemex.musicplayer.utils;

import android.content.Context;

public class Helpers {

    /** The theme engine's key for the current theme. */
    public static String getATEKey(Context context) {
        return PreferencesUtility.getInstance(context).getDarkThemeMode() ? "dark_theme" : "light_theme";
    }
}
