// Stand-in for the Vungle SDK's privacy settings.
package com.vungle.ads;

public class VunglePrivacySettings {

    /** Privacy settings shape ad requests; the stand-in makes none, so there is nothing to apply them to. */
    public static void setCOPPAStatus(boolean isUserCoppa) {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
    }
}
