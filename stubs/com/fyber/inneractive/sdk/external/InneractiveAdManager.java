// Stand-in for the Fyber Marketplace SDK's entry point (initialisation, settings, version; no network).
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {

    /** Nothing has to be fetched, so initialisation reports success on the main thread. */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    /**
     * A fixed value, unlike the SDK, which returns its own version.
     */
    public static String getVersion() {
        return "0.0.0-stub";
    }

    /** No video plays, so there is no sound to mute. */
    public static void setMuteVideo(boolean mute) {
    }

    /** Privacy settings shape ad requests; the stand-in makes none, so there is nothing to apply them to. */
    public static void currentAudienceAppliesToCoppa() {
    }

    public static void currentAudienceIsAChild() {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }
}
