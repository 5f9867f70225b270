package com.peltemex.musicplayer;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.Renderer;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.utils.MusicplayerUtils.IdType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.jupnp.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standins.AirPlayReceiver;
import standins.ChromecastDevice;
import standins.DlnaRenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CastTest {

    /**
     * The two songs' contents, with different lengths, so a fetch cannot match the wrong song.
     */
    private final byte[][] bytes = {{1, 1, 1}, {2, 2}};
    private AirPlayReceiver airPlay;
    private DlnaRenderer dlna;
    private ChromecastDevice cast;
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        for (int i = 0; i < bytes.length; i++) {
            File song = File.createTempFile("song", ".mp3");
            Files.write(song.toPath(), bytes[i]);
            // The file path goes into _data, which is what FakeMediaStore.openFile reads to serve
            // the song.
            store.addSong(i + 1, "Song " + (i + 1), "Artist", 1, "Album", 1, 2020, song.getAbsolutePath());
        }
        airPlay = new AirPlayReceiver("127.0.0.2", 7000).start();
        dlna = new DlnaRenderer().start("Bedroom TV");
        cast = new ChromecastDevice().start("Kitchen");
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        Loopback.await("the devices", 20000, () -> names().containsAll(Arrays.asList("Bedroom TV", "Kitchen", "Apple TV 127.0.0.2")));
    }

    @After
    public void tearDown() throws Exception {
        // The renderer is cleared before the activity is destroyed and the devices are stopped.
        MusicPlayer.setRenderer(activity, null);
        controller.get().finish();
        controller.pause().stop().destroy();
        airPlay.stop();
        dlna.stop();
        cast.stop();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Renderer renderer : DLNAController.getRenderers()) {
            names.add(renderer.getName());
        }
        return names;
    }

    /** Opens the picker from the cast action and chooses the entry with that title. */
    private List<String> choose(String title) throws Exception {
        // The last dialog is captured first, so the wait below holds until a new picker appears.
        Object before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_cast);
        Loopback.await("the picker", 5000, () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        // Waits until every adapter entry has a view, so all titles can be read.
        Loopback.await("the entries", 5000, () -> list.getChildCount() == list.getAdapter().getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        shadowOf(list).performItemClick(titles.indexOf(title));
        return titles;
    }

    private void assertPlays(String what, Supplier<String> received, int song) throws Exception {
        // The URI must end in "/<id>", so a URI for the other song does not satisfy the wait.
        Loopback.await(what + " playing song " + song, 15000, () -> received.get() != null && received.get().endsWith("/" + song));
        assertArrayEquals(bytes[song - 1], Loopback.fetch(received.get()));
    }

    @Test
    public void eachDevicePlaysTheLocalSongAndThisPhoneTakesItBack() throws Exception {
        List<String> titles = choose("Bedroom TV");
        assertEquals("This phone", titles.get(0));
        assertTrue(titles.containsAll(Arrays.asList("Bedroom TV", "Kitchen", "Apple TV 127.0.0.2")));
        // Both songs are queued, starting at index 0, so song 1 plays first.
        MusicPlayer.playAll(activity, new long[]{1, 2}, 0, -1, IdType.NA, false);
        assertPlays("the DLNA renderer", () -> dlna.uri, 1);

        choose("Kitchen");
        // Switching devices during playback sends the current song, still song 1, to the newly
        // chosen device.
        assertPlays("the Chromecast", () -> cast.contentId, 1);
        choose("Apple TV 127.0.0.2");
        assertPlays("the AirPlay receiver", () -> airPlay.contentLocation, 1);

        choose("This phone");
        // Taking playback back sends the AirPlay receiver a stop, clears the renderer, and keeps
        // the song playing on the phone.
        Loopback.await("the receiver stopped", 5000, () -> airPlay.requests.contains("POST /stop"));
        assertNull(MusicPlayer.getRenderer());
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void theNextQueuedTrackIsSentWhenTheTrackEndsOnTheDevice() throws Exception {
        // A 3-second track on the renderer, so it ends soon and the app must send song 2 to it.
        dlna.durationSeconds = 3;
        choose("Bedroom TV");
        MusicPlayer.playAll(activity, new long[]{1, 2}, 0, -1, IdType.NA, false);
        assertPlays("the DLNA renderer", () -> dlna.uri, 1);
        assertPlays("the DLNA renderer", () -> dlna.uri, 2);
        Loopback.await("playing", 10000, () -> dlna.state == TransportState.PLAYING);
    }
}
