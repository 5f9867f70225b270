package com.afollestad.appthemeengine;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the App Theme Engine (the library is not served): applies the named theme's
 * background to a fragment's view.
 */
public class ATE {

    public static void apply(Fragment fragment, String key) {
        if (fragment.getView() != null) {
            fragment.getView().setBackgroundColor(Config.windowBackground(fragment.getContext(), key));
        }
    }
}
