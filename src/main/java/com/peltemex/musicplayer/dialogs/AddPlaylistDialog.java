/*
 * Lets the user put a song into a MediaStore playlist or into a new one. newInstance stores the
 * song id in the fragment arguments. onCreateDialog lists a new-playlist entry first, then every
 * playlist sorted by name. Picking a playlist calls addToPlaylist. Picking the first entry asks
 * for a name, calls createPlaylist and adds the song to the result. Both helpers are static and
 * work without the dialog.
 */
package com.peltemex.musicplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a song to one of the MediaStore playlists, or to a new one named by the user.
 */
public class AddPlaylistDialog extends DialogFragment {

    private static final String SONG_ID = "song_id";

    public static AddPlaylistDialog newInstance(Song song) {
        AddPlaylistDialog dialog = new AddPlaylistDialog();
        Bundle args = new Bundle();
        // Only the id goes into the arguments, so the dialog can be rebuilt from the bundle after
        // recreation.
        args.putLong(SONG_ID, song.id);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final long songId = getArguments().getLong(SONG_ID);
        final List<Long> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // ids and names are parallel lists. Entry 0 is the new-playlist choice with -1 in the id
        // list, so each playlist's id sits at the same position as its name.
        names.add(getString(R.string.new_playlist));
        ids.add(-1L);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        return new MaterialDialog.Builder(context)
                .title(R.string.add_to_playlist)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions above 0 are existing playlists, whose id is read at the same
                        // position.
                        if (position > 0) {
                            addToPlaylist(context, ids.get(position), songId);
                            return;
                        }
                        new MaterialDialog.Builder(context)
                                .title(R.string.new_playlist)
                                .positiveText(R.string.create)
                                .input("", "", false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                        long playlistId = createPlaylist(context, input.toString());
                                        // A -1 from createPlaylist means nothing was created, so
                                        // no add is attempted.
                                        if (playlistId >= 0) {
                                            addToPlaylist(context, playlistId, songId);
                                        }
                                    }
                                }).show();
                    }
                }).build();
    }

    /** Returns the new playlist's id, or -1 for an empty name or a failed insert. */
    public static long createPlaylist(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The insert returns the new row's URI, and its last path segment is the id:
        // ".../playlists/42" gives 42. A null URI gives -1.
        return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
    }

    /** Appends the song at the end of the playlist. */
    public static void addToPlaylist(Context context, long playlistId, long songId) {
        ContentResolver resolver = context.getContentResolver();
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Stays 0 when the query returns no cursor, so the song then gets play order 1.
        int count = 0;
        Cursor cursor = resolver.query(members, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        // Places the song after the current members: a playlist with 3 members gives it play order
        // 4.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
        resolver.insert(members, values);
    }
}
