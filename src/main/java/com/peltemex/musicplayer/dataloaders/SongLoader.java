/*
 * Loads songs from MediaStore as Song objects. The public methods choose a URI, selection and sort
 * order and hand them to the shared getSongs, which runs the query and maps the columns.
 * getSongsByIds reuses the music query with a parameterized IN list, then reorders the result to
 * match its input.
 */
package com.peltemex.musicplayer.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltemex.musicplayer.models.Song;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongLoader {

    /** The music in MediaStore that matches the selection (null: all), whose values are parameters. */
    public static ArrayList<Song> getSongs(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // Every query through here is limited to music, and a caller's selection is joined to that
        // filter with AND.
        return getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id",
                "is_music=1" + (selection != null ? " AND " + selection : ""), selectionArgs, sortOrder);
    }

    /** A playlist's songs in play order. */
    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
        // No is_music filter applies to playlist members, and the members' audio_id is read as the
        // song id.
        return getSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "audio_id", null, null, "play_order");
    }

    /** The library songs with these ids, in the order given; unknown ids are left out. */
    public static ArrayList<Song> getSongsByIds(Context context, List<Long> ids) {
        ArrayList<Song> result = new ArrayList<>();
        // An empty list returns at once, which also avoids an empty "_id IN ()" clause.
        if (ids.isEmpty()) {
            return result;
        }
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        Map<Long, Song> byId = new HashMap<>();
        for (Song song : getSongs(context, "_id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")", args, null)) {
            byId.put(song.id, song);
        }
        // Walking the ids restores the caller's order and repeats duplicates: [5, 2, 5] gives
        // songs 5, 2, 5. Ids not found among the music are skipped.
        for (long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    /** idColumn names the audio id: "_id" in the media table, "audio_id" in a playlist's members. */
    static ArrayList<Song> getSongs(Context context, Uri uri, String idColumn, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{idColumn, "title", "artist", "album", "duration", "track", "artist_id", "album_id"},
                selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection: the id column first, then album_id at 7 and
                // artist_id at 6, before title, artist, album, duration and track.
                songs.add(new Song(cursor.getLong(0), cursor.getLong(7), cursor.getLong(6), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5)));
            }
            cursor.close();
        }
        return songs;
    }
}
