// Stand-in for the optional network monitoring library that the ad SDK starts by name: it watches nothing and keeps what it was started with.
package jp.co.glossom.adfnetworkmonitoring;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class AdfNetworkMonitoring {
    /** The app id, tracking id and SDK version monitoring was started with; null until started. */
    public static volatile List<String> startedWith;

    public static void initialize(Context context, String appId, String adfTrackingId, String adfSdkVersion) {
        startedWith = Arrays.asList(appId, adfTrackingId, adfSdkVersion);
    }
}
