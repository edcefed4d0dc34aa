// Stand-in for the IronSource SDK's utilities (version).
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {

    public static String getSDKVersion() {
        // A fixed string here; IronSource returns its actual SDK version.
        return "0.0.0-stub";
    }
}
