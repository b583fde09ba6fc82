/*
 * Collects small device and formatting helpers around one Context: screen size, random numbers,
 * timestamp and file-size text, app-bar scrolling, keyboard, clipboard, connectivity,
 * installed-package checks, a store install prompt and the web user agent. The constructor reads
 * the display metrics once when the context is an Activity. getScreenHeight, getScreenWidth and
 * scrollAppBar read those stored values. The other methods each work on their own from the context
 * or from their arguments.
 */
package com.zentalin.singsmule.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import com.zentalin.singsmule.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class DeviceHelper {

    private final Context context;
    private Activity activity;
    /**
     * Filled once by the constructor; the screen getters return its pixel sizes.
     */
    private DisplayMetrics displayMetrics;

    public DeviceHelper(Context context) {
        this.context = context;
        try {
            // When context is not an Activity the cast throws, the exception is ignored, and
            // activity and displayMetrics both stay null.
            activity = (Activity) context;
            displayMetrics = new DisplayMetrics();
            // A null context casts to null without throwing, which leaves an empty DisplayMetrics
            // whose sizes read as 0.
            if (activity != null) {
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        } catch (ClassCastException e) {
        }
    }

    public int randomInt(int min, int max) {
        Random rand = new Random();
        // Returns a value in min..max inclusive: for min 3 and max 5, nextInt(3) gives 0 to 2, and
        // adding 3 gives 3 to 5. max must be at least min, because nextInt rejects a bound below
        // 1.
        return rand.nextInt((max - min) + 1) + min;
    }

    public String formatTimestamp(int unixTime, String format) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        // The multiplication is done in long, so times past about 24 days do not overflow int;
        // 86400 seconds gives one day after the epoch, formatted in UTC.
        Date date = new Date(unixTime * 1000L);
        return simpleDateFormat.format(date);
    }

    public String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of the log base 1024 and picks the unit: 1536 gives about 1.06,
        // so 1, and 1536 / 1024 = 1.5 prints as "1.5 KB" with at most one decimal.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public org.joda.time.format.DateTimeFormatter formatDateTime(DateTimeZone zone) {
        // The pattern uses hh, the hour on a 12-hour clock.
        return org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yyyy hh:mm:ss").withZone(zone);
    }

    public void scrollAppBar(CoordinatorLayout view, AppBarLayout appBarLayout) {
        int screenHeight = getScreenHeight();
        // A quarter of the screen height is used as the scroll distance; on a 1920-pixel screen
        // that is 480 pixels.
        int offset = screenHeight / 4;
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        // The layout params may carry no behavior, and then nothing is scrolled.
        if (behavior != null) {
            // Feeding the offset as a vertical pre-scroll makes the behavior collapse the app bar
            // by up to that much; the target is null and the consumed array is only scratch space.
            behavior.onNestedPreScroll(view, appBarLayout, null, 0, offset, new int[]{0, 0}, android.support.v4.view.ViewCompat.TYPE_TOUCH);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view only supplies the window token of the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showInstallDialog(String packageName, String title) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AlertDialogStyle);
        // The message is a string resource with the app title inserted into it.
        String message = context.getResources().getString(R.string.cjbak8q0n4xppvl6pu, title);
        builder.setMessage(message);

        builder.setPositiveButton(context.getResources().getString(R.string.zt3zlaqn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Opens the package's page in an installed store app; when no activity handles
                    // that scheme, the catch opens the same page in a browser.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException activityNotFoundException) {
                    // No store app installed, fall back to the web page
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.t4umd9dmpwnpv), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean isNetworkAvailable() {
        // A connection still being set up counts as available; a null context or no active network
        // gives false.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled;
        try {
            // Only whether the lookup throws matters; the returned package info is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public String getUserAgent() {
        String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 7.1.1; Nexus 5X Build/NMF26F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.91 Mobile Safari/537.36";
        try {
            // The fixed string is returned only if this call throws NullPointerException.
            return WebSettings.getDefaultUserAgent(context);
        } catch (NullPointerException e) {
            return DEFAULT_USER_AGENT;
        }
    }

    public void copyToClipboard(String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clipData);
    }

    public String currentTimeSeconds() {
        // Integer division drops the milliseconds, so 1999 ms gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public DateTimeZone getDefaultTimeZone() {
        // Converts the JVM default zone to a Joda zone for formatDateTime.
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    public void clearClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Overwrites the primary clip with a new plain-text clip whose label and text are both
        // empty.
        ClipData clipData = ClipData.newPlainText("", "");
        clipboardManager.setPrimaryClip(clipData);
    }

}
