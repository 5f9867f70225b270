/*
 * Holds the single Application object in a static field, starts analytics and ads once per
 * process, and tracks which activity is resumed. The lifecycle callbacks registered in onCreate
 * point currentActivity at each resumed activity. They clear it when that same activity pauses, so
 * getCurrentActivity returns null between screens and while the app is in the background.
 */
package com.peltemex.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.peltemex.musicplayer.ads.AdHelper;
import com.peltemex.musicplayer.analytics.AnalyticsTracker;

/**
 * The application: it knows which of its activities is in front.
 */
public class MusicplayerApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the application has been created.
     */
    private static MusicplayerApp instance;
    private Activity currentActivity;

    public static MusicplayerApp getInstance() {
        return instance;
    }

    /** The activity in front, or null while none is resumed. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before analytics and ads start, so code they run can already reach getInstance.
        instance = this;
        AnalyticsTracker.init(this);
        AdHelper.getInstance().initAd(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the activity that is current is cleared, so a late pause of another
                // activity cannot erase the one now in front.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
