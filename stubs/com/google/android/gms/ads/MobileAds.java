// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): holds the request configuration.
package com.google.android.gms.ads;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Read by the SDK through reflection. */
    public static String getVersion() {
        return "0.0.0-stub";
    }
}
