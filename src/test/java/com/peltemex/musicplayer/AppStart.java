package com.peltemex.musicplayer;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.Renderer;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import standins.AirPlayReceiver;
import standins.ChromecastDevice;
import standins.DlnaRenderer;
import standins.SoundCloudApi;
import standins.SpotifyWebApi;

/**
 * The app's start on the host: the stand-ins come up on loopback, BaseActivity starts as the
 * launcher would start it, and what the screen shows is printed. Run it with the README's start
 * command; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The three songs make two albums: First Light with two tracks and City with one.
        FakeMediaStore store = FakeMediaStore.install();
        store.addSong(1, "Morning", "The Larks", 1, "First Light", 1, 2019);
        store.addSong(2, "Noon", "The Larks", 1, "First Light", 1, 2019);
        store.addSong(3, "Night Drive", "Neon", 2, "City", 2, 2021);
        SoundCloudApi soundCloud = new SoundCloudApi("start-token", "YOUR_CLIENT_ID");
        System.setProperty("soundcloud.baseUrl", soundCloud.start());
        PreferencesUtility.getInstance(RuntimeEnvironment.getApplication()).setSoundCloudToken("start-token");
        SpotifyWebApi spotify = new SpotifyWebApi(20);
        System.setProperty("spotify.apiUrl", spotify.start());
        AirPlayReceiver airPlay = new AirPlayReceiver(Loopback.ADDRESS, 7000).start().announce("Living Room");
        DlnaRenderer dlna = new DlnaRenderer().start("Bedroom TV");
        ChromecastDevice cast = new ChromecastDevice().start("Kitchen");
        // setup() takes the activity through create, start and resume, as a launch would.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        Loopback.await("the cast devices", 20000, () -> DLNAController.getRenderers().size() >= 3);
        BaseActivity activity = controller.get();
        show(activity, "Albums");
        for (int item : new int[]{R.id.nav_playlists, R.id.nav_spotify}) {
            shadowOf(activity).clickMenuItem(item);
            // Each menu item's screen is labelled with the string resource for its title.
            show(activity, activity.getString(item == R.id.nav_spotify ? R.string.spotify : R.string.playlists));
        }
        // The Spotify screen's root view is checked because, when it is a Button, it is taken to
        // be the sign-in control; otherwise the sign-in steps are skipped.
        View signIn = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        if (signIn instanceof Button) {
            signIn.performClick();
            Loopback.await("the sign-in", 5000, () -> SpotifyHelper.getInstance().isSignedIn());
            // The Spotify item is opened again so the screen shows its signed-in contents.
            shadowOf(activity).clickMenuItem(R.id.nav_spotify);
            show(activity, "Spotify, signed in");
        }
        for (Renderer renderer : DLNAController.getRenderers()) {
            System.out.println("cast device: " + renderer.getName() + " (" + renderer.getType() + ")");
        }
        controller.get().finish();
        controller.pause().stop().destroy();
        dlna.stop();
        cast.stop();
        airPlay.stop();
        soundCloud.stop();
        spotify.stop();
    }

    /** Lets the screen load for two seconds, then prints what it shows. */
    private static void show(BaseActivity activity, String screen) throws Exception {
        // 100 rounds of 20 ms make two seconds; idling the main looper runs the posted UI work,
        // while the real sleep lets background threads move on.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("=== " + screen);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children, so only what is on screen gets
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each level of nesting adds two spaces, so the output shows the layout's depth.
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
