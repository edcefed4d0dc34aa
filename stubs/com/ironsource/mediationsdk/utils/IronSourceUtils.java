// Stand-in for ironSource's utilities (version only).
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "8.4.0";
    }
}
