// Stand-in for the Facebook Audience Network class NativeAdView: render() returns an empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView {
    private NativeAdView() {
    }

    public enum Type {
        HEIGHT_300
    }

    /** Returns an empty view; the stand-in has no ad content to draw. */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        return new FrameLayout(context);
    }
}
