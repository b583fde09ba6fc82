// Stand-in for the Google Mobile Ads SDK class NativeExpressAdView: an empty view; no ad ever loads and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private VideoOptions videoOptions;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Does nothing: no ad is requested and the listener is not called. */
    public void loadAd(AdRequest request) {
    }
}
