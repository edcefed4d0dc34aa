// Stand-in for AppLovin's AppLovinPrivacySettings (com.applovin.sdk): keeps the consent it is given.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    /** The consent last set; null until set. */
    public static volatile Boolean hasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
