/*
 * Base for fragments: on attach it creates the Firebase analytics instance and its Tracking
 * wrapper and caches the dark-theme preference, which subclasses reach through track() and
 * isDarkTheme(). setUpToolBar and setUpTheme configure the host activity's toolbar and theme.
 */
package com.peltemex.musicplayer.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.appthemeengine.ATE;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.analytics.Tracking;
import com.peltemex.musicplayer.utils.PreferencesUtility;

public class BaseFragment extends Fragment {


    private Tracking tracking;
    private boolean isDarkTheme = false;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onAttach(Context context) {
         // Set before super.onAttach, so track() returns null until the fragment is attached.
         mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        tracking = new Tracking(context, mFirebaseAnalytics);

        isDarkTheme = PreferencesUtility.getInstance(context).getDarkThemeMode();
        super.onAttach(context);
    }

    public boolean isDarkTheme(){
        return isDarkTheme;
    }

    public Tracking track(){
        return tracking;
    }

    /**
     * The host must be an AppCompatActivity and the view must contain R.id.toolbar; the up button
     * shows a menu icon.
     */
    public void setUpToolBar(View view){

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        ab.setDisplayHomeAsUpEnabled(true);
    }


    public void setUpTheme(){

        // Reads the preference again instead of the cached flag, so a change made after attach
        // still applies.
        if(PreferencesUtility.getInstance(getActivity()).getDarkThemeMode()){
            ATE.apply(this, "dark_theme");
        }else{
            ATE.apply(this, "light_theme");
        }
    }

}
