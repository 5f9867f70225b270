package com.spotify.sdk.android.authentication;

import android.net.Uri;

/**
 * Stand-in for Spotify's sign-in response (a sign-in service, not rebuilt): parses the redirect
 * URI, a token in its fragment or an error in its query.
 */
public class AuthenticationResponse {

    public enum Type {
        TOKEN, ERROR, EMPTY
    }

    private final Type type;
    private final String accessToken;

    private AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    public static AuthenticationResponse fromUri(Uri uri) {
        if (uri == null) {
            return new AuthenticationResponse(Type.EMPTY, null);
        }
        if (uri.getQueryParameter("error") != null) {
            return new AuthenticationResponse(Type.ERROR, null);
        }
        String token = uri.getFragment() != null ? Uri.parse("?" + uri.getFragment()).getQueryParameter("access_token") : null;
        return new AuthenticationResponse(token != null ? Type.TOKEN : Type.EMPTY, token);
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
