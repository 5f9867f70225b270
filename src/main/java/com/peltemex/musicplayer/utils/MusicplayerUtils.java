package com.peltemex.musicplayer.utils;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;

public class MusicplayerUtils {

    /**
     * What a play queue was made from. Its ordinal is the queue type MusicPlayer reports.
     */
    public enum IdType {
        NA, SoundCloudTrack, Spotify
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
