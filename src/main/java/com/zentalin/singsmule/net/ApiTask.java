/*
 * Runs one signed GET request to a fixed API endpoint on a background thread and hands the
 * response text to a listener. The constructor builds the query once, from the current time in
 * seconds and the signing_key string resource through computeSignature. As a result the signature
 * reflects when the task was built, not when it runs. AsyncTask then calls onPreExecute
 * (listener.onStart), doInBackground (requestApi) and onPostExecute (listener.onResult) in that
 * order.
 */
package com.zentalin.singsmule.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zentalin.singsmule.R;
import com.zentalin.singsmule.download.DeviceHelper;
import com.zentalin.singsmule.zvrag0iegluzq.Densus88AntiTeror;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class ApiTask extends AsyncTask {

    private final Context context;
    private final ApiListener listener;
    private final String query;
    private final String userAgent;

    public ApiTask(Context context, ApiListener listener) {
        this.context = context;
        this.listener = listener;
        DeviceHelper device = new DeviceHelper(context);
        Densus88AntiTeror antiTeror = new Densus88AntiTeror(context);
        String time = device.currentTimeSeconds();
        this.userAgent = device.getUserAgent();
        this.query = antiTeror.computeSignature(time, context.getResources().getString(R.string.signing_key));
    }

    /**
     * Ignores params. Returns the body with a newline after every line, or null when the status
     * isn't 2xx or an IOException occurs.
     */
    protected String requestApi(String... params) {
        String result = null;
        try {
            URL targetURL = new URL("https://service.example/smule/smule_api_v1.5.php?" + this.query);
            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();

            connection.setRequestProperty("User-Agent", userAgent);
            // Sends the application's package name as the client name header.
            connection.setRequestProperty("X-Client-Name", context.getApplicationContext().getPackageName());
            //set timeout
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            // Both branches pick UTF-8; the StandardCharsets constant is used from KitKat on.
            Charset charset = Charset.forName("UTF-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                charset = StandardCharsets.UTF_8;
            }

            // Tests the status by its decimal text, so 200 and 204 pass, while 301 or 404 leave
            // the result null.
            if (StringUtils.startsWith(String.valueOf(connection.getResponseCode()), "20")) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset), 8 * 1024);
                StringBuilder strBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line + "\n");
                }
                is.close();
                result = strBuilder.toString();
            }
            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void notifyResult(String result) {
        this.listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestApi();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is null on any failure, so onResult must accept null.
        notifyResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    public interface ApiListener {
        public void onStart();

        public void onResult(String result);
    }

}
