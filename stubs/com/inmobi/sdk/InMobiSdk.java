// Stand-in for the InMobi SDK's entry point (initialisation, settings, version; no network).
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {

    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel { NONE, DEBUG }

    private static volatile boolean initialized;

    /** Nothing has to be fetched, so initialisation reports success (no error) on the main thread. */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static String getVersion() {
        // A fixed string here; InMobi returns its actual SDK version.
        return "0.0.0-stub";
    }

    /** Privacy and log settings shape ad requests; the stand-in makes none, so there is nothing to apply them to. */
    public static void setIsAgeRestricted(boolean isAgeRestricted) {
    }

    public static void updateGDPRConsent(JSONObject consent) {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }
}
