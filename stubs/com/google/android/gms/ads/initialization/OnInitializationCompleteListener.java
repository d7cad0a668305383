package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads start-up callback (ads are not rebuilt here). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
