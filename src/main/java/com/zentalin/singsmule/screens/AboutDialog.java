/*
 * Builds a dialog with no title bar whose single text line shows the app name, then " v", then the
 * installed package's version name, which is looked up each time the dialog is created.
 */
package com.zentalin.singsmule.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zentalin.singsmule.R;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends Dialog {

    private final Context context;

    public AboutDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or Android throws, so this
        // order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.about_dialog);

        TextView titleText = findViewById(R.id.h2dLIIJLfnTn);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the version empty, so the text ends in a bare " v".
            version = "";
        }
        titleText.setText(context.getString(R.string.app_name) + " v" + version);
    }

}
