/*
 * Loads a drawable resource against the context's theme, returning null when there is no context
 * or theme.
 */
package com.zentalin.singsmule.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class DrawableLoader {

    @SuppressWarnings("deprecation")
    public Drawable getDrawableCompat(Context context, Resources resources, int id) {

        if (context == null || context.getTheme() == null) return null;

        Drawable drawable;

        // Before Lollipop VectorDrawableCompat inflates the resource; later versions use the
        // themed getDrawable overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = VectorDrawableCompat.create(resources, id, context.getTheme());
        } else {
            drawable = resources.getDrawable(id, context.getTheme());
        }

        return drawable;
    }

}
