/*
 * Runs one HTTP request on a background thread and reports the status code together with the text
 * result to a listener, after calling onStart on the UI thread. The user agent and charset are
 * fixed in the constructor. requestText stores the status code in a field during doInBackground,
 * and notifyResult reads it in onPostExecute.
 */
package com.zentalin.singsmule.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

import com.zentalin.singsmule.download.DeviceHelper;

/**
 * Requests text from the network. The request body is POSTed when one is given;
 * a redirect response yields its Location header.
 */

public class TextRequestTask extends AsyncTask {

    private final String url, requestBody;
    private final String userAgent;
    private final ResultListener listener;
    private Charset charset;
    /**
     * Stays 0 when no response code is obtained, for example on a connect timeout, so a listener
     * can tell a failed connection from a real status.
     */
    private int responseCode = 0;

    public TextRequestTask(Context context, String url, String requestBody, ResultListener listener) {
        this.url = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.userAgent = new DeviceHelper(context).getUserAgent();
        this.charset = Charset.forName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.charset = StandardCharsets.UTF_8;
        }
    }

    protected String requestText(String... params) {
        String result = null;
        try {
            URL targetURL = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();

            connection.setRequestProperty("User-Agent", userAgent);
            //set timeout
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);

            // An empty string still counts as a body and sends an empty POST; only null gives a
            // GET.
            if (requestBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, charset));
                writer.write(requestBody);
                writer.flush();
                writer.close();
                os.close();
            } else {
                connection.setRequestMethod("GET");
            }
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            this.responseCode = connection.getResponseCode();
            // Matches by text prefix: 200 gives the body, 302 gives the Location header (null if
            // the header is absent), and 404 gives a null result with code 404.
            if (StringUtils.startsWith(String.valueOf(responseCode), "20")) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset), 8 * 1024);
                StringBuilder strBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line + "\n");
                }
                is.close();
                result = strBuilder.toString();
            } else if (StringUtils.startsWith(String.valueOf(responseCode), "30")) {
                result = connection.getHeaderField("Location");
            }
            connection.disconnect();

        } catch (IOException e) {
            // After an IOException the result stays null, and responseCode keeps whatever value
            // was read before the failure, or 0 if none was.
            e.printStackTrace();
        }
        return result;
    }

    protected void notifyResult(String result) {
        this.listener.onResult(responseCode, result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestText();
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    public interface ResultListener {

        public void onStart();

        public void onResult(int responseCode, String result);
    }

}
