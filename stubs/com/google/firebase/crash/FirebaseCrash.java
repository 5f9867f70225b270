package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (an online service, not rebuilt): messages are written to
 * the log under the tag "FirebaseCrash" and sent nowhere.
 */
public class FirebaseCrash {

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
