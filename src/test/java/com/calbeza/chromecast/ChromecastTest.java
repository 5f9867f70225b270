/*
 * Runs the SDK under Robolectric against a ChromecastDevice server named "Living Room" and a
 * Loopback origin. setUp starts the SDK before the device, waits for the device to show up as a
 * CHROMECAST renderer whose uuid is the device name, and hands that renderer to a
 * PlaybackController built with the SDK's UPnP service. The tests drive the controller and then
 * watch the device's contentId, playerState, position and volume. tearDown stops the device, the
 * SDK and the origin.
 */
package com.calbeza.chromecast;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.Renderer;
import com.calbeza.dlnasdk.playback.PlaybackController;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ChromecastDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

    private ChromecastDevice cast;
    private HttpServer origin;
    private final Map<String, byte[]> files = new HashMap<>();
    private PlaybackController controller;

    @Before
    public void setUp() throws Exception {
        // Unlike the AirPlay tests, the SDK is already running when the device starts, so the
        // device is found after startup.
        Loopback.startSdk();
        cast = new ChromecastDevice().start("Living Room");
        origin = Loopback.origin(files);
        files.put("/a.mp3", new byte[]{1, 2});
        Loopback.await("the Chromecast", 15000, () -> find() != null);
        controller = new PlaybackController(DLNAController.getUpnpService());
        controller.setRenderer(find());
    }

    @After
    public void tearDown() throws Exception {
        cast.stop();
        DLNAController.stop();
        origin.stop(0);
    }

    private Renderer find() {
        return Loopback.renderer(Renderer.RendererType.CHROMECAST, cast.name);
    }

    /**
     * Loads the origin URL and waits until the device holds content and reports PLAYING. The item
     * is returned so a test can load it again to resume.
     */
    private MediaItem play(String path) throws Exception {
        MediaItem item = new MediaItem(Loopback.url(origin, path), "A", MediaItem.MediaType.AUDIO);
        controller.loadMedia(item);
        Loopback.await("playing", 10000, () -> cast.contentId != null && "PLAYING".equals(cast.playerState));
        return item;
    }

    @Test
    public void deviceIsDiscoveredOnce() throws Exception {
        assertEquals(1, DLNAController.getRenderers().stream().filter(r -> cast.name.equals(r.uuid)).count());
        assertEquals("Living Room", find().getName());
    }

    @Test
    public void loadPlaysTheMediaServersUrlAndStartsThePoll() throws Exception {
        play("/a.mp3");
        // The device gets the media server URL rather than the origin's.
        assertTrue(cast.contentId, cast.contentId.startsWith("http://127.0.0.1:4242/proxy?url="));
        // Fetching that URL returns the origin's two bytes, so the media server passes the file
        // through.
        assertArrayEquals(new byte[]{1, 2}, Loopback.fetch(cast.contentId));
        // 240000 ms is the 240 seconds the device reports when a test sets no duration.
        Loopback.await("the poll", 10000, () -> controller.getDurationMillis() == 240000);
    }

    @Test
    public void pauseResumeSeekAndStop() throws Exception {
        MediaItem item = play("/a.mp3");
        controller.pause();
        Loopback.await("paused", 5000, () -> "PAUSED".equals(cast.playerState));
        controller.seek(90);
        Loopback.await("seek", 5000, () -> cast.position() == 90);
        // Loading the same item again resumes playback rather than restarting it.
        controller.loadMedia(item);
        Loopback.await("resumed", 5000, () -> "PLAYING".equals(cast.playerState));
        controller.stop();
        Loopback.await("stopped", 5000, () -> "IDLE".equals(cast.playerState));
    }

    @Test
    public void volumeStepsStartFromTheDevicesVolume() throws Exception {
        cast.volume = 0.3;
        controller.setRenderer(find()); // reads the device's volume again
        // The SDK keeps the volume as a 0..1 float.
        Loopback.await("the device's volume", 5000, () -> ChromecastController.getVolume() == 0.3f);
        controller.increaseVolume();
        Loopback.await("volume up", 5000, () -> Math.abs(cast.volume - 0.32) < 1e-6);
        Thread.sleep(1100);
        // the first step read 30 and sent 32 but kept 30 as the level, so the next step gives 28
        controller.decreaseVolume();
        Loopback.await("volume down", 5000, () -> Math.abs(cast.volume - 0.28) < 1e-6);
    }

    @Test
    public void pollReportsPositionAndTheEndOfTheTrack() throws Exception {
        AtomicBoolean completed = new AtomicBoolean();
        // The callback signals that the track has ended.
        controller.setCallback(uri -> completed.set(true));
        // Four seconds lets the track end well within the 15-second wait for completion.
        cast.durationSeconds = 4;
        play("/a.mp3");
        Loopback.await("the poll", 5000, () -> controller.getDurationMillis() == 4000);
        assertTrue(controller.getPositionMillis() <= 4000);
        Loopback.await("completion", 15000, completed::get);
    }
}
