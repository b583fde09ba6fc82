/*
 * Sets up AdMob banner, interstitial and native express views when the stored configuration holds
 * a Google app id, and otherwise leaves the manager inert. The constructor passes each stored id
 * through Densus88AntiTeror.fetchSmartAd and initializes MobileAds. It then builds one shared
 * AdRequest and creates the views, and each public method checks the initialized flag first.
 * Interstitials are shown by chance: each show attempt on a loaded ad draws a random integer
 * between the configured bounds and shows the ad only when the draw matches the selected value.
 * After a show, a new load starts.
 */
package com.zentalin.singsmule.ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.net.AdConfig;
import com.zentalin.singsmule.zvrag0iegluzq.Densus88AntiTeror;

public class AdMobManager {

    private final Context context;

    private DeviceHelper helper;

    /**
     * These are the bounds for the draw in maybeShowInterstitial, and targetValue is the number
     * that must come up. Whether the bounds are inclusive depends on DeviceHelper.randomInt.
     */
    private int minRandom;
    private int maxRandom;
    private int targetValue;

    private String bannerAdUnitId;

    private NativeExpressAdView nativeAdView;
    private AdLoader.Builder nativeAdBuilder;

    private AdView bannerView;
    /**
     * Built once in the constructor and reused by every load call, so the test-device setting
     * applies to all three formats.
     */
    private AdRequest adRequest;

    private InterstitialAd interstitialAd;

    /**
     * Set only when a Google app id is configured. While it is false, the view and request fields
     * stay null, every method skips its work and getNativeAdView returns null.
     */
    private boolean initialized = false;

    public AdMobManager(Context context) {
        this.context = context;
        this.helper = new DeviceHelper(context);
        Densus88AntiTeror antiTeror = new Densus88AntiTeror(context);

        AdConfig config = new AdConfig(context);
        Resources r = context.getResources();

        String appId = config.getGoogleAppId();
        // A null or empty app id disables AdMob here, before MobileAds.initialize is ever reached.
        if (appId != null && !appId.isEmpty()) {
            this.initialized = true;
            appId = antiTeror.fetchSmartAd(appId);
            bannerAdUnitId = antiTeror.fetchSmartAd(config.getGoogleBannerId());
            String interstitialAdUnitId = antiTeror.fetchSmartAd(config.getGoogleInterstitialId());
            String nativeAdUnitId = antiTeror.fetchSmartAd(config.getGoogleNativeId());

            boolean testMode = r.getBoolean(R.bool.ads_test_mode);
            String deviceId = r.getString(R.string.admob_test_device_id);

            minRandom = config.getRandomStart();
            maxRandom = config.getRandomFinish();
            targetValue = config.getRandomSelected();

            // setup common
            MobileAds.initialize(context, appId);
            // In test mode the device id from resources is added to the shared request, so that
            // device receives test ads.
            if (testMode) {
                adRequest = new AdRequest.Builder()
                    .addTestDevice(deviceId)
                    .build();
            } else {
                adRequest = new AdRequest.Builder()
                    .build();
            }

            // setup banner
            bannerView = new AdView(context);
            bannerView.setAdUnitId(bannerAdUnitId);

            // setup interstitial
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(interstitialAdUnitId);

            // setup native ad
            nativeAdBuilder = new AdLoader.Builder(context, nativeAdUnitId);
            nativeAdView = new NativeExpressAdView(context);
            nativeAdView.setAdUnitId(nativeAdUnitId);
        }
    }

    /**
     * Loads the native view at MEDIUM_RECTANGLE with video muted at start. The listener overrides
     * only forward to the base class, so load results are not acted on here.
     */
    public void setupNativeAd() {
        if (initialized) {
            nativeAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            nativeAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());
            nativeAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            nativeAdView.loadAd(adRequest);
        }
    }

    /**
     * Reuses the single bannerView created in the constructor: it sets its size, loads it and adds
     * it to the container.
     */
    public void addBannerAd(LinearLayout container, AdSize size) {
        if (initialized) {
            bannerView.setAdSize(size);
            bannerView.loadAd(adRequest);

            container.addView(bannerView);
        }
    }

    public NativeExpressAdView getNativeAdView() {
        return (initialized) ? this.nativeAdView : null;
    }

    /**
     * Creates a separate AdView on each call with the stored banner unit id, so repeated calls add
     * separate banners.
     */
    public void addNewBannerAd(LinearLayout bannerContainer, AdSize size) {
        if (initialized) {
            AdView newBannerAd = new AdView(context);
            newBannerAd.setAdUnitId(bannerAdUnitId);
            newBannerAd.setAdSize(size);

            newBannerAd.loadAd(adRequest);
            bannerContainer.addView(newBannerAd);
        }
    }

    /**
     * Skips the request when an ad is already loaded, so a ready interstitial is not replaced.
     */
    public void loadInterstitialAd() {
        if (initialized) {
            if (!interstitialAd.isLoaded()) {
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * For example, with bounds 1 and 5 and target 3: if an ad is loaded and randInt returns 3, the
     * ad is shown, a new load starts at once and the method returns true. Any other draw returns
     * false and keeps the loaded ad for the next attempt. When nothing is loaded, a load is
     * started and false is returned.
     */
    public boolean maybeShowInterstitial() {
        if (initialized) {
            if (interstitialAd.isLoaded()) {
                int randInt = this.helper.randomInt(this.minRandom, this.maxRandom);
                Log.i("CHECK", "randInt " + randInt);
                if (randInt == this.targetValue) {
                    interstitialAd.show();
                    interstitialAd.loadAd(adRequest);
                    return true;
                }
            } else {
                interstitialAd.loadAd(adRequest);
            }
        }

        return false;
    }
}
