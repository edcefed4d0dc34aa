// Stand-in for the Vungle SDK entry point (version only).
package com.vungle.ads;

public class VungleAds {
    public static String getSdkVersion() {
        return "7.4.0";
    }
}
