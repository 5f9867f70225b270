/*
 * Wraps one Google Analytics tracker in static methods. init creates it from the tracking id
 * resource, and until then every send method finds it null and drops the hit without error.
 */
package com.peltemex.musicplayer.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltemex.musicplayer.R;

/**
 * Sends the app's events to Google Analytics once init has run.
 */
public class AnalyticsTracker {

    private static Tracker tracker;

    public static void init(Context context) {
        // Calling init again replaces the tracker with a new one.
        tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_tracking_id));
    }

    public static void sendEvent(String category, String action, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
        }
    }

    public static void sendEvent(String category, String action) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, action).build());
        }
    }

    public static void sendScreenView(String screenName) {
        if (tracker != null) {
            // The tracker keeps this screen name, so hits sent after it are tagged with it too.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
