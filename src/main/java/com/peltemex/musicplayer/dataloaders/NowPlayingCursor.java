/*
 * Builds an in-memory cursor of the play queue. It runs one MediaStore query for all queued ids at
 * once, then adds the rows by walking the queue.
 */
package com.peltemex.musicplayer.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.peltemex.musicplayer.MusicPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The play queue as a cursor, in queue order, with the columns _id, title, artist, album_id,
 * album, duration, artist_id, track. Ids that MediaStore doesn't know are left out.
 */
public class NowPlayingCursor extends MatrixCursor {

    private static final String[] COLUMNS = {"_id", "title", "artist", "album_id", "album", "duration", "artist_id", "track"};

    public NowPlayingCursor(Context context) {
        super(COLUMNS);
        long[] queue = MusicPlayer.getQueue();
        // An empty queue leaves the cursor empty and also avoids building an "_id IN ()" clause.
        if (queue.length == 0) {
            return;
        }
        String[] ids = new String[queue.length];
        for (int i = 0; i < queue.length; i++) {
            ids[i] = String.valueOf(queue[i]);
        }
        Map<Long, Object[]> rows = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", ids, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getLong(0), new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getInt(7)});
            }
            cursor.close();
        }
        // Walking the queue rather than the result restores queue order and repeats duplicates:
        // [7, 3, 7] yields rows 7, 3, 7. An id the query did not return is skipped.
        for (long id : queue) {
            if (rows.containsKey(id)) {
                addRow(rows.get(id));
            }
        }
    }
}
