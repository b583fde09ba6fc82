// Stand-in for the Facebook Audience Network class AdSettings: addTestDevice() does nothing.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
