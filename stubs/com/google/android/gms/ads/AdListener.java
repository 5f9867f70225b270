package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad events (an ad service, not rebuilt).
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
