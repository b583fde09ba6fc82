// Stand-in for the StartApp SDK class StartAppAd: every call does nothing; no ad is ever shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    private StartAppAd() {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public static void showAd(Context context) {
    }
}
