/*
 * Confirmation dialog that deletes a MediaStore playlist chosen by name. newInstance stores the
 * name in the fragment arguments, and the positive button reads it back and calls deletePlaylist.
 * deletePlaylist resolves the name to an id with getPlayListId and deletes the matching playlist
 * row on an AsyncTask background thread. When at least one row is removed it shows a toast and
 * asks a parent PlaylistFragment to refresh.
 */
package com.peltemex.musicplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peltemex.musicplayer.fragments.PlaylistFragment;

public class DeletePlaylistDialog extends DialogFragment {

    /**
     * Bundle key shared by newInstance and the positive-button callback.
     */
    private static String PLAYLISTNAME_KEY = "playlistName";

    public static DeletePlaylistDialog newInstance(String playlistName) {

        DeletePlaylistDialog dialog = new DeletePlaylistDialog();

        Bundle args = new Bundle();
        // Keeping the name in the arguments rather than a field lets it survive fragment
        // recreation, since Android restores fragment arguments.
        args.putString(PLAYLISTNAME_KEY,playlistName);

        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialDialog.Builder materialDialog = new MaterialDialog
                .Builder(getActivity())
                .positiveText("Delete")
                .negativeText("Cancel")
                .title("Do you want to delete this playlist? ");

        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                String playlist = getArguments().getString(PLAYLISTNAME_KEY);

                // A null or empty name means no deletion is attempted.
                if(!TextUtils.isEmpty(playlist)){
                    deletePlaylist(getActivity(),playlist);
                }
            }
        });

        return materialDialog.build();
    }

    public void deletePlaylist(final Context context,final String selectedplaylist) {
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {

                // Both the id lookup and the delete run on the background thread, off the main
                // thread.
                String playlistid = getPlayListId(context, selectedplaylist);
                ContentResolver resolver = context.getContentResolver();
                String where = MediaStore.Audio.Playlists._ID + "=?";
                String[] whereVal = {playlistid};
                // delete returns the number of rows removed, which onPostExecute receives as
                // deletedRows.
                return resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);

            }

            @Override
            protected void onPostExecute(Integer deletedRows) {
                super.onPostExecute(deletedRows);

                // A count of zero shows nothing and skips the refresh.
                if(deletedRows > 0)
                {
                    Toast.makeText(context, selectedplaylist+" Deleted", Toast.LENGTH_SHORT).show();

                    // The refresh only happens when this dialog was shown as a child of a
                    // PlaylistFragment.
                    if(getParentFragment() instanceof  PlaylistFragment){
                        ((PlaylistFragment)getParentFragment()).updatePlaylists(0L);
                    }
                }
            }
        }.execute();

    }

    /**
     * Looks up a playlist id by exact name. If several playlists share the name, it takes the
     * first row the provider returns, and if none match it returns the empty initial value.
     * getCount is called directly on the result, so the query must return a cursor.
     */
    public static String getPlayListId(Context context,String playlist) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.PlaylistsColumns.NAME + "=?";
        String[] whereVal = {playlist};
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.PlaylistsColumns.NAME};
        Cursor record = context.getContentResolver().query(uri, projection, where, whereVal, null);

        int recordcount = record.getCount();

        String foundplaylistid = "";
        if(recordcount > 0){

            record.moveToFirst();

            int idColumn = record.getColumnIndex(MediaStore.Audio.Playlists._ID);
            // The id is read as a string so it can be passed straight in as a selection argument.
            foundplaylistid = record.getString(idColumn);

        }
        record.close();


        return foundplaylistid;
    }
}
