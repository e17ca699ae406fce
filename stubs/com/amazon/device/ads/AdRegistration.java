// Stand-in for Amazon Mobile Ads' registration (com.amazon.device.ads): keeps the app key.
package com.amazon.device.ads;

public final class AdRegistration {
    static String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
