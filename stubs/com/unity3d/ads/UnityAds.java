// Stand-in for the Unity Ads entry point (version and debug mode).
package com.unity3d.ads;

public class UnityAds {
    public static boolean debugMode;

    public static String getVersion() {
        return "4.12.0";
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
}
