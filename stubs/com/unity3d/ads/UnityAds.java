// Stand-in for Unity Ads' UnityAds (com.unity3d.ads): the stand-in writes no debug log.
package com.unity3d.ads;

public class UnityAds {

    public static void setDebugMode(boolean debugMode) {
    }

    public static String getVersion() {
        return "0.0.0-stub";
    }
}
