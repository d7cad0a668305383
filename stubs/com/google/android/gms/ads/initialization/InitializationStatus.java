package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads start-up status (ads are not rebuilt here). */
public interface InitializationStatus {}
