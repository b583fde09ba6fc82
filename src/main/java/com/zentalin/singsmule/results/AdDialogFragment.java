/*
 * Shows one ad inside a title-less dialog and closes it through a callback. The host calls
 * setAdData and setDismissListener before the dialog is shown. onCreateView asks the AdController
 * for its ad type, moves the matching ad view into the layout's container and wires the close
 * button. Pressing close first offers an interstitial, and the dialog dismisses and reports back
 * only when none is shown.
 */
package com.zentalin.singsmule.results;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.ads.AdController;

/**
 * Ad DialogFragment
 */

public class AdDialogFragment extends DialogFragment {
    /**
     * Read in onCreateView and again on every close tap, so it must be set through setAdData
     * before the view is built.
     */
    private AdController adController;
    private DismissListener dismissListener;

    /**
     * Empties the container first, so the dialog never shows two ads; a null adView just leaves it
     * empty.
     */
    private void replaceAdView(FrameLayout container, View adView) {
        container.removeAllViews();

        if (adView != null) {
            // An ad view reused from an earlier dialog may still sit in its old parent, and
            // ViewGroup.addView throws IllegalStateException for a child that already has one, so
            // it is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            container.addView(adView);
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    // Dismiss listener
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    // Insert ad data
    public void setAdData(AdController adController) {
        this.adController = adController;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before content is set, and the framework sets the
        // content only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.l7vfsshixxzc, container);
        FrameLayout adContainer = rootView.findViewById(R.id.cDk7UyDO32);
        TextView placeholder = rootView.findViewById(R.id.jvnkucKwk);
        Button btnClose = rootView.findViewById(R.id.ckZK4b2Yf8nbd);

        // Types 0 and 1 hide the placeholder text, while type 2 keeps it visible beside the
        // banner; any other value adds no ad and leaves the placeholder as the layout declares it.
        int type = adController.getAdType();

        if (type == 0) {
            // Admob
            NativeExpressAdView adView = adController.getAdmobAds().getNativeAdView();
            placeholder.setVisibility(View.GONE);
            replaceAdView(adContainer, adView);
        } else if (type == 1) {
            View adView = adController.getFacebookAds().getNativeAdView();
            placeholder.setVisibility(View.GONE);
            replaceAdView(adContainer, adView);
        } else if (type == 2) {
            View adView = adController.getStartAppAds().getBannerView();
            placeholder.setVisibility(View.VISIBLE);
            replaceAdView(adContainer, adView);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If an interstitial is shown, the dialog stays open. It is dismissed, and the
                // listener notified, only when nothing was shown. dismissListener must be set by
                // then.
                boolean shown = adController.showInterstitial();

                if (!shown) {
                    dismiss();
                    dismissListener.onDismiss();
                }
            }
        });

        return rootView;
    }
}
