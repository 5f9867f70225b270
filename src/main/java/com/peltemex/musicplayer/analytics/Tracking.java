/*
 * Sends app analytics to two trackers, a FirebaseTracker instance and the static AnalyticsTracker.
 * Each method passes the same category, action and label strings to both. Category and action
 * names come from string resources. Empty input is dropped, and names are turned into space-free
 * camel case with FirebaseTracker.toNoSpaceCamelCase. Exceptions go only to the Firebase crash
 * log.
 */
package com.peltemex.musicplayer.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.peltemex.musicplayer.R;

public class Tracking implements ITracking {

    Resources resources;
    FirebaseTracker firebaseTracker;

    public Tracking(Context context, FirebaseAnalytics mFirebaseAnalytics) {
        resources = context.getResources();
        firebaseTracker = new FirebaseTracker(mFirebaseAnalytics);
    }

    @Override
    public void LogEventTV(String eModelName, String eManufacturer) {

        // Both values are converted before the checks below, which test the raw arguments, so the
        // conversion also runs on empty or null input.
        String modelName = FirebaseTracker.toNoSpaceCamelCase(eModelName);
        String manufacturer = FirebaseTracker.toNoSpaceCamelCase(eManufacturer);

        // Model and manufacturer are reported separately, so an empty model does not stop the
        // manufacturer event, and the reverse holds too.
        if (!TextUtils.isEmpty(eModelName)) {
            firebaseTracker.sendCustomEvent(resources.getString(R.string.tv_model),
                    resources.getString(R.string.analytics_cast_connected), modelName);
            AnalyticsTracker.sendEvent(resources.getString(R.string.tv_model),
                    resources.getString(R.string.analytics_cast_connected), modelName);
        }
        if (!TextUtils.isEmpty(eManufacturer)) {
            firebaseTracker.sendCustomEvent(resources.getString(R.string.tv_manufacturer),
                    resources.getString(R.string.analytics_cast_connected), manufacturer);

            AnalyticsTracker.sendEvent(resources.getString(R.string.tv_manufacturer),
                    resources.getString(R.string.analytics_cast_connected), manufacturer);
        }
    }

    @Override
    public void LogEventPlaback(String eTitle, String eAction) {

        // Only the action is normalized. The title is sent unchanged as the label, and the check
        // below tests the converted action.
        eAction = FirebaseTracker.toNoSpaceCamelCase(eAction);

        if (TextUtils.isEmpty(eTitle) || TextUtils.isEmpty(eAction))
            return;

        firebaseTracker.sendCustomEvent(resources.getString(R.string.playback), eAction, eTitle);

        AnalyticsTracker.sendEvent(resources.getString(R.string.playback), eAction, eTitle);

    }

    @Override
    public void LogEventScreen(String eScreenName) {

        if (TextUtils.isEmpty(eScreenName))
            return;

        // Here the emptiness check comes first, so only a non-empty name is converted.
        eScreenName = FirebaseTracker.toNoSpaceCamelCase(eScreenName);

        firebaseTracker.sendScreenView(eScreenName);

        AnalyticsTracker.sendScreenView(eScreenName);

    }

    @Override
    public void LogEventClick(String eEventName) {

        if (TextUtils.isEmpty(eEventName))
            return;

        eEventName = FirebaseTracker.toNoSpaceCamelCase(eEventName);

        // The normalized name becomes the event category, the click string is the action, and no
        // label is sent.
        firebaseTracker.sendCustomEvent(eEventName, resources.getString(R.string.event_click));

        AnalyticsTracker.sendEvent(eEventName, resources.getString(R.string.event_click));
    }

    @Override
    public void LogEventSelection(String eEventName) {

        if (TextUtils.isEmpty(eEventName))
            return;

        eEventName = FirebaseTracker.toNoSpaceCamelCase(eEventName);

        // Same shape as a click, with the selection string as the action.
        firebaseTracker.sendCustomEvent(eEventName, resources.getString(R.string.event_selection));

        AnalyticsTracker.sendEvent(eEventName, resources.getString(R.string.event_selection));
    }

    @Override
    public void LogEventError(String eMessage) {

        if (TextUtils.isEmpty(eMessage))
            return;

        eMessage = FirebaseTracker.toNoSpaceCamelCase(eMessage);

        // The normalized message itself becomes the event name, with the error string as the
        // action.
        firebaseTracker.sendCustomEvent(eMessage, resources.getString(R.string.event_error));

        AnalyticsTracker.sendEvent(eMessage, resources.getString(R.string.event_error));

    }

    @Override
    public void LogException(String exception) {

        if (TextUtils.isEmpty(exception))
            return;

        // The text goes only to the crash log, unchanged, and is not sent as an analytics event.
        FirebaseCrash.log(exception);

    }

}
