// Stand-in for the Five SDK entry point (version only).
package com.five_corp.ad;

public class FiveAd {
    public static int getSdkVersion() {
        return 20240101;
    }
}
