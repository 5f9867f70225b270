package com.afollestad.appthemeengine;

import android.content.Context;
import android.graphics.Color;

/**
 * Stand-in for the App Theme Engine's Config (the library is not served): the colours of the two
 * themes the app names, "light_theme" and "dark_theme".
 */
public class Config {

    public static int accentColor(Context context, String key) {
        return Color.parseColor("#FF4081");
    }

    public static int textColorPrimary(Context context, String key) {
        return "dark_theme".equals(key) ? Color.WHITE : Color.parseColor("#DE000000");
    }

    public static int windowBackground(Context context, String key) {
        return "dark_theme".equals(key) ? Color.parseColor("#212121") : Color.parseColor("#FAFAFA");
    }
}
