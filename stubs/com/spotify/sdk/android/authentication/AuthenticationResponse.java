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
    private final String error;

    private AuthenticationResponse(Type type, String accessToken, String error) {
        this.type = type;
        this.accessToken = accessToken;
        this.error = error;
    }

    public static AuthenticationResponse fromUri(Uri uri) {
        if (uri == null) {
            return new AuthenticationResponse(Type.EMPTY, null, null);
        }
        if (uri.getQueryParameter("error") != null) {
            return new AuthenticationResponse(Type.ERROR, null, uri.getQueryParameter("error"));
        }
        String token = uri.getFragment() != null ? Uri.parse("?" + uri.getFragment()).getQueryParameter("access_token") : null;
        return new AuthenticationResponse(token != null ? Type.TOKEN : Type.EMPTY, token, null);
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }
}
