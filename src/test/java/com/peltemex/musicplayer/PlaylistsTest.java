/*
 * Robolectric tests of the playlists screen, the song popup menu, playlist deletion,
 * SoundCloudManager and QueueLoader. setUp starts a local SoundCloudApi whose base URL is set as
 * the soundcloud.baseUrl property before the activity is built, fills FakeMediaStore with two
 * songs and creates the user playlist "Mix"; tearDown finishes the activity and stops the server.
 * The helpers drive the UI through Robolectric shadows and poll with Loopback.await, since loads
 * finish after the triggering call returns.
 */
package com.peltemex.musicplayer;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calbeza.Loopback;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.dataloaders.QueueLoader;
import com.peltemex.musicplayer.dialogs.AddPlaylistDialog;
import com.peltemex.musicplayer.dialogs.DeletePlaylistDialog;
import com.peltemex.musicplayer.fragments.PlaylistFragment;
import com.peltemex.musicplayer.fragments.SongsListFragment;
import com.peltemex.musicplayer.fragments.soundcloud.SoundCloudManager;
import com.peltemex.musicplayer.models.Playlist;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;
import com.peltemex.musicplayer.utils.MusicplayerUtils.IdType;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standins.SoundCloudApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RecyclerView creates child views only for rows on screen; a 2000dp-tall screen keeps every row
 * laid out, so getChildCount can equal the item count that rows() waits for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlaylistsTest {

    private SoundCloudApi soundCloud;
    private String base;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        // "tok" is the token later stored in preferences and passed to SoundCloudManager; a
        // different token such as "wrong" is refused.
        soundCloud = new SoundCloudApi("tok", "YOUR_CLIENT_ID");
        base = soundCloud.start();
        // Set before the activity is built, so every stream URL the tests check starts with base.
        System.setProperty("soundcloud.baseUrl", base);
        FakeMediaStore store = FakeMediaStore.install();
        store.addSong(1, "Apple", "Zed", 30, "Alpha", 10, 2001);
        // Song 2 is "Blue" by "Amy" with album id 11, as the queue test later asserts.
        store.addSong(2, "Blue", "Amy", 31, "Beta", 11, 2010);
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        long mix = AddPlaylistDialog.createPlaylist(activity, "Mix");
        // Song 2 is added before song 1, so opening Mix lists "Blue" then "Apple".
        AddPlaylistDialog.addToPlaylist(activity, mix, 2);
        AddPlaylistDialog.addToPlaylist(activity, mix, 1);
    }

    @After
    public void tearDown() {
        controller.get().finish();
        controller.pause().stop().destroy();
        soundCloud.stop();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Waits until the adapter is set and exactly count rows exist, then reads the trimmed text of
     * view idOfText from each row in screen order.
     */
    private List<String> rows(int idOfText, int count) throws Exception {
        RecyclerView list = (RecyclerView) screen().getView().findViewById(R.id.recyclerview);
        Loopback.await(count + " rows", 5000, () -> list.getAdapter() != null && list.getChildCount() == count);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(idOfText)).getText().toString().trim());
        }
        return texts;
    }

    private void openPlaylists(int count) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.nav_playlists);
        // The fragment switch is asynchronous, so this waits for both the fragment and its view
        // before reading rows.
        Loopback.await("the playlists", 5000, () -> screen() instanceof PlaylistFragment && screen().getView() != null);
        rows(R.id.name, count);
    }

    @Test
    public void playlistsScreenListsSmartUserAndSoundCloudPlaylistsAndOpensThem() throws Exception {
        // Playing songs 1 and 2 first gives the smart playlists content; the expected counts show
        // one song each in "Recently played" and "Top tracks".
        MusicPlayer.playAll(activity, new long[]{1, 2}, 1, -1, IdType.NA, false);
        // With a token stored, the two SoundCloud playlists "Walks" and "Bells" follow the user
        // playlist; without one only 4 rows appear, as the deletion test shows.
        PreferencesUtility.getInstance(activity).setSoundCloudToken("tok");
        openPlaylists(6);
        assertEquals(Arrays.asList("Last added", "Recently played", "Top tracks", "Mix", "Walks", "Bells"), rows(R.id.name, 6));
        assertEquals(Arrays.asList("2 songs", "1 songs", "1 songs", "2 songs", "2 songs", "1 songs"), rows(R.id.songcount, 6));

        RecyclerView list = (RecyclerView) screen().getView().findViewById(R.id.recyclerview);
        // Row 3 is "Mix", the first row after the three smart playlists.
        list.getChildAt(3).performClick();
        Loopback.await("the playlist's songs", 5000, () -> screen() instanceof SongsListFragment);
        assertEquals(Arrays.asList("Blue", "Apple"), rows(R.id.song_title, 2));
    }

    /**
     * Opens a row's overflow menu, then calls its listener directly with the chosen item instead
     * of clicking a menu view.
     */
    private void popup(int row, int item) throws Exception {
        ((RecyclerView) screen().getView().findViewById(R.id.recyclerview)).getChildAt(row).findViewById(R.id.popup_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void theSongMenuQueuesSoundCloudSongsWithTheirStreams() throws Exception {
        PreferencesUtility.getInstance(activity).setSoundCloudToken("tok");
        openPlaylists(6);
        ((RecyclerView) screen().getView().findViewById(R.id.recyclerview)).getChildAt(4).performClick();
        Loopback.await("the playlist's songs", 5000, () -> screen() instanceof SongsListFragment);
        assertEquals(Arrays.asList("Harbour Lights", "Night Market"), rows(R.id.song_title, 2));
        // The expected queue is 101, 102, 101, 101: playing row 1 queues both tracks, play-next of
        // row 0 places 101 after the current track, and add-to-queue appends 101 at the end.
        popup(1, R.id.popup_song_play);
        popup(0, R.id.popup_song_play_next);
        popup(0, R.id.popup_song_addto_queue);
        String[] streams = {"101", "102", "101", "101"};
        for (int i = 0; i < 4; i++) {
            // Each queued track's URL is the local base, then tracks/<id>/stream, with the stored
            // token appended as oauth_token.
            assertEquals(base + "tracks/" + streams[i] + "/stream?oauth_token=tok", MusicPlayer.getAllMusicTracks()[i].mUrl);
        }
        assertEquals(4, QueueLoader.getQueueSongs(activity).size());
    }

    /**
     * Waits for a dialog other than previous (null accepts any), then presses its positive button.
     */
    private void confirm(MaterialDialog previous) throws Exception {
        Loopback.await("the dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private int playlistCount() {
        return activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void longPressDeletesAUserPlaylistButNotWithoutAName() throws Exception {
        // No SoundCloud token here, so only the three smart playlists and "Mix" are listed.
        openPlaylists(4);
        View row = ((RecyclerView) screen().getView().findViewById(R.id.recyclerview)).getChildAt(3);
        long down = SystemClock.uptimeMillis();
        // A long press is simulated: touch down, advance the main looper by one second so the
        // long-press timeout passes, then lift at the same spot.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        confirm(null);
        // "Mix" was the only user playlist, so the store drops to 0 playlists and the list to 3
        // rows.
        Loopback.await("the playlist gone", 5000, () -> playlistCount() == 0
                && ((RecyclerView) screen().getView().findViewById(R.id.recyclerview)).getChildCount() == 3);

        AddPlaylistDialog.createPlaylist(activity, "Keep");
        // Remembers the last dialog shown so confirm waits for the new delete dialog rather than
        // reusing it.
        MaterialDialog previous = (MaterialDialog) ShadowDialog.getLatestDialog();
        DeletePlaylistDialog.newInstance("").show(activity.getSupportFragmentManager(), "DELETE_PLAYLIST");
        confirm(previous);
        // A refused delete changes nothing to poll for, so this waits 300 ms and drains the main
        // looper before checking that "Keep" is still stored.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, playlistCount());
    }

    @Test
    public void soundCloudManagerAppendsTheTokenAndHandlesBadResponses() {
        SoundCloudManager manager = new SoundCloudManager("tok");
        // A valid token gives both playlists, with "Walks" first.
        List<Playlist> playlists = manager.fetchPlaylists();
        assertEquals(2, playlists.size());
        assertEquals("Walks", playlists.get(0).name);
        List<Song> favorites = manager.fetchFavorites();
        assertEquals(Arrays.asList(101L, 103L), favorites.stream().map(s -> s.id).collect(Collectors.toList()));
        // Favorites carry stream URLs with the token appended, and their source type is OTHER, not
        // a local song.
        assertEquals(base + "tracks/101/stream?oauth_token=tok", favorites.get(0).getStreamURL());
        assertEquals("Ambient", favorites.get(0).artistName);
        assertEquals("Harbour Bells", favorites.get(1).artistName);
        assertEquals("Field recording", manager.fetchMyTracks().get(0).artistName);
        assertEquals(SourceType.OTHER, favorites.get(0).sourceType);

        // With a refused token, playlists come back as an empty list while favorites and own
        // tracks come back as null.
        SoundCloudManager refused = new SoundCloudManager("wrong");
        assertTrue(refused.fetchPlaylists().isEmpty());
        assertNull(refused.fetchFavorites());
        assertNull(refused.fetchMyTracks());
    }

    @Test
    public void streamServiceFindsTracksByName() throws Exception {
        // The stream service searches by name with a result limit; its URLs carry no token, and a
        // limit of 1 returns a single track.
        List<Song> found = SoundCloudManager.getStreamService().getTracks("harbour", 10).execute().body();
        assertEquals(Arrays.asList("Harbour Lights", "Harbour Bells"), found.stream().map(s -> s.title).collect(Collectors.toList()));
        assertEquals(base + "tracks/101/stream", found.get(0).getStreamURL());
        assertEquals(1, SoundCloudManager.getStreamService().getTracks("harbour", 1).execute().body().size());
    }

    @Test
    public void queueLoaderReturnsTheQueueInOrder() {
        // The queue follows the order of the id array (2 then 1), not the ids' numeric order.
        MusicPlayer.playAll(activity, new long[]{2, 1}, 0, -1, IdType.NA, false);
        assertEquals(Arrays.asList("Blue", "Apple"), QueueLoader.getQueueSongs(activity).stream().map(s -> s.title).collect(Collectors.toList()));

        List<Song> tracks = new SoundCloudManager("tok").fetchFavorites();
        // SoundCloud songs are queued through the overload that takes Song objects with
        // IdType.SoundCloudTrack; a local song is then appended to the same queue.
        MusicPlayer.playAll(activity, tracks.toArray(new Song[0]), new long[]{101, 103}, 0, -1, IdType.SoundCloudTrack, false);
        MusicPlayer.addToQueue(activity, new long[]{2}, -1, IdType.NA);
        List<Song> queue = QueueLoader.getQueueSongs(activity);
        assertEquals(Arrays.asList("Harbour Lights", "Harbour Bells", "Blue"), queue.stream().map(s -> s.title).collect(Collectors.toList()));
        assertEquals(SourceType.OTHER, queue.get(0).sourceType);
        // The appended local song is filled in from the media store, with its artist and album id.
        assertEquals("Amy", queue.get(2).artistName);
        assertEquals(11, queue.get(2).albumId);
    }
}
