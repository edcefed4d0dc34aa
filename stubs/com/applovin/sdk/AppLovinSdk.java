// Stand-in for the AppLovin SDK entry point (version and settings only).
package com.applovin.sdk;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0";

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
