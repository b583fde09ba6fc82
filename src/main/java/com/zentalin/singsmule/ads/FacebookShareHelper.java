/*
 * Shares text or local media to the Facebook app. It either sends an explicit send intent aimed at
 * the app's share handler or uses the Facebook SDK's ShareDialog for video. The context must be an
 * Activity, since the constructor casts it and the dialog is built on it. shareVideo first checks
 * that the app is installed, then tries the dialog; a dialog error falls back to shareMedia with
 * the video type. Dialog results reach the callback only through the CallbackManager passed in.
 */
package com.zentalin.singsmule.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;

import java.io.File;

public class FacebookShareHelper {

    private final Context context;
    private final Activity activity;

    private final DeviceHelper helper;
    private final CallbackManager callbackManager;

    public FacebookShareHelper(Context context, CallbackManager callbackManager) {
        this.context = context;
        this.activity = (Activity) context;

        this.helper = new DeviceHelper(context);
        this.callbackManager = callbackManager;
    }

    private void showToast(String msg) {
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * When the app is missing, this returns false and also shows the install dialog as a side
     * effect.
     */
    private boolean isFacebookInstalled() {
        boolean result = true;
        if (!helper.isPackageInstalled("com.facebook.katana")) {
            result = false;
            helper.showInstallDialog("com.facebook.katana", "Facebook");
        }

        return result;
    }

    /**
     * Shares through the Facebook app; mediaType 0 is text, 1 an image and 2 a video.
     */
    public void shareMedia(String filePath, int mediaType) {
        try {
            showToast(this.context.getResources().getString(R.string.sharing_message));

            // Text shares carry no URI; for mediaType 0, filePath holds the text itself.
            Uri shareUri = null;
            if (mediaType != 0) {
                shareUri = Uri.parse(filePath);
            }

            Intent intent = new Intent();
            intent.setClassName("com.facebook.katana",
                "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            intent.setAction(Intent.ACTION_SEND);
            // Any other mediaType leaves the type unset but still goes down the stream branch
            // below.
            switch (mediaType) {
                case 0:
                    intent.setType("text/plain");
                    break;
                case 1:
                    intent.setType("image/*");
                    break;
                case 2:
                    intent.setType("video/*");
                    break;
            }

            if (mediaType == 0) {
                intent.putExtra(Intent.EXTRA_TEXT, filePath);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }

                // From Android N, file URIs in intents raise FileUriExposedException, so the path
                // is wrapped in a content URI from the app's FileProvider with the configured
                // authority. Earlier versions pass the parsed URI as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        this.context,
                        context.getResources().getString(R.string.file_provider_authority),
                        new File(shareUri.getPath())));
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException ex) {
            showToast("Upload failed.\n" + ex.getMessage());
        }
    }

    /**
     * filePath is parsed as the local video URI, and title fills both the title and the
     * description.
     */
    public void shareVideo(final String filePath, String title) {
        if (isFacebookInstalled()) {
            showToast(this.context.getResources().getString(R.string.sharing_message));

            Uri uri = Uri.parse(filePath);
            ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(uri)
                .build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .setContentTitle(title)
                .setContentDescription(title)
                .build();

            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog
                .registerCallback(this.callbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // nothing to do
                        }

                        @Override
                        public void onCancel() {
                            // nothing to do
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // fall back to the share intent
                            shareMedia(filePath, 2);
                        }
                    });
            // When the dialog cannot show video content, nothing is shared and the intent fallback
            // does not run.
            if (ShareDialog.canShow(ShareVideoContent.class)) {
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        }
    }
}
