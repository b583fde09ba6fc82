package com.zentalin.singsmule.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.TextView;

import com.zentalin.singsmule.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    final Context context;

    public RequestHelper(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds user agent as Smule would send it from official app
     *
     * @return String
     */
    public String userAgent() {
        return "com.smule.singandroid/3.8.7 " +
                "(" + Build.VERSION.RELEASE + "," +
                Build.MODEL + "," +
                "en_US" +
                ")";
    }

    /**
     * Puts the value under the key and returns the same object, so calls can be chained.
     */
    public JSONObject putInt(JSONObject json, String key, int integer) {
        try {
            json.put(key, integer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Puts the value under the key and returns the same object, so calls can be chained.
     */
    public JSONObject putBoolean(JSONObject json, String key, Boolean bool) {
        try {
            json.put(key, bool);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Puts the value under the key and returns the same object, so calls can be chained.
     */
    public JSONObject putString(JSONObject json, String key, String s) {
        try {
            json.put(key, s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Puts the value under the key and returns the same object, so calls can be chained.
     */
    public JSONObject putArray(JSONObject json, String key, JSONArray jsonArray) {
        try {
            json.put(key, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Tints the status and navigation bars with a color taken from the bitmap, and switches
     * title, text view and bar colors when the app bar gets collapsed.
     */
    public void tintBarsFromBitmap(final Activity activity,
                                   final Bitmap bitmap,
                                   final AppBarLayout appBarLayout,
                                   final CollapsingToolbarLayout collapsingToolbar,
                                   final String collapsingTitle,
                                   final TextView textView) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                final int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                final int dominantColor = palette.getDominantColor(defaultColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(dominantColor);
                    activity.getWindow().setNavigationBarColor(dominantColor);
                }
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    private int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1)
                            scrollRange = appBarLayout.getTotalScrollRange();

                        if (scrollRange + verticalOffset < 160) {
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                            collapsingToolbar.setTitle(collapsingTitle);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                activity.getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.oySDbVkH6K5i));
                                activity.getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.oySDbVkH6K5i));
                            }
                        } else {
                            if (textView != null) {
                                textView.setVisibility(View.VISIBLE);
                            }
                            collapsingToolbar.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                activity.getWindow().setStatusBarColor(dominantColor);
                                activity.getWindow().setNavigationBarColor(dominantColor);
                            }
                        }
                    }
                });
            }
        });
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }
}
