// Stand-in for Five's FiveAd (com.five_corp.ad): no network; initialisation succeeds at once.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {
    private static final FiveAd SINGLETON = new FiveAd();
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Ignores the context and config and only sets the flag.
     */
    public static synchronized void initialize(Context context, FiveAdConfig config) {
        initialized = true;
    }

    public static FiveAd getSingleton() {
        return SINGLETON;
    }

    public String getVersion() {
        return "0.0.0-stub";
    }

    public static String getSdkVersion() {
        return "0.0.0-stub";
    }

    public static String getSdkSemanticVersion() {
        return "0.0.0-stub";
    }
}
