/*
 * Reads every album from MediaStore into Album objects, ordered by the sort clause saved in
 * preferences; a null cursor gives an empty list.
 */
package com.peltemex.musicplayer.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.util.ArrayList;

public class AlbumLoader {

    /** MediaStore's albums in the saved sort order. */
    public static ArrayList<Album> getAllAlbums(Context context) {
        ArrayList<Album> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album", "artist", "numsongs", "minyear"}, null, null,
                PreferencesUtility.getInstance(context).getAlbumSortOrder());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: id, album name, artist, song count and
                // first year.
                albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
            }
            cursor.close();
        }
        return albums;
    }
}
