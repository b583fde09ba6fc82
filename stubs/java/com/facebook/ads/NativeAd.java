// Stand-in for the Facebook Audience Network class NativeAd: loadAd() does nothing and the listener is never called.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Does nothing: no ad is requested and the listener is not called. */
    public void loadAd() {
    }
}
