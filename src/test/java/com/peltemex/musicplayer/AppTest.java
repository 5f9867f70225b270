/*
 * UI tests of the albums and songs screens, run against FakeMediaStore with six songs in three
 * albums. Before each test the activity is set up fresh; helpers then find the current screen's
 * RecyclerView, wait for its rows, and read their titles. Tests operate the screens through menu
 * clicks, row taps and popup menu items. They check the shown order, the layout, MusicPlayer's
 * queue and playback, and playlist rows read back through the content resolver. Lists and dialogs
 * load asynchronously, so every read first polls through Loopback.await.
 */
package com.peltemex.musicplayer;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calbeza.Loopback;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.dialogs.AddPlaylistDialog;
import com.peltemex.musicplayer.fragments.SongsListFragment;
import com.peltemex.musicplayer.widgets.FastScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;
    private FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        // Albums: Alpha has 1 song (2001, Zed), Beta has 3 (2010, Amy), Gamma has 2 (1999, Max).
        // "9 Lives" begins with a digit, which the fast-scroll test uses.
        store = FakeMediaStore.install();
        store.addSong(1, "Apple", "Zed", 30, "Alpha", 10, 2001);
        store.addSong(2, "Blue", "Amy", 31, "Beta", 11, 2010);
        store.addSong(3, "Cold", "Amy", 31, "Beta", 11, 2010);
        store.addSong(4, "9 Lives", "Amy", 31, "Beta", 11, 2010);
        store.addSong(5, "Drift", "Max", 32, "Gamma", 12, 1999);
        store.addSong(6, "Echo", "Max", 32, "Gamma", 12, 1999);
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /**
     * Looked up on each call, because navigation replaces the fragment and with it the list.
     */
    private RecyclerView list() {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (RecyclerView) screen.getView().findViewById(R.id.recyclerview);
    }

    /**
     * Waits until both the adapter and the laid-out children number count, so getChildAt reads a
     * bound row; album rows also use R.id.song_title for their name.
     */
    private List<String> titles(int count) throws Exception {
        Loopback.await(count + " rows", 5000, () -> list().getAdapter() != null && list().getAdapter().getItemCount() == count
                && list().getChildCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void albumsAreListedInEachSortOrderAndTracked() throws Exception {
        // A–Z is the initial order.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(3));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("AlbumScreen")));
        int[] items = {R.id.menu_sort_by_za, R.id.menu_sort_by_year, R.id.menu_sort_by_artist, R.id.menu_sort_by_number_of_songs, R.id.menu_sort_by_az};
        // Traced from the data: Z–A gives Gamma, Beta, Alpha; year, newest first, gives Beta 2010,
        // Alpha 2001, Gamma 1999; artist gives Amy, Max, Zed; song count gives 3, 2, 1; A–Z
        // restores the first order.
        String[][] orders = {{"Gamma", "Beta", "Alpha"}, {"Beta", "Alpha", "Gamma"}, {"Beta", "Gamma", "Alpha"}, {"Beta", "Gamma", "Alpha"}, {"Alpha", "Beta", "Gamma"}};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            String[] order = orders[i];
            Loopback.await("order " + i, 5000, () -> {
                try {
                    // titles throws when its own wait times out, so the exception counts as not
                    // yet and the outer wait keeps polling.
                    return titles(3).equals(Arrays.asList(order));
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void showAsListOrGridSwitchesTheLayout() throws Exception {
        // Waits for the first rows so the layout switch acts on a loaded list.
        titles(3);
        shadowOf(activity).clickMenuItem(R.id.menu_show_as_list);
        // The list layout is a one-span grid; the grid layout uses two spans.
        assertEquals(1, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        Loopback.await("list rows", 5000, () -> rowsAre(LinearLayout.HORIZONTAL));
        shadowOf(activity).clickMenuItem(R.id.menu_show_as_grid);
        assertEquals(2, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        Loopback.await("grid cards", 5000, () -> rowsAre(LinearLayout.VERTICAL));
    }

    private boolean rowsAre(int orientation) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (((LinearLayout) list().getChildAt(i)).getOrientation() != orientation) {
                return false;
            }
        }
        // Passes only when exactly three rows exist and every one has the given orientation.
        return list().getChildCount() == 3;
    }

    private void openBeta() throws Exception {
        titles(3);
        // Row 1 is Beta in the initial A–Z order.
        list().getChildAt(1).performClick();
        Loopback.await("the songs screen", 5000, () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof SongsListFragment);
    }

    @Test
    public void tappingAnAlbumShowsItsSongsAndTappingASongPlaysIt() throws Exception {
        openBeta();
        // Songs are shown in track order, and addSong sets track to the id: 2, 3, 4.
        assertEquals(Arrays.asList("Blue", "Cold", "9 Lives"), titles(3));
        // Row 1 is "Cold", id 3.
        list().getChildAt(1).performClick();
        Loopback.await("playing", 5000, () -> MusicPlayer.isPlaying() && MusicPlayer.getCurrentAudioId() == 3);
        Loopback.await("the row marked", 5000, () -> list().getChildAt(1).findViewById(R.id.visualizer).getVisibility() == View.VISIBLE);
    }

    /**
     * The popup's listener is called directly with the chosen item, just as a tap on that item
     * would call it.
     */
    private void popup(int row, int item) {
        list().getChildAt(row).findViewById(R.id.popup_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void popupMenuChangesTheQueueAndNavigates() throws Exception {
        openBeta();
        titles(3);
        // Play from row 0 queues the album from its first song: ids 2, 3, 4.
        popup(0, R.id.popup_song_play);
        assertArrayEquals(new long[]{2, 3, 4}, MusicPlayer.getQueue());
        // "Play next" with row 2 (id 4) inserts it after the current song: 2, 4, 3, 4.
        popup(2, R.id.popup_song_play_next);
        assertArrayEquals(new long[]{2, 4, 3, 4}, MusicPlayer.getQueue());
        // "Add to queue" with row 1 (id 3) appends it: 2, 4, 3, 4, 3.
        popup(1, R.id.popup_song_addto_queue);
        assertArrayEquals(new long[]{2, 4, 3, 4, 3}, MusicPlayer.getQueue());
        for (int item : new int[]{R.id.popup_song_goto_artist, R.id.popup_song_goto_album}) {
            // The previous fragment is kept so the wait can tell when a new screen has replaced
            // it.
            Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            popup(0, item);
            Loopback.await("another songs screen", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != before);
            // Artist Amy and album Beta hold the same three songs, so both screens list them.
            assertEquals(Arrays.asList("Blue", "Cold", "9 Lives"), titles(3));
        }
    }

    @Test
    public void addToPlaylistAddsTheSongToAChosenOrNewPlaylist() throws Exception {
        long mix = AddPlaylistDialog.createPlaylist(activity, "Mix");
        openBeta();
        titles(3);
        popup(1, R.id.popup_song_addto_playlist);
        MaterialDialog chooser = nextDialog(null);
        // Item 1 is the existing Mix playlist; item 0 starts a new playlist, as the second round
        // shows.
        pick(chooser, 1);
        // Row 1 is song id 3.
        assertEquals(Arrays.asList(3L), members(mix));

        popup(2, R.id.popup_song_addto_playlist);
        chooser = nextDialog(chooser);
        pick(chooser, 0);
        MaterialDialog naming = nextDialog(chooser);
        naming.getInputEditText().setText("Road");
        naming.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 2 is song id 4. "Road" is created right after Mix, so it gets the next row id, mix +
        // 1.
        assertEquals(Arrays.asList(4L), members(mix + 1));
    }

    private static void pick(MaterialDialog dialog, int item) throws Exception {
        Loopback.await("the items", 5000, () -> dialog.getRecyclerView().getChildCount() > item);
        dialog.getRecyclerView().getChildAt(item).performClick();
    }

    private static MaterialDialog nextDialog(MaterialDialog previous) throws Exception {
        // Passing the dialog already handled makes the wait hold until a different dialog is
        // shown; null accepts the first one.
        Loopback.await("a dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private List<Long> members(long playlist) {
        List<Long> ids = new ArrayList<>();
        // FakeMediaStore maps a members URI to member_songs filtered by this playlist, and the
        // rows come back in play order.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{"audio_id"}, null, null, "play_order");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void fastScrollBubbleShowsTheFirstLetterOrHash() throws Exception {
        openBeta();
        titles(3);
        FastScroller scroller = (FastScroller) ((View) list().getParent()).findViewById(R.id.fastscroller);
        TextView bubble = (TextView) scroller.getChildAt(0);
        // The scroller is given a 30×300 area, so the touch rows below sit near its top and its
        // bottom.
        scroller.layout(0, 0, 30, 300);
        scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        // Near the top the bubble shows the first song's initial, "B" for "Blue".
        assertEquals("B", bubble.getText().toString());
        scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 290, 0));
        // Near the bottom it reaches "9 Lives", and a title starting with a digit shows "#".
        assertEquals("#", bubble.getText().toString());
    }
}
