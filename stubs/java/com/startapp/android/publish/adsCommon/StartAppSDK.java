// Stand-in for the StartApp SDK class StartAppSDK: init() does nothing.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean enableReturnAds) {
    }
}
