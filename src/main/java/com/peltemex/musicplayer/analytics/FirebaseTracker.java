/*
 * Reports events and screen views to Firebase Analytics through the instance given to the
 * constructor. A custom event is named after its category, turned into camel case without spaces.
 * It carries the action and the label as string parameters.
 */
package com.peltemex.musicplayer.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events to Firebase Analytics.
 */
public class FirebaseTracker {

    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseTracker(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * "now playing song" gives "NowPlayingSong"; null gives "". Firebase names take no spaces.
     */
    public static String toNoSpaceCamelCase(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Splitting the trimmed text on whitespace runs turns "  now  playing " into ["now",
        // "playing"]. Only first letters are raised, so "gPS fix" gives "GPSFix".
        for (String word : text.trim().split("\\s+")) {
            // Blank input trims to "", which splits into a single empty word that is skipped here,
            // giving "".
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }

    public void sendCustomEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent(toNoSpaceCamelCase(category), params);
    }

    public void sendCustomEvent(String category, String action) {
        // The label is then stored as null in the bundle.
        sendCustomEvent(category, action, null);
    }

    public void sendScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        firebaseAnalytics.logEvent("screen_view", params);
    }
}
