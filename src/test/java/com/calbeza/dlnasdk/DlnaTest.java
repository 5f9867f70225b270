package com.calbeza.dlnasdk;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.playback.PlaybackController;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.jupnp.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.DlnaRenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaTest {

    /**
     * Replaced in rendererComesAndGoes, so tearDown always stops the renderer that is currently
     * running.
     */
    private DlnaRenderer renderer;
    private HttpServer origin;
    /**
     * Read by the origin server on each request, so a test can add a path after setUp and before
     * it plays that path.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private PlaybackController controller;

    @Before
    public void setUp() throws Exception {
        // The SDK is started before the renderer, so the SDK is already running when the renderer
        // appears.
        Loopback.startSdk();
        renderer = new DlnaRenderer().start("Stand-in TV");
        origin = Loopback.origin(files);
        // Discovery is asynchronous; without this wait, find would return null and setRenderer
        // below would get no renderer.
        Loopback.await("the renderer", 15000, () -> find(renderer.udn) != null);
        controller = new PlaybackController(DLNAController.getUpnpService());
        controller.setRenderer(find(renderer.udn));
    }

    @After
    public void tearDown() throws Exception {
        renderer.stop();
        DLNAController.stop();
        origin.stop(0);
    }

    private static Renderer find(String udn) {
        return Loopback.renderer(Renderer.RendererType.DLNA, udn);
    }

    private void play(MediaItem item) throws Exception {
        // The URI is captured first, so the wait below passes only once the renderer has been sent
        // a different URI than the one it already had.
        String before = renderer.uri;
        controller.loadMedia(item);
        Loopback.await("a new URI", 10000, () -> renderer.uri != null && !renderer.uri.equals(before));
        Loopback.await("playing", 10000, () -> renderer.state == TransportState.PLAYING);
    }

    @Test
    public void rendererComesAndGoes() throws Exception {
        assertTrue(find(renderer.udn).getAvTransportService() != null);
        renderer.stop();
        // Removal is also seen only through discovery, so the test polls for up to 15 seconds
        // until find returns null.
        Loopback.await("removal", 15000, () -> find(renderer.udn) == null);
        // A fresh renderer is started because tearDown calls stop on the field.
        renderer = new DlnaRenderer().start("Another");
    }

    /** A HEAD, whose connection the next fetch reuses. */
    private static long head(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("HEAD");
        // Returns -1 when the response has no usable Content-Length header.
        return connection.getContentLengthLong();
    }

    @Test
    public void localRemoteAndImageMediaAreServedToTheRenderer() throws Exception {
        File song = new File(Files.createTempDirectory("music").toFile(), "my song.mp3");
        byte[] bytes = new byte[100000];
        // One nonzero byte, so the byte-for-byte comparison below cannot pass on a body of 100000
        // zeros.
        bytes[0] = 7;
        Files.write(song.toPath(), bytes);
        play(new MediaItem(song.getAbsolutePath(), "Local", MediaItem.MediaType.AUDIO));
        assertEquals(bytes.length, head(renderer.uri));
        assertArrayEquals(bytes, Loopback.fetch(renderer.uri));
        assertTrue(renderer.metadata.contains("DIDL-Lite"));

        files.put("/remote.mp3", new byte[]{4, 5});
        play(new MediaItem(Loopback.url(origin, "/remote.mp3"), "Remote", MediaItem.MediaType.AUDIO));
        // Only the requests made after this line are compared, so the single entry must come from
        // the HEAD to the served URI, forwarded to the origin as a HEAD.
        Loopback.requests.clear();
        head(renderer.uri);
        assertEquals(Arrays.asList("HEAD /remote.mp3"), Loopback.requests);
        assertArrayEquals(new byte[]{4, 5}, Loopback.fetch(renderer.uri));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        files.put("/photo.png", png.toByteArray());
        play(new MediaItem(Loopback.url(origin, "/photo.png"), "Photo", MediaItem.MediaType.IMAGE));
        byte[] jpeg = Loopback.fetch(renderer.uri);
        // The origin holds a PNG, but a JPEG stream begins with the bytes FF D8, so byte 1 being
        // 0xd8 shows the image was converted before serving.
        assertEquals(0xd8, jpeg[1] & 0xff);
    }

    @Test
    public void pauseResumeSeekAndStop() throws Exception {
        files.put("/a.mp3", new byte[]{1});
        MediaItem item = new MediaItem(Loopback.url(origin, "/a.mp3"), "A", MediaItem.MediaType.AUDIO);
        play(item);
        controller.pause();
        Loopback.await("paused", 5000, () -> renderer.state == TransportState.PAUSED_PLAYBACK);
        controller.seek(125);
        // The renderer reports the position the seek set, so the test checks for exactly 125.
        Loopback.await("seek", 5000, () -> renderer.position() == 125);
        // Loading the same item again after a pause is expected to resume it, which the test
        // checks through the renderer's PLAYING state.
        controller.loadMedia(item);
        Loopback.await("resumed", 5000, () -> renderer.state == TransportState.PLAYING);
        controller.stop();
        Loopback.await("stopped", 5000, () -> renderer.state == TransportState.STOPPED);
    }

    @Test
    public void volumeStepsStartFromTheRenderersVolume() throws Exception {
        renderer.volume = 30;
        controller.increaseVolume();
        // The step starts from the renderer's volume: 30 goes to 32, so the controller uses the
        // renderer's value, not a value it kept itself.
        Loopback.await("volume up", 5000, () -> renderer.volume == 32);
        Thread.sleep(1100);
        controller.decreaseVolume();
        // Only a drop below the starting 30 is checked, not an exact step size.
        Loopback.await("volume down", 5000, () -> renderer.volume < 30);
    }

    @Test
    public void pollReportsPositionAndTheEndOfTheTrack() throws Exception {
        AtomicBoolean completed = new AtomicBoolean();
        controller.setCallback(uri -> completed.set(true));
        // With a 4-second track, the poll should report 4000 ms as the duration, and the track
        // should end within the 10-second wait below.
        renderer.durationSeconds = 4;
        files.put("/short.mp3", new byte[]{1});
        play(new MediaItem(Loopback.url(origin, "/short.mp3"), "Short", MediaItem.MediaType.AUDIO));
        Loopback.await("the poll", 5000, () -> controller.getDurationMillis() == 4000);
        assertTrue(controller.getPositionMillis() <= 4000);
        Loopback.await("completion", 10000, completed::get);
    }
}
