package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads banner (ads are not rebuilt here): a view that the layout can hold;
 * loadAd makes no request and only labels the banner's place.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // The real AdView requests an ad; this stub only sets text.
        setText("Ad");
    }

    public void setAdListener(AdListener adListener) {
        // The stand-in loads no ad, so it has no event to tell the listener of.
    }
}
