// Stand-in for the Mintegral SDK's implementation class (configuration and initialisation; no network).
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("app_key", appKey);
        return map;
    }

    /** Nothing has to be fetched, so initialisation reports success on the main thread. */
    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }

    /** Privacy settings shape ad requests; the stand-in makes none, so there is nothing to apply them to. */
    public void setCoppaStatus(Context context, boolean isChildDirected) {
    }

    public void setConsentStatus(Context context, int consent) {
    }
}
