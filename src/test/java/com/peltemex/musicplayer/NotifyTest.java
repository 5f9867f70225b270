/*
 * Robolectric tests of how incoming push messages are shown and of the ad banner's retry rule.
 * deliver runs the messaging service with a start-command intent whose extras are built from
 * name/value pairs, and posted reads back every notification the shadow notification manager
 * holds. A test then checks either the dialog shown in the open app or the notifications posted
 * while no activity exists. Tests that build BaseActivity finish and destroy it at the end.
 */
package com.peltemex.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbeza.Loopback;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.ads.AdHelper;
import com.peltemex.musicplayer.pushnotification.MyFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    /** Delivers a message the way the messaging service gets one: fields as extras of a start command. */
    private static void deliver(String... fields) {
        Bundle extras = new Bundle();
        // Arguments come as name/value pairs, so i steps by 2; an odd count makes fields[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            extras.putString(fields[i], fields[i + 1]);
        }
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras);
        // Each call builds and creates a fresh service instance, then sends one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> posted() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n, String extra) {
        // String.valueOf turns a missing extra into the text "null" rather than null, so a failed
        // lookup still compares as a string.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    @Test
    public void aMessageWhileTheAppIsOpenIsShownInIt() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        deliver("firebasemessage", "New mix is out", "title", "Hello");
        // The dialog may appear after the service returns, so this polls for up to 5000 ms instead
        // of asserting at once.
        Loopback.await("the dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("New mix is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the activity is open, the message appears only in the dialog and no notification
        // is posted.
        assertTrue(posted().isEmpty());
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    @Test
    public void withTheAppClosedEachTypePostsANotificationWithItsTapTarget() {
        // Both a data "title" and a payload title are sent; the assertions below expect the data
        // title to win, and the tap target to be a market URI built from packageName.
        deliver("firebasemessage", "Try it", "title", "Data title", "type", "googleplay", "packageName", "com.example.app",
                "gcm.notification.title", "Payload title");
        // With an empty firebasemessage, title and text are expected to come from the
        // gcm.notification fields, and a tap opens BaseActivity.
        deliver("type", "rateapp", "firebasemessage", "", "gcm.notification.title", "Rate us", "gcm.notification.body", "Five stars?");
        // Type "news" is expected to post a notification with no content intent.
        deliver("type", "news", "firebasemessage", "Tour dates", "title", "News");
        List<Notification> posted = posted();
        assertEquals(3, posted.size());
        assertEquals("Data title", text(posted.get(0), Notification.EXTRA_TITLE));
        assertEquals("Try it", text(posted.get(0), Notification.EXTRA_TEXT));
        Intent store = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.example.app", store.getDataString());
        assertEquals("Rate us", text(posted.get(1), Notification.EXTRA_TITLE));
        assertEquals("Five stars?", text(posted.get(1), Notification.EXTRA_TEXT));
        assertEquals(BaseActivity.class.getName(), shadowOf(posted.get(1).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("News", text(posted.get(2), Notification.EXTRA_TITLE));
        assertNull(posted.get(2).contentIntent);
        int sticky = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_INSISTENT;
        // Masking with the sticky flags plus FLAG_AUTO_CANCEL and expecting exactly
        // FLAG_AUTO_CANCEL checks both at once: the notification clears on tap, and had
        // FLAG_NO_CLEAR also been set the masked value would differ.
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.get(2).flags & (sticky | Notification.FLAG_AUTO_CANCEL));
    }

    @Test
    public void messagesWithoutTheTextOrWithoutATypePostNothing() {
        // No firebasemessage key at all, although a body is present.
        deliver("type", "news", "title", "No text", "gcm.notification.body", "Body");
        deliver("firebasemessage", "No type", "title", "Hi");
        // An empty firebasemessage with no body: unlike the "rateapp" case above, nothing fills
        // the text, so nothing is posted.
        deliver("type", "news", "firebasemessage", "", "gcm.notification.title", "No body");
        assertTrue(posted().isEmpty());
    }

    private static int adRequests() {
        // The AdView class logs "loadAd" under tag "AdView" once per request, so counting those
        // entries counts requests.
        return (int) ShadowLog.getLogsForTag("AdView").stream().filter(l -> l.msg.equals("loadAd")).count();
    }

    @Test
    public void theBannerStaysHiddenWhenNoAdLoadsAndIsAskedForAgainOnlyWhileHidden() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        View banner = controller.get().findViewById(R.id.adView);
        assertTrue(banner.getParent() != null && controller.get().findViewById(R.id.ad_layout_container) != null);
        int requests = adRequests();
        assertTrue(requests > 0);
        // The failed load is answered later on the main looper, so this waits for the "AdRequest"
        // log entry carrying no-fill code 3 before checking the banner.
        Loopback.await("the failed load", 5000, () -> ShadowLog.getLogsForTag("AdRequest").stream()
                .anyMatch(l -> l.msg.equals("AdRequest onAdFailedToLoad : 3")));
        assertEquals(View.GONE, banner.getVisibility());
        // A refresh while the banner is GONE issues exactly one new request.
        AdHelper.getInstance().refreshAds();
        assertEquals(requests + 1, adRequests());
        banner.setVisibility(View.VISIBLE);
        // Once the banner is visible, the same refresh issues no request, so the count stays at
        // requests + 1.
        AdHelper.getInstance().refreshAds();
        assertEquals(requests + 1, adRequests());
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
