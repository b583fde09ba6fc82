// Stand-in for the Facebook Audience Network class InterstitialAd: never loads, so isAdLoaded() is always false and show() does nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd() {
    }

    public boolean show() {
        return false;
    }
}
