/*
 * Reads and writes the app's settings in the default SharedPreferences: list layout, theme, album
 * sort order and the SoundCloud token. Each wrapper made by getInstance reads the same preferences
 * file, so a value set through one wrapper is seen by the others. Setters use apply(), which
 * changes the value in memory at once and writes it to disk in the background.
 */
package com.peltemex.musicplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtility {

    /**
     * Key names in the preferences file; changing one loses the value saved under the old key.
     */
    private static final String ALBUM_SORT_ORDER = "album_sort_order";
    private static final String ALBUMS_IN_GRID = "albums_in_grid";
    private static final String SONGS_IN_GRID = "songs_in_grid";
    private static final String DARK_THEME = "dark_theme";
    private static final String SOUNDCLOUD_TOKEN = "soundcloud_token";

    private final SharedPreferences mPreferences;

    private PreferencesUtility(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferencesUtility getInstance(Context context) {
        // Not a singleton: each call builds a new wrapper. The framework caches the preferences
        // object itself, so a new wrapper is cheap.
        return new PreferencesUtility(context);
    }

    public boolean isSongsInGrid() {
        // Songs default to a list, while albums default to a grid.
        return mPreferences.getBoolean(SONGS_IN_GRID, false);
    }

    public boolean getDarkThemeMode() {
        return mPreferences.getBoolean(DARK_THEME, false);
    }

    public boolean isAlbumsInGrid() {
        return mPreferences.getBoolean(ALBUMS_IN_GRID, true);
    }

    public void setAlbumsInGrid(boolean inGrid) {
        mPreferences.edit().putBoolean(ALBUMS_IN_GRID, inGrid).apply();
    }

    /** The SoundCloud OAuth token, or null when the user has not connected SoundCloud. */
    public String getSoundCloudToken() {
        // The null default is what tells a caller that no token was ever saved.
        return mPreferences.getString(SOUNDCLOUD_TOKEN, null);
    }

    public void setSoundCloudToken(String token) {
        mPreferences.edit().putString(SOUNDCLOUD_TOKEN, token).apply();
    }

    /** A MediaStore album sort expression, such as "album_key DESC". */
    public String getAlbumSortOrder() {
        // The default sorts by album key in ascending order.
        return mPreferences.getString(ALBUM_SORT_ORDER, "album_key");
    }

    public void setAlbumSortOrder(String sortOrder) {
        mPreferences.edit().putString(ALBUM_SORT_ORDER, sortOrder).apply();
    }
}
