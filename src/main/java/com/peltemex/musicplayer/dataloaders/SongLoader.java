package com.peltemex.musicplayer.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

public class SongLoader {

    /** The music in MediaStore that matches the selection, whose values are parameters. */
    public static ArrayList<Song> getSongs(Context context, String selection, String[] selectionArgs, String sortOrder) {
        return getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "is_music=1 AND " + selection, selectionArgs, sortOrder);
    }

    /** idColumn names the audio id: "_id" in the media table, "audio_id" in a playlist's members. */
    static ArrayList<Song> getSongs(Context context, Uri uri, String idColumn, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{idColumn, "title", "artist", "album", "duration", "track", "artist_id", "album_id"},
                selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(0), cursor.getLong(7), cursor.getLong(6), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5)));
            }
            cursor.close();
        }
        return songs;
    }
}
