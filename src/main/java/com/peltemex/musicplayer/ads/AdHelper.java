/*
 * Keeps one shared ad helper that starts the mobile ads SDK, adds a banner layout into a host
 * screen's container and requests ads for it. initAdView inflates the banner, hides it, requests
 * an ad and attaches a listener that shows the banner only once an ad loads and hides it again on
 * failure. refreshAds and destroyAd act on the banner stored by the last initAdView call and do
 * nothing until one has been stored.
 */
package com.peltemex.musicplayer.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.peltemex.musicplayer.R;

public class AdHelper {
    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static AdHelper adHelper;
    private AdView mAdView;

    public static AdHelper getInstance() {
        if(adHelper == null){
            adHelper = new AdHelper();
        }
        return adHelper;
    }
    public void initAd(Context context) {
        // Reads the ad app identifier from a string resource and passes it, with the context, to
        // the SDK initializer.
        MobileAds.initialize(context, context
                .getResources().getString(R.string.tunecastad));
    }

    public void initAdView(View view) {

        if (view != null) {
            View adBannerView = View.inflate(view.getContext(), R.layout.ad_layout, null);
            RelativeLayout adContainer = view.findViewById(R.id.ad_layout_container);
            adContainer.addView(adBannerView);
            // This lookup finds the banner only because the inflated ad layout was added to the
            // container on the line before.
            mAdView = view.findViewById(R.id.adView);
            // Kept hidden until onAdLoaded makes it visible, so an empty banner slot takes no
            // space.
            mAdView.setVisibility(View.GONE);
            loadAds();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.v("AdRequest", "AdRequest onAdClosed");
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.v("AdRequest", "AdRequest onAdFailedToLoad : " + errorCode);

                    // Hiding it again also lets a later refreshAds call request a new ad.
                    mAdView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.v("AdRequest", "AdRequest onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    Log.v("AdRequest", "AdRequest onAdOpened");
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    Log.v("AdRequest", "AdRequest onAdLoaded");
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }
    }

    public void loadAds() {
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("DA1B17E52C01774BEB4BE4262BBACAD3")
                    .addTestDevice("3B928F3238EC7C60AA372C527F70EA29")
                    .addTestDevice("37122C93435400DDA59933E4CD5F6965")
                    .addTestDevice("A4C8A83E4992809016CD3D9CD84355BD")
                    .addTestDevice("C98201BF098AFD4F69DF9875CDB9C5A5")
                    .build();
            mAdView.loadAd(adRequest);
        }
    }

    public void refreshAds(){
        if(mAdView != null) {
            // Requests again only while the banner is hidden, meaning no ad has loaded yet or the
            // last load failed; a banner already showing is left as it is.
            if(mAdView.getVisibility()!=View.VISIBLE){
                loadAds();
            }
        }
    }

    public void destroyAd() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
}
