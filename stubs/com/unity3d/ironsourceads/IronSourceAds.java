// Stand-in for the ironSource Ads entry point (metadata and consent).
package com.unity3d.ironsourceads;

import java.util.HashMap;
import java.util.Map;

public class IronSourceAds {
    public static final Map<String, String> metaData = new HashMap<>();
    public static Boolean consent;

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }
}
