// Stand-in for Vungle's privacy settings.
package com.vungle.ads;

public class VunglePrivacySettings {
    public static Boolean coppa;
    public static Boolean gdpr;
    public static String gdprMessageVersion;

    public static void setCOPPAStatus(boolean status) {
        coppa = status;
    }

    public static void setGDPRStatus(boolean status, String messageVersion) {
        gdpr = status;
        gdprMessageVersion = messageVersion;
    }
}
