package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads listener (ads are not rebuilt here): the stand-in never calls it. */
public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLeftApplication() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
