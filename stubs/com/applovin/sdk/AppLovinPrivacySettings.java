// Stand-in for AppLovin's AppLovinPrivacySettings (com.applovin.sdk): the stand-in collects no data, so consent changes nothing.
package com.applovin.sdk;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent) {
    }
}
