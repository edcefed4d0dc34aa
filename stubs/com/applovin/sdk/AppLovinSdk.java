// Stand-in for AppLovin's AppLovinSdk (com.applovin.sdk): the host that MAX adapters are built with (new AppLovinSdk()).
package com.applovin.sdk;

public class AppLovinSdk {
    /**
     * A fixed value, unlike the real constant, which holds the SDK's own version.
     */
    public static final String VERSION = "0.0.0-stub";

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
