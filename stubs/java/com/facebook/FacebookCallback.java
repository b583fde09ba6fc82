// Stand-in for the Facebook SDK interface FacebookCallback: the result callback of a share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
