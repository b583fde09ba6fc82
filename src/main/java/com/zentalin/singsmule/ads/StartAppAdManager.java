/*
 * Sets up the StartApp SDK when a StartApp id is configured, and offers banners and a random
 * interstitial show. The constructor passes the id through Densus88AntiTeror.fetchSmartAd and
 * initializes the SDK on the context cast to an Activity. It then applies the splash and
 * auto-interstitial switches. Interstitials use the same random-draw settings as the other
 * managers. Each public method does nothing when the id was missing.
 */
package com.zentalin.singsmule.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.zvrag0iegluzq.Densus88AntiTeror;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppAdManager {
    private Context context;
    private Activity activity;
    private View bannerView;

    private DeviceHelper helper;

    private boolean initialized = false;

    private int minRandom;
    private int maxRandom;
    private int targetValue;

    public StartAppAdManager(Context context) {
        this.context = context;
        // The cast throws ClassCastException when the context is not an Activity, even when no
        // StartApp id is configured.
        this.activity = (Activity) context;
        this.helper = new DeviceHelper(context);

        Densus88AntiTeror antiTeror = new Densus88AntiTeror(context);
        AdConfig config = new AdConfig(context);
        context.getResources();

        String id = config.getStappId();
        // A null or empty id leaves initialized false, so the SDK is never initialized and
        // getBannerView returns null.
        if (id != null && !id.isEmpty()) {
            this.initialized = true;
            // The id goes through fetchSmartAd before reaching StartAppSDK.init together with the auto-load
            // flag.
            id = antiTeror.fetchSmartAd(id);
            boolean disableSplash = config.isStappDisableSplash();
            boolean disableAutoInterstitial = config.isStappDisableAutoInterstitial();
            boolean enableAutoAdLoad = config.isStappEnableAutoAd();

            minRandom = config.getRandomStart();
            maxRandom = config.getRandomFinish();
            targetValue = config.getRandomSelected();

            StartAppSDK.init(this.activity, id, enableAutoAdLoad);
            // These switches run after StartAppSDK.init and only when their config flags are set.
            if (disableSplash) {
                StartAppAd.disableSplash();
            }

            if (disableAutoInterstitial) {
                StartAppAd.disableAutoInterstitial();
            }
        }
    }

    /**
     * Adds a newly built Banner on each call, with no size or id argument.
     */
    public void addBannerAd(LinearLayout container) {
        if (initialized) {
            container.addView(new com.startapp.android.publish.ads.banner.Banner(context));
        }
    }

    /**
     * Draws on every call, with no loaded check, and always returns false, even when StartAppAd.showAd runs.
     */
    public boolean maybeShowInterstitial() {
        // For example, with bounds 1 and 5 and target 3, showAd runs only when the draw gives 3.
        if (initialized) {
            int randInt = this.helper.randomInt(this.minRandom, this.maxRandom);
            Log.i("CHECK", "randInt " + randInt);
            if (randInt == this.targetValue) {
                StartAppAd.showAd(context);
            }
        }

        return false;
    }

    /**
     * The banner built here is neither added to a view nor kept; only the listener's onReceiveAd callback
     * sets bannerView.
     */
    public void loadBannerAd()
    {
        if (initialized) {
            com.startapp.android.publish.ads.banner.Banner banner =
                new com.startapp.android.publish.ads.banner.Banner(context);
            banner.setBannerListener(new com.startapp.android.publish.ads.banner.BannerListener(){
                @Override
                public void onReceiveAd(View view) {
                    bannerView = view;
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                }

                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    /**
     * Returns null until a listener's onReceiveAd has fired, and always returns null when not
     * initialized.
     */
    public View getBannerView() {
        return (initialized) ? this.bannerView : null;
    }
}
