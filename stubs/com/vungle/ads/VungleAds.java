// Stand-in for the Vungle SDK's entry point (initialisation and version; no network).
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VungleAds {

    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /** Nothing has to be fetched, so initialisation reports success on the main thread. */
    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onSuccess();
        });
    }

    public static String getSdkVersion() {
        return "0.0.0-stub";
    }
}
