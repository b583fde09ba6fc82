// Stand-in for the Facebook share SDK class ShareDialog: there is no Facebook service here, so
// show() reports FacebookException("Facebook app is not reachable") to the registered callback,
// letting the app's own fallback run. Activity results for the share request code are passed
// to the callback as success (RESULT_OK) or cancel (anything else).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;

public final class ShareDialog {

    /** Request code the real SDK uses for the share dialog (0xface + 2). */
    private static final int REQUEST_CODE = 0xface + 2;

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        if (callbackManager instanceof CallbackManagerImpl) {
            ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result());
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
        }
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(Object content, Mode mode) {
        if (callback != null) {
            callback.onError(new FacebookException("Facebook app is not reachable"));
        }
    }
}
