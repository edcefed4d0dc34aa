// Stand-in for the InMobi SDK entry point (version, privacy and log settings).
package com.inmobi.sdk;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel { NONE, DEBUG }

    public static Boolean ageRestricted;
    public static JSONObject gdprConsent;
    public static LogLevel logLevel = LogLevel.NONE;

    public static String getVersion() {
        return "10.7.0";
    }

    public static void setIsAgeRestricted(boolean restricted) {
        ageRestricted = restricted;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
