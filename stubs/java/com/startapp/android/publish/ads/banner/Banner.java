// Stand-in for the StartApp SDK class Banner: an empty view; nothing loads and the listener is never called.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    private BannerListener bannerListener;

    public Banner(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }
}
