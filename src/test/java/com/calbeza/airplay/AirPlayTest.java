package com.calbeza.airplay;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.Renderer;
import com.calbeza.dlnasdk.playback.PlaybackController;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.AirPlayReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirPlayTest {

    private AirPlayReceiver receiver;
    private AirPlayReceiver second;
    private HttpServer origin;
    private final Map<String, byte[]> files = new HashMap<>();
    private PlaybackController controller;

    @Before
    public void setUp() throws Exception {
        // The receivers are listening before the SDK starts, so they can be found on its first
        // pass.
        receiver = new AirPlayReceiver("127.0.0.2", 7000).start();
        second = new AirPlayReceiver("127.0.0.3", 7000).start();
        origin = Loopback.origin(files);
        Loopback.startSdk();
        // Ids depend only on address and port, so an empty name gives the id the SDK assigns to
        // this receiver.
        String id = new AirPlayDevice("", InetAddress.getByName("127.0.0.2"), 7000).getDeviceId();
        Loopback.await("the receiver's renderer", 10000, () -> renderer(id) != null);
        controller = new PlaybackController(null);
        controller.setRenderer(renderer(id));
    }

    @After
    public void tearDown() throws Exception {
        // Both are static and so outlive a test; resetting them keeps the auth test's password and
        // the connection from reaching later tests.
        AirPlayController.password = null;
        AirPlayClient.closeSocket();
        DLNAController.stop();
        receiver.stop();
        second.stop();
        origin.stop(0);
    }

    private static Renderer renderer(String uuid) {
        return Loopback.renderer(Renderer.RendererType.AIRPLAY, uuid);
    }

    /**
     * Counts every renderer with the uuid, which catches duplicates that the first-match lookup in
     * Loopback.renderer would hide.
     */
    private static long count(String uuid) {
        return DLNAController.getRenderers().stream().filter(r -> uuid.equals(r.uuid)).count();
    }

    @Test
    public void discoveryFindsAnnouncedAndProbedReceiversOnceAndTracksTheirPresence() throws Exception {
        AirPlayReceiver announced = new AirPlayReceiver(Loopback.ADDRESS, 7100).start().announce("Living Room");
        try {
            String announcedId = new AirPlayDevice("", InetAddress.getByName(Loopback.ADDRESS), 7100).getDeviceId();
            String probedId = new AirPlayDevice("", InetAddress.getByName("127.0.0.2"), 7000).getDeviceId();
            // The SDK is restarted with the discovery flag reset, so discovery runs again with the
            // announced receiver present.
            DLNAController.stop();
            AirPlayController.discovered = false;
            Loopback.startSdk();
            Loopback.await("mDNS discovery", 15000, () -> AirPlayController.discovered && renderer(announcedId) != null);
            // Each receiver must be listed exactly once.
            assertEquals(1, count(announcedId));
            assertEquals(1, count(probedId));

            // Both stop answering; each is removed in the same pass of the monitor loop.
            String secondId = new AirPlayDevice("", InetAddress.getByName("127.0.0.3"), 7000).getDeviceId();
            receiver.stop();
            second.stop();
            Loopback.await("removal after failed probes", 25000, () -> renderer(probedId) == null || renderer(secondId) == null);
            // The wait ends when either receiver is gone; after this pause both must be gone.
            Thread.sleep(500);
            assertTrue(renderer(probedId) == null && renderer(secondId) == null);
            second = new AirPlayReceiver("127.0.0.3", 7000).start();
            receiver = new AirPlayReceiver("127.0.0.2", 7000).start();
            // The returning receiver is added again, exactly once, and the announced one is not
            // disturbed.
            Loopback.await("return of the receiver", 10000, () -> renderer(probedId) != null);
            assertEquals(1, count(probedId));
            assertEquals(1, count(announcedId));
        } finally {
            announced.stop();
        }
    }

    @Test
    public void audioPlaysThroughTheMediaServerAndIsControlled() throws Exception {
        files.put("/song.mp3", new byte[]{1, 2, 3});
        MediaItem song = new MediaItem(Loopback.url(origin, "/song.mp3"), "Song", MediaItem.MediaType.AUDIO);
        controller.loadMedia(song);
        // The receiver should be told to play the SDK's media server on port 4242, with the origin
        // URL encoded as the url parameter and the media type added, rather than the origin URL
        // itself.
        String expected = "http://127.0.0.1:4242/proxy?url=" + URLEncoder.encode(Loopback.url(origin, "/song.mp3")) + "&type=AUDIO";
        Loopback.await("/play", 5000, () -> expected.equals(receiver.contentLocation));

        controller.pause();
        Loopback.await("pause", 5000, AirPlayController::isPaused);
        // Pause reaches the receiver as rate 0.
        assertEquals(0.0, receiver.rate, 0);
        // A fresh item with the same URL, as MusicPlayer makes one, resumes.
        controller.loadMedia(new MediaItem(Loopback.url(origin, "/song.mp3"), "Song", MediaItem.MediaType.AUDIO));
        // Checked without waiting: the resume has taken effect by the time loadMedia returns.
        assertFalse(AirPlayController.isPaused());
        assertEquals(1.0, receiver.rate, 0);

        // The receiver closes its idle connection; the next command reconnects.
        receiver.closeConnections();
        controller.seek(90);
        // A seek to 90 seconds is sent as scrub position 90.0.
        Loopback.await("seek", 5000, () -> receiver.requests.contains("POST /scrub?position=90.0"));
        controller.stop();
        Loopback.await("stop", 5000, () -> receiver.requests.contains("POST /stop"));

        // Another receiver chosen as MusicPlayer.setRenderer chooses it gets the requests.
        String secondId = new AirPlayDevice("", InetAddress.getByName("127.0.0.3"), 7000).getDeviceId();
        Loopback.await("the second renderer", 10000, () -> renderer(secondId) != null);
        // The old controller is detached before a new one takes the second renderer.
        controller.setRenderer(null);
        controller = new PlaybackController(null);
        controller.setRenderer(renderer(secondId));
        // The same song gives the same media server URL, which must now reach the second receiver.
        controller.loadMedia(song);
        Loopback.await("/play on the second", 5000, () -> expected.equals(second.contentLocation));
    }

    @Test
    public void statusPollReportsDurationAndPosition() throws Exception {
        files.put("/song.mp3", new byte[]{1});
        // The receiver reports seconds, so 200 must become 200000 ms.
        receiver.durationSeconds = 200;
        controller.loadMedia(new MediaItem(Loopback.url(origin, "/song.mp3"), "Song", MediaItem.MediaType.AUDIO));
        Loopback.await("/play", 5000, () -> receiver.contentLocation != null);
        Loopback.await("the poll", 5000, () -> controller.getDurationMillis() == 200000);
        // The position is only checked against the duration, since it advances while the test
        // runs.
        assertTrue(controller.getPositionMillis() <= 200000);
    }

    @Test
    public void imagesAreUploadedAsPhotos() throws Exception {
        // A 40×30 PNG is written both to a temp file and into the origin's files.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        File local = File.createTempFile("photo", ".png");
        Files.write(local.toPath(), png.toByteArray());
        files.put("/remote.png", png.toByteArray());

        controller.loadMedia(new MediaItem(local.getAbsolutePath(), "Local", MediaItem.MediaType.IMAGE));
        Loopback.await("the local photo", 10000, () -> receiver.photo != null);
        // Both the local file and the PNG fetched from the origin must arrive at the receiver as
        // JPEG.
        assertJpeg(receiver.photo);

        receiver.photo = null;
        controller.loadMedia(new MediaItem(Loopback.url(origin, "/remote.png"), "Remote", MediaItem.MediaType.IMAGE));
        Loopback.await("the remote photo", 10000, () -> receiver.photo != null);
        assertJpeg(receiver.photo);
    }

    private static void assertJpeg(byte[] bytes) {
        // JPEG data begins with the bytes FF D8.
        assertTrue(bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
    }

    @Test
    public void digestAuthAcceptsTheRightPasswordAfterTheChallengeAndRefusesAWrongOne() throws Exception {
        // Both sides share the password, so the first request is challenged and then answered with
        // digest credentials.
        receiver.password = "secret";
        AirPlayController.password = "secret";
        controller.pause();
        // Pause appears in the receiver's log as rate 0.0 only after the authorized request gets
        // through.
        Loopback.await("the authorized pause", 5000, () -> receiver.requests.contains("POST /rate?value=0.0"));

        receiver.requests.clear();
        AirPlayController.password = "wrong";
        controller.seek(10);
        controller.stop();
        // There is no event to wait for, so a fixed second passes. With the wrong password,
        // neither the seek nor the stop may be logged.
        Thread.sleep(1000);
        assertTrue(receiver.requests.isEmpty());
    }
}
