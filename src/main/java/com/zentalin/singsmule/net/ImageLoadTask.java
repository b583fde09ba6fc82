/*
 * Downloads one image over HTTP on a background thread and decodes it into a Bitmap for a
 * callback. The constructor records an error text when the context or URL is missing, and
 * downloadBitmap returns null early in that case. Otherwise each failure path overwrites error
 * with a numbered message. onPostExecute passes the bitmap, which may be null, to the callback
 * together with the class's simple name and the last error.
 */
package com.zentalin.singsmule.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zentalin.singsmule.download.DeviceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoadTask extends AsyncTask {

    private Context context;
    private String url;
    private ImageCallback listener;
    private String userAgent;
    private String tag = this.getClass().getSimpleName();
    private String error;

    public ImageLoadTask(Context context, String url, ImageCallback listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        this.userAgent = new DeviceHelper(context).getUserAgent();
        if (context == null || url == null || url.isEmpty()) {
            error = "#1 context or link null";
        }
    }

    /**
     * Ignores its arguments and works from the fields set in the constructor.
     */
    protected Bitmap downloadBitmap(Bitmap... result) {
        if (context == null || url == null || url.isEmpty()) return null;
        Bitmap bitmap = null;
        try {
            URL targetURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int status = connection.getResponseCode();
            // The stream is requested before the status is checked. For 4xx and 5xx statuses
            // HttpURLConnection throws an IOException here, so those cases end with message #4,
            // not #2.
            InputStream is = connection.getInputStream();
            if (status == HttpURLConnection.HTTP_OK && is != null) {
                // decodeStream returns null for data it can't decode, and in that case error stays
                // unset.
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                error = "#2 stream null or status " + status;
            }
            if (is != null) is.close();
            connection.disconnect();
        } catch (MalformedURLException e) {
            error = "#3 " + e.getMessage();
        } catch (IOException e) {
            error = "#4 " + e.getMessage();
        }

        return bitmap;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        // When no error was recorded, the text is the class name followed by "null", because
        // string concatenation renders a null field that way.
        this.listener.onResult(bitmap, tag + " " + error);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadBitmap();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverBitmap((Bitmap) result);
    }

    public interface ImageCallback {
        void onResult(Bitmap bitmap, String error);
    }

}
