// Stand-in for the Google Mobile Ads SDK class AdLoader: only its Builder exists, and it never loads anything.
package com.google.android.gms.ads;

import android.content.Context;

public class AdLoader {
    private AdLoader() {
    }

    public static class Builder {
        public Builder(Context context, String adUnitId) {
        }
    }
}
