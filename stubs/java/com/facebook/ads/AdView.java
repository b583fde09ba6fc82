// Stand-in for the Facebook Audience Network class AdView: an empty view; no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    /** Does nothing: no ad is requested. */
    public void loadAd() {
    }

    public void destroy() {
    }
}
