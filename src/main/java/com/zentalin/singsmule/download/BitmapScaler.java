/*
 * Scales a bitmap to the screen width while keeping its aspect ratio, and returns null when no
 * context was given. The screen width comes from a DeviceHelper built on the same context.
 */
package com.zentalin.singsmule.download;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapScaler {

    private final Context context;

    public BitmapScaler(Context context) {
        this.context = context;
    }

    public Bitmap scaleToScreenWidth(Bitmap bitmap) {
        Bitmap scaledBitmap = null;
        if (context != null) {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            int screenWidth = new DeviceHelper(context).getScreenWidth();
            // For a bitmap 540 wide on a 1080-pixel screen the ratio is 2.0, so a height of 300
            // becomes 600; the height cast truncates any fraction.
            float scaleRatio = (float) screenWidth / originalWidth;
            int newHeight = (int) (scaleRatio * originalHeight);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, newHeight, true);
        }
        return scaledBitmap;
    }

}
