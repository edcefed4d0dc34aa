// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer): no network; logged events are kept in memory.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {

    /** One event the app logged: its name and values (values empty when the app passed null). */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Every event logged since the process started, oldest first. */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public volatile String devKey;
    public volatile boolean started;
    private volatile boolean debugLog;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The conversion listener is dropped, so no conversion callback ever arrives, unlike the SDK,
     * which reports conversion data to it.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (this.devKey == null || !this.devKey.equals(devKey)) {
            listener.onError(0, "init was not called with this dev key");
            return;
        }
        started = true;
        listener.onSuccess();
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        Map<String, Object> copy = values == null ? new HashMap<>() : new HashMap<>(values);
        events.add(new Event(name, copy));
        if (debugLog) {
            Log.d("AppsFlyer", "logEvent " + name + " " + copy);
        }
        listener.onSuccess();
    }
}
