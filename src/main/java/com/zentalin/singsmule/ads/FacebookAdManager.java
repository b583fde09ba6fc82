/*
 * Manages Facebook Audience Network banners, one interstitial and a native ad, but only when a
 * Facebook banner placement id is configured; that one id gates all three formats. Placement ids
 * pass through Densus88AntiTeror.fetchSmartAd before use. Each banner added is kept in a list, so
 * destroyBanners can release them together. Interstitials follow the same random-draw rule as the
 * AdMob manager. The native view exists only after the SDK's load callback has rendered it.
 */
package com.zentalin.singsmule.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.zvrag0iegluzq.Densus88AntiTeror;

import java.util.ArrayList;

public class FacebookAdManager {

    private boolean initialized = false;

    private Context context;

    private DeviceHelper helper;

    private int minRandom;
    private int maxRandom;
    private int targetValue;

    private String interstitialPlacementId;
    private String bannerPlacementId;
    private String nativeAdPlacementId;

    /**
     * Holds each AdView made by addBannerAd until destroyBanners clears it. The list is created
     * only when initialized.
     */
    private ArrayList<AdView> bannerViews;
    private InterstitialAd interstitialAd;

    private NativeAd nativeAd;
    /**
     * Stays null until onAdLoaded fires, and is then rendered at HEIGHT_300.
     */
    private View nativeAdView;

    public FacebookAdManager(Context context) {
        this.context = context;
        this.helper = new DeviceHelper(context);

        Densus88AntiTeror antiTeror = new Densus88AntiTeror(context);
        Resources r = context.getResources();
        AdConfig config = new AdConfig(context);

        String bannerPlacementId = config.getFacebookBannerId();
        // Only the banner id is checked. The interstitial and native ids are used as fetched, even
        // when they are empty.
        if (bannerPlacementId != null && !bannerPlacementId.isEmpty()) {
            this.initialized = true;
            this.bannerPlacementId = antiTeror.fetchSmartAd(bannerPlacementId);
            interstitialPlacementId = antiTeror.fetchSmartAd(config.getFacebookInterstitialId());
            nativeAdPlacementId = antiTeror.fetchSmartAd(config.getFacebookNativeId());

            boolean testMode = r.getBoolean(R.bool.ads_test_mode);

            minRandom = config.getRandomStart();
            maxRandom = config.getRandomFinish();
            targetValue = config.getRandomSelected();

            // init instance for banners
            this.bannerViews = new ArrayList<>();

            // The test device is registered through the static AdSettings, not on a per-request
            // basis.
            if (testMode) {
                AdSettings.addTestDevice(r.getString(R.string.facebook_test_device_id));
            }

            interstitialAd = new InterstitialAd(context, interstitialPlacementId);
        }
    }

    /**
     * Destroys each tracked banner and then empties the list, so a second call, or a call with no
     * banners, does nothing.
     */
    public void destroyBanners() {
        if (initialized && this.bannerViews.size() > 0) {
            for (int i = 0; i < this.bannerViews.size(); i++) {
                AdView v = bannerViews.get(i);
                if (v != null) {
                    v.destroy();
                }
            }
            bannerViews.clear();
        }
    }

    /**
     * The view is added to the container before it loads, and is tracked for destroyBanners.
     */
    public void addBannerAd(LinearLayout bannerContainer, AdSize size) {
        if (initialized) {
            AdView bannerView = new AdView(context, bannerPlacementId, size);
            if (bannerView != null) {
                bannerContainer.addView(bannerView);
                bannerView.loadAd();
                bannerViews.add(bannerView);
            }
        }
    }

    public void loadInterstitialAd() {
        if (initialized) {
            if (!interstitialAd.isAdLoaded()) {
                interstitialAd.loadAd();
            }
        }
    }

    /**
     * Uses the same draw as AdMob: with bounds 1 and 5 and target 3, a loaded ad shows only on a
     * 3. If show throws IllegalStateException, a reload starts and false is returned. No reload
     * follows a successful show, so the next call starts one through the else branch.
     */
    public boolean maybeShowInterstitial() {
        if (!initialized) return false;
        if (this.interstitialAd.isAdLoaded()) {
            Log.i("CHECK", "1");
            int randInt = this.helper.randomInt(this.minRandom, this.maxRandom);
            Log.i("CHECK", "randInt " + randInt);
            if (randInt == this.targetValue) {
                try {
                    this.interstitialAd.show();
                    return true;
                } catch (IllegalStateException e) {
                    this.interstitialAd.loadAd();
                }
            }
        } else {
            this.interstitialAd.loadAd();
        }

        return false;
    }

    /**
     * Each call creates a new NativeAd and replaces the previous reference. getNativeAdView keeps
     * returning the earlier view until the new load completes.
     */
    public void loadNativeAd() {
        if (initialized) {
            nativeAd = new NativeAd(context, nativeAdPlacementId);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded callback
                    nativeAdView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_300);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });
            nativeAd.loadAd();
        }
    }

    public View getNativeAdView() {
        return (initialized) ? this.nativeAdView : null;
    }
}
