/*
 * Keeps ad and session settings in a private SharedPreferences store named "configure". The
 * constructor gives each known key a default only when that key is absent, and applies once if
 * anything was added, so reads after construction find stored values even before any server reply.
 * loadConfig copies a server JSON reply into the same keys through the shared editor and applies
 * them together. The getters read straight from the preferences, and the boolean and int getters
 * fall back to the same numbers the constructor sets.
 */
package com.zentalin.singsmule.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    private final SharedPreferences prefs;
    /**
     * One editor is made per instance and reused by every save helper, so writes stay pending
     * until applyChanges runs on it.
     */
    private final SharedPreferences.Editor editor;

    public AdConfig(Context context) {
        prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Records whether any default was queued, so an instance whose keys all exist already
        // writes nothing.
        boolean apply = false;

        // Only missing keys get a default; values stored earlier by loadConfig are kept.
        if (!prefs.contains("google_app_id")) {
            saveString("google_app_id", "");
            apply = true;
        }

        if (!prefs.contains("google_banner_id")) {
            saveString("google_banner_id", "");
            apply = true;
        }
        if (!prefs.contains("google_interstitial_id")) {
            saveString("google_interstitial_id", "");
            apply = true;
        }
        if (!prefs.contains("google_native_id")) {
            saveString("google_native_id", "");
            apply = true;
        }

        if (!prefs.contains("facebook_banner_id")) {
            saveString("facebook_banner_id", "");
            apply = true;
        }
        if (!prefs.contains("facebook_interstitial_id")) {
            saveString("facebook_interstitial_id", "");
            apply = true;
        }
        if (!prefs.contains("facebook_native_id")) {
            saveString("facebook_native_id", "");
            apply = true;
        }

        if (!prefs.contains("stapp_id")) {
            saveString("stapp_id", "");
            apply = true;
        }
        // The three boolean keys start as true, true and false, which match the fallbacks in their
        // getters.
        if (!prefs.contains("stapp_disableSplash")) {
            saveBoolean("stapp_disableSplash", true);
            apply = true;
        }
        if (!prefs.contains("stapp_disableAutoInterstitial")) {
            saveBoolean("stapp_disableAutoInterstitial", true);
            apply = true;
        }
        if (!prefs.contains("stapp_enableAutoAd")) {
            saveBoolean("stapp_enableAutoAd", false);
            apply = true;
        }

        // Int defaults are ad_active 0, random_start 1, random_finish 3 and random_selected 2; the
        // getters below use the same numbers as fallbacks.
        if (!prefs.contains("ad_active")) {
            saveInt("ad_active", 0);
            apply = true;
        }
        if (!prefs.contains("random_start")) {
            saveInt("random_start", 1);
            apply = true;
        }
        if (!prefs.contains("random_finish")) {
            saveInt("random_finish", 3);
            apply = true;
        }
        if (!prefs.contains("random_selected")) {
            saveInt("random_selected", 2);
            apply = true;
        }

        if (!prefs.contains("sessionToken")) {
            saveString("sessionToken", "");
            apply = true;
        }
        if (!prefs.contains("mediaKey")) {
            saveString("mediaKey", "");
            apply = true;
        }
        if (!prefs.contains("signKey")) {
            saveString("signKey", "");
            apply = true;
        }

        // One apply writes every queued default together, asynchronously.
        if (apply) applyChanges();
    }

    /**
     * The save helpers only queue a change on the shared editor; nothing is stored until
     * applyChanges.
     */
    private void saveInt(String key, int val) {
        editor.putInt(key, val);
    }

    private void saveBoolean(String key, Boolean val) {
        editor.putBoolean(key, val);
    }

    private void saveString(String key, String val) {
        editor.putString(key, val);
    }

    private void applyChanges() {
        editor.apply();
    }

    /**
     * The string getters return null only if a key has been removed, because construction always
     * leaves an empty string in place of a missing value.
     */
    public String getGoogleAppId() {
        return prefs.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return prefs.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return prefs.getString("google_interstitial_id", null);
    }

    public String getGoogleNativeId() {
        return prefs.getString("google_native_id", null);
    }

    public String getFacebookBannerId() {
        return prefs.getString("facebook_banner_id", null);
    }

    public String getFacebookInterstitialId() {
        return prefs.getString("facebook_interstitial_id", null);
    }

    public String getFacebookNativeId() {
        return prefs.getString("facebook_native_id", null);
    }

    public String getStappId() {
        return prefs.getString("stapp_id", null);
    }

    public boolean isStappDisableSplash() {
        return prefs.getBoolean("stapp_disableSplash", true);
    }

    public boolean isStappDisableAutoInterstitial() {
        return prefs.getBoolean("stapp_disableAutoInterstitial", true);
    }

    public boolean isStappEnableAutoAd() {
        return prefs.getBoolean("stapp_enableAutoAd", false);
    }

    public int getAdActive() {
        return prefs.getInt("ad_active", 0);
    }

    public int getRandomStart() {
        return prefs.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return prefs.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return prefs.getInt("random_selected", 2);
    }

    public String getSessionToken() {
        return prefs.getString("sessionToken", null);
    }

    public String getSignKey() {
        return prefs.getString("signKey", null);
    }

    /**
     * Each ad network object is optional: if it is absent or JSON null, its keys keep their stored
     * values. Inside a present object every listed field is required, because getString and
     * getBoolean throw JSONException when one is missing.
     */
    public void loadConfig(JSONObject json) {
        try {
            if (json.has("admob") && !json.isNull("admob")) {
                JSONObject admob = json.getJSONObject("admob");
                saveString("google_app_id", admob.getString("app_id"));
                saveString("google_banner_id", admob.getString("banner_id"));
                saveString("google_interstitial_id", admob.getString("interstitial_id"));
                saveString("google_native_id", admob.getString("native_id"));
            }
            if (json.has("facebook") && !json.isNull("facebook")) {
                JSONObject fb = json.getJSONObject("facebook");
                saveString("facebook_banner_id", fb.getString("banner_id"));
                saveString("facebook_interstitial_id", fb.getString("interstitial_id"));
                saveString("facebook_native_id", fb.getString("native_id"));
            }
            if (json.has("startapp") && !json.isNull("startapp")) {
                JSONObject stapp = json.getJSONObject("startapp");
                saveString("stapp_id", stapp.getString("stapp_id"));
                saveBoolean("stapp_disableSplash", stapp.getBoolean("stapp_disableSplash"));
                saveBoolean("stapp_disableAutoInterstitial", stapp.getBoolean("stapp_disableAutoInterstitial"));
                saveBoolean("stapp_enableAutoAd", stapp.getBoolean("stapp_enableAutoAd"));
            }

            // These top-level ints and strings are required; a missing one throws before
            // applyChanges is reached.
            saveInt("ad_active", json.getInt("ad_active"));

            saveInt("random_start", json.getInt("random_start"));
            saveInt("random_finish", json.getInt("random_finish"));
            saveInt("random_selected", json.getInt("random_selected"));

            saveString("sessionToken", json.getString("sessionToken"));
            saveString("mediaKey", json.getString("mediaKey"));
            saveString("signKey", json.getString("signKey"));

            applyChanges();
        } catch (JSONException e) {
            // After a JSONException nothing is applied, but the edits already queued stay in the
            // shared editor. For example, if admob parsed and ad_active was missing, the admob IDs
            // stay pending and are written by the next applyChanges on this instance.
            e.printStackTrace();
        }
    }
}
