/*
 * Navigates inside the activity by replacing its fragment_container with a SongsListFragment
 * filtered by a MediaStore selection. The selection is "column=?" with the id passed as its
 * argument. open() requires the context to be an AppCompatActivity; any other context throws
 * ClassCastException.
 */
package com.peltemex.musicplayer.utils;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.fragments.SongsListFragment;

public class NavigationUtils {

    public static void goToAlbum(Context context, long albumId) {
        // For album 7 this gives the selection "album_id=?" with the argument "7".
        open(context, SongsListFragment.newInstance(MediaStore.Audio.Media.ALBUM_ID + "=?", String.valueOf(albumId)));
    }

    public static void goToArtist(Context context, long artistId) {
        open(context, SongsListFragment.newInstance(MediaStore.Audio.Media.ARTIST_ID + "=?", String.valueOf(artistId)));
    }

    /** Shows the screen in the activity's content area; Back returns to the one before. */
    public static void open(Context context, Fragment fragment) {
        ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }
}
