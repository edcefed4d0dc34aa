// Stand-in for the IronSource ads SDK's entry point (initialisation, settings, version; no network).
package com.unity3d.ironsourceads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.utils.IronSourceUtils;

public class IronSourceAds {

    public enum AdFormat { REWARDED, INTERSTITIAL, BANNER }

    /** Nothing has to be fetched, so initialisation reports success on the main thread. */
    public static void init(Activity activity, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }

    public static String getSdkVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    /** Privacy settings shape ad requests; the stand-in makes none, so there is nothing to apply them to. */
    public static void setMetaData(String key, String value) {
    }

    public static void setConsent(boolean consent) {
    }
}
