/*
 * Test-only content provider that answers MediaStore audio URIs from an in-memory SQLite database.
 * install registers it under the "media" authority and makes Robolectric's MediaPlayer accept any
 * source, while addSong fills the audio table. The album and playlist-member tables are views over
 * that table. query, insert, delete and update map each URI to a table by its path segments, and a
 * members URI adds its playlist id to the query or insert. openFile opens the file named in a
 * song's _data column.
 */
package com.peltemex.musicplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * MediaStore's audio tables for the host, which has no media provider: songs, the albums made from
 * them, playlists and their members, in an in-memory database. The app's own queries run on it.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate; install must run before addSong, or this is still null.
     */
    private SQLiteDatabase db;

    /** Registers the provider for MediaStore's authority and lets the host's MediaPlayer play any source. */
    public static FakeMediaStore install() {
        // Every source reports a 180000 ms (three-minute) duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    public void addSong(long id, String title, String artist, long artistId, String album, long albumId, int year) {
        // Without a path, openFile throws FileNotFoundException for this song.
        addSong(id, title, artist, artistId, album, albumId, year, null);
    }

    public void addSong(long id, String title, String artist, long artistId, String album, long albumId, int year, String data) {
        ContentValues values = new ContentValues();
        values.put("_data", data);
        values.put("_id", id);
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", artistId);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("year", year);
        // Track and date_added both take the id, so sorting by either follows insertion ids.
        values.put("track", id);
        values.put("date_added", id);
        db.insert("audio", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " artist_id INTEGER, duration INTEGER, track INTEGER, year INTEGER, is_music INTEGER DEFAULT 1,"
                + " date_added INTEGER, mime_type TEXT, _data TEXT)");
        // One row per album_id: numsongs counts its songs, minyear is its earliest year, and the
        // album name also serves as album_key.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album AS album_key, artist, COUNT(*) AS numsongs,"
                + " MIN(year) AS minyear FROM audio GROUP BY album_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        // Member rows joined with their songs, so a playlist query can return title, artist and
        // the other song columns.
        db.execSQL("CREATE VIEW member_songs AS SELECT members.*, title, artist, album, album_id, artist_id, duration, track"
                + " FROM members JOIN audio ON audio._id = members.audio_id");
        return true;
    }

    /** The table a MediaStore URI names. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Members is checked first because a members URI also contains "playlists"
        // (…/playlists/<id>/members).
        if (path.contains("members")) {
            return "member_songs";
        }
        if (path.contains("playlists")) {
            return "playlists";
        }
        return path.contains("albums") ? "albums" : "audio";
    }

    /** A members URI's playlist id, or null. */
    private static String playlistId(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The playlist id is the segment just before "members".
        return path.contains("members") ? path.get(path.indexOf("members") - 1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String playlistId = playlistId(uri);
        if (playlistId != null) {
            // Example: selection "audio_id=?" with args ["3"] on playlist 7 becomes "playlist_id=?
            // AND (audio_id=?)" with ["7", "3"].
            selection = "playlist_id=?" + (selection != null ? " AND (" + selection + ")" : "");
            String[] args = new String[(selectionArgs != null ? selectionArgs.length : 0) + 1];
            args[0] = playlistId;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String playlistId = playlistId(uri);
        if (playlistId != null) {
            // Members are inserted into the members table, not the view, and take their playlist
            // id from the URI.
            values.put("playlist_id", Long.parseLong(playlistId));
        }
        // The returned URI is the given one with the new row id appended.
        return ContentUris.withAppendedId(uri, db.insert(playlistId != null ? "members" : table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri).equals("audio") ? "audio/mpeg" : null;
    }

    /** A song's bytes, from the file its _data names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The song id is taken from the URI's last segment.
        Cursor cursor = db.query("audio", new String[]{"_data"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
