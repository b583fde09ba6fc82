/*
 * Routes ad calls to one network manager, picked once at construction from the stored ad
 * configuration. All three managers are built whatever that value is, so each constructor runs its
 * own configuration check and SDK setup. The context must be an Activity, because the StartApp
 * manager casts it. Callers build the controller, then use loadAds, the banner methods and the
 * interstitial methods. An adType outside 0 to 2 makes every switch-based method do nothing.
 */
package com.zentalin.singsmule.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.zentalin.singsmule.net.AdConfig;

/**
 * Dispatches to the configured ad network: 0 AdMob, 1 Facebook, 2 StartApp.
 */
public class AdController {

    private Context context;

    private int adType;

    private StartAppAdManager startAppAds;
    private FacebookAdManager facebookAds;
    private AdMobManager admobAds;

    public AdController(Context context) {
        this.context = context;

        AdConfig config = new AdConfig(context);
        // adType is read only here, so a later change to the stored configuration takes effect
        // only in a new controller.
        this.adType = config.getAdActive();

        this.facebookAds = new FacebookAdManager(context);
        this.admobAds = new AdMobManager(context);
        this.startAppAds = new StartAppAdManager(context);
    }

    public void loadAds() {
        switch (adType) {
            case 0:
                admobAds.setupNativeAd();
                break;
            case 1:
                facebookAds.loadNativeAd();
                break;
            case 2:
                startAppAds.loadBannerAd();
                break;
        }
    }

    /**
     * Each network gets a fixed size: AdMob gets SMART_BANNER and Facebook gets BANNER_HEIGHT_50.
     * StartApp's banner takes no size.
     */
    public void addBanner(LinearLayout bannerContainer) {
        switch (adType) {
            case 0:
                admobAds.addBannerAd(bannerContainer, AdSize.SMART_BANNER);
                break;
            case 1:
                facebookAds.addBannerAd(bannerContainer, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                break;
            case 2:
                startAppAds.addBannerAd(bannerContainer);
                break;
        }
    }

    /**
     * Unlike addBanner, the AdMob branch builds a fresh AdView on each call. The size argument for
     * the network that is not selected is ignored.
     */
    public void addSizedBanner(LinearLayout bannerContainer, AdSize admobSize,
                               com.facebook.ads.AdSize facebookSize) {

        switch (adType) {
            case 0:
                admobAds.addNewBannerAd(bannerContainer, admobSize);
                break;
            case 1:
                facebookAds.addBannerAd(bannerContainer, facebookSize);
                break;
            case 2:
                startAppAds.addBannerAd(bannerContainer);
                break;
        }
    }

    public AdMobManager getAdmobAds() {
        return admobAds;
    }

    public FacebookAdManager getFacebookAds() {
        return facebookAds;
    }

    public StartAppAdManager getStartAppAds() {
        return startAppAds;
    }

    public int getAdType() {
        return this.adType;
    }

    /**
     * Only AdMob and Facebook have a preload step; for type 2 this call does nothing.
     */
    public void preloadInterstitial() {
        switch (adType) {
            case 0:
                admobAds.loadInterstitialAd();
                break;
            case 1:
                facebookAds.loadInterstitialAd();
                break;
        }
    }

    /**
     * Returns the selected manager's report, and false for an unknown type. With type 2 the
     * StartApp manager always reports false.
     */
    public boolean showInterstitial() {
        boolean show = false;

        switch (adType) {
            case 0:
                show = admobAds.maybeShowInterstitial();
                break;
            case 1:
                show = facebookAds.maybeShowInterstitial();
                break;
            case 2:
                show = startAppAds.maybeShowInterstitial();
                break;
        }

        return show;
    }

    /**
     * Goes to the Facebook manager whatever adType is. That manager returns early when it was not
     * initialized.
     */
    public void destroyBanners() {
        facebookAds.destroyBanners();
    }
}
