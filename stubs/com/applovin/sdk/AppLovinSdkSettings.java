// Stand-in for AppLovin's AppLovinSdkSettings (com.applovin.sdk): the stand-in has no creative debugger and writes no log.
package com.applovin.sdk;

public class AppLovinSdkSettings {

    public void setCreativeDebuggerEnabled(boolean enabled) {
    }

    public void setVerboseLogging(boolean enabled) {
    }
}
