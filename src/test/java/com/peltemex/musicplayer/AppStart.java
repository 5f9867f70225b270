package com.peltemex.musicplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbeza.Loopback;
import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.Renderer;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.utils.PreferencesUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.AirPlayReceiver;
import standins.DlnaRenderer;
import standins.SoundCloudApi;

/**
 * The app's start on the host: the stand-ins come up on loopback, BaseActivity starts as the
 * launcher would start it, and what the screen shows is printed. Run it with the README's start
 * command; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        store.addSong(1, "Morning", "The Larks", 1, "First Light", 1, 2019);
        store.addSong(2, "Noon", "The Larks", 1, "First Light", 1, 2019);
        store.addSong(3, "Night Drive", "Neon", 2, "City", 2, 2021);
        SoundCloudApi soundCloud = new SoundCloudApi("start-token", "YOUR_CLIENT_ID");
        System.setProperty("soundcloud.baseUrl", soundCloud.start());
        PreferencesUtility.getInstance(RuntimeEnvironment.getApplication()).setSoundCloudToken("start-token");
        AirPlayReceiver airPlay = new AirPlayReceiver(Loopback.ADDRESS, 7000).start().announce("Living Room");
        DlnaRenderer dlna = new DlnaRenderer().start("Bedroom TV");
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        Loopback.await("the cast devices", 20000, () -> DLNAController.getRenderers().size() >= 2);
        System.out.println("=== " + controller.get().getTitle());
        print(controller.get().getWindow().getDecorView(), "");
        for (Renderer renderer : DLNAController.getRenderers()) {
            System.out.println("cast device: " + renderer.getName() + " (" + renderer.getType() + ")");
        }
        controller.pause().stop().destroy();
        dlna.stop();
        airPlay.stop();
        soundCloud.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
