/*
 * Builds the playlist screen in one background pass: the three built-in lists, then each
 * MediaStore playlist sorted by name, then SoundCloud playlists when a token is stored. Every
 * Playlist row is added together with its songs, so the playlist list and the song lists stay
 * index-aligned. When the pass finishes, the song lists are copied into songsOf and a new
 * PlaylistAdapter is set, whose click position indexes songsOf.
 */
package com.peltemex.musicplayer.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltemex.musicplayer.MusicPlayer;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.dataloaders.SongLoader;
import com.peltemex.musicplayer.fragments.soundcloud.PlaylistAdapter;
import com.peltemex.musicplayer.fragments.soundcloud.SoundCloudManager;
import com.peltemex.musicplayer.fragments.soundcloud.SoundCloudPlaylist;
import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.utils.NavigationUtils;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists: last added, recently played and top tracks first (PlaylistAdapter expects them at
 * positions 0 to 2), then the user's MediaStore playlists, then their SoundCloud playlists when
 * SoundCloud is connected. A tap shows a playlist's songs.
 */
public class PlaylistFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Songs of each row, in adapter order; replaced as a whole each time a load finishes, and read
     * by the click listener.
     */
    private final List<List<Song>> songsOf = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        rootView.findViewById(R.id.fastscroller).setVisibility(View.GONE);
        rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        updatePlaylists(0L);
        return rootView;
    }

    /** Reloads the playlists. */
    public void updatePlaylists(long id) {
        // Taken on the calling thread, which needs the fragment attached; the background work uses
        // only this application context, never the activity.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, List<Playlist>>() {
            // Filled in step with the returned playlists, one entry per row, so index i here holds
            // the songs of playlist i.
            private final List<List<Song>> songs = new ArrayList<>();

            @Override
            protected List<Playlist> doInBackground(Void... voids) {
                List<Playlist> playlists = new ArrayList<>();
                // The built-in lists get ids -1, -2 and -3; last added sorts library songs by
                // date_added, newest first.
                add(playlists, -1, context.getString(R.string.last_added), SongLoader.getSongs(context, null, null, "date_added DESC"));
                add(playlists, -2, context.getString(R.string.recently_played), SongLoader.getSongsByIds(context, MusicPlayer.getRecentlyPlayed()));
                add(playlists, -3, context.getString(R.string.top_tracks), SongLoader.getSongsByIds(context, MusicPlayer.getTopTracks()));
                // Column 0 is the playlist id and column 1 its name; a null cursor just skips
                // MediaStore playlists.
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "name"}, null, null, "name");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        add(playlists, cursor.getLong(0), cursor.getString(1), SongLoader.getPlaylistSongs(context, cursor.getLong(0)));
                    }
                    cursor.close();
                }
                // A null token means SoundCloud is not connected, so no SoundCloud rows are added.
                String token = PreferencesUtility.getInstance(context).getSoundCloudToken();
                if (token != null) {
                    for (Playlist playlist : new SoundCloudManager(token).fetchPlaylists()) {
                        playlists.add(playlist);
                        // These rows bypass add(), so their tracks are recorded here to keep the
                        // two lists aligned.
                        songs.add(((SoundCloudPlaylist) playlist).tracks);
                    }
                }
                return playlists;
            }

            private void add(List<Playlist> playlists, long id, String name, List<Song> playlistSongs) {
                Playlist playlist = new Playlist(id, name, playlistSongs.size());
                // firstAlbumID is the album of the first song, or -1 for an empty playlist.
                playlist.firstAlbumID = playlistSongs.isEmpty() ? -1 : playlistSongs.get(0).albumId;
                playlists.add(playlist);
                songs.add(playlistSongs);
            }

            @Override
            protected void onPostExecute(List<Playlist> playlists) {
                // For a detached fragment the results are dropped and songsOf keeps its previous
                // contents.
                if (getActivity() == null) {
                    return;
                }
                songsOf.clear();
                songsOf.addAll(songs);
                PlaylistAdapter adapter = new PlaylistAdapter(getActivity(), getChildFragmentManager(), playlists);
                adapter.setOnItemCLickedListener(new PlaylistAdapter.OnItemCLickedListener() {
                    @Override
                    public void onItemClicked(View v, int position) {
                        // The song list is copied before it is handed on, so the new screen does
                        // not share the list held in songsOf.
                        NavigationUtils.open(getActivity(), SongsListFragment.newInstance(new ArrayList<>(songsOf.get(position))));
                    }
                });
                recyclerView.setAdapter(adapter);
            }
        }.execute();
    }
}
