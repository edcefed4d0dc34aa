// Stand-in for the AppLovin SDK settings (debug flags only).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean creativeDebuggerEnabled;
    public boolean verboseLogging;

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
