package com.spotify.sdk.android.authentication;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import standins.SpotifyAccounts;

/**
 * Stand-in for Spotify's sign-in (a sign-in service, not rebuilt): a "Sign in to Spotify" button;
 * signing in completes with a redirect URI that carries an access token the stand-in accounts
 * service issued. Completing closes the fragment (pops the back stack).
 */
public class LoginFragment extends Fragment {

    public static final String REDIRECT_URI = "musicplayer://spotify-callback";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button signIn = new Button(getActivity());
        signIn.setText("Sign in to Spotify");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComplete(Uri.parse(REDIRECT_URI + "#access_token=" + SpotifyAccounts.issueToken()
                        + "&token_type=Bearer&expires_in=3600"));
            }
        });
        return signIn;
    }

    public void sendComplete(Uri uri) {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
