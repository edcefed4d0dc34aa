// Stand-in for the Fyber Marketplace SDK entry point (version and privacy settings).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static boolean coppa;
    public static boolean child;
    public static Boolean gdprConsent;

    public static String getVersion() {
        return "8.3.0";
    }

    public static void currentAudienceAppliesToCoppa() {
        coppa = true;
    }

    public static void currentAudienceIsAChild() {
        child = true;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }
}
