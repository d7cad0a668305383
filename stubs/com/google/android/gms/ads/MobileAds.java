package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the Mobile Ads entry point (ads are not rebuilt here): no network. */
public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls the listener at once, while the real MobileAds does so after SDK setup.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
