// Stand-in for the Pangle SDK entry point (version only).
package com.bytedance.sdk.openadsdk.api.init;

public class PAGSdk {
    public static String getSDKVersion() {
        return "6.2.0.0";
    }
}
