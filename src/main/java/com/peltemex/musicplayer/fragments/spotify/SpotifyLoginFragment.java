/*
 * Extends the Spotify SDK login fragment so the redirect URI is turned into an
 * AuthenticationResponse and passed to SpotifyHelper before the SDK's own completion handling
 * runs.
 */
package com.peltemex.musicplayer.fragments.spotify;

import android.net.Uri;

import com.peltemex.musicplayer.helpers.SpotifyHelper;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.authentication.LoginFragment;

public class SpotifyLoginFragment extends LoginFragment{
    @Override
    public void sendComplete(Uri uri) {
        AuthenticationResponse response = AuthenticationResponse.fromUri(uri);
        SpotifyHelper.getInstance().initSpotifyConfig(getActivity(), response);
        super.sendComplete(uri);
    }
}
