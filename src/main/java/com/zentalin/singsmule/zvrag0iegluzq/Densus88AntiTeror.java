/*
 * Wraps four native functions from the GoToHell library, each public method forwarding its
 * arguments plus the stored Context to the matching native call. The library loads once when the
 * class is initialized, so any use of the class requires that library to be present.
 */
package com.zentalin.singsmule.zvrag0iegluzq;

import android.content.Context;

public class Densus88AntiTeror {

    private final Context context;

    public Densus88AntiTeror(Context context){
        this.context = context;
    }

    public String computeSignature(String url, String macAddress) {
        return nganjukSignature(context, url, macAddress);
    }

    /**
     * Arguments pass by position, so macAddress reaches the native parameter named device,
     * deviceId reaches app, appVersion reaches region and userAgent reaches secret.
     */
    public String buildSmuleUrl(String baseUrl, String macAddress, String deviceId, String appVersion, String userAgent) {
        return smulePath(context, baseUrl, macAddress, deviceId, appVersion, userAgent);
    }

    public boolean isValid(String hash) {
        return validator(context, hash);
    }

    public String fetchSmartAd(String input) {
        return smartAd(context, input);
    }

    private native String nganjukSignature(Context context, String input, String mac);
    private native String smulePath(Context context, String base, String device, String app, String region, String secret);
    private native boolean validator(Context context, String hash);
    private native String smartAd(Context context, String encryptedJson);

    static {
        System.loadLibrary("GoToHell");
    }
}
