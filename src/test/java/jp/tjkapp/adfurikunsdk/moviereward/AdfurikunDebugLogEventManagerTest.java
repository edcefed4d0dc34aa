/*
 * Loads one slot under a default ad info that turns on DEBUG events, a debug log length limit of
 * 100 and network monitoring at a sampling rate of 100. It then checks what AdfNetworkMonitoring
 * was started with. A second slot loaded afterwards produces debug logs, which the test reads back
 * from the DEBUG events the server received, filtered to that slot's app ID.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import org.junit.After;
import static adservice.AdServiceServer.adInfo;
import static adservice.AdServiceServer.detail;
import static adservice.AdServiceServer.json;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.MAIO;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.events;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.load;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adservice.AdServiceServer;
import jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** What the ad info turns on when it arrives: debug log events within its length limit, and network monitoring. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunDebugLogEventManagerTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }


    /**
     * APP_ID turns logging on, but only OTHER_APP_ID's lines are checked, so lines from the first
     * load never mix in.
     */
    private static final String APP_ID = "0123456789abcdef0123d0c6";
    private static final String OTHER_APP_ID = "0123456789abcdef0123456b";

    /** The debug logs sent for OTHER_APP_ID, oldest first. */
    private static List<String> debugLogs() {
        List<String> logs = new ArrayList<>();
        for (JSONObject event : SdkTestSupport.events("DEBUG")) {
            if (OTHER_APP_ID.equals(event.optJSONObject("app").optString("id"))) {
                // The ext.result of each event holds one entry of log text.
                logs.add(event.optJSONObject("event").optJSONObject("ext").optString("result"));
            }
        }
        return logs;
    }

    @Test
    public void debugLogsGoOutInChunksOfTheAdInfoLimitAndMonitoringStarts() throws Exception {
        AdServiceServer.start();
        AdServiceServer.reset();
        AdServiceServer.defaultAdInfo = adInfo(detail("6004", 100, MAIO)).put("events", events("DEBUG", 1))
                .put("config", json("adnw_timeout", 5, "debug_log_max_length", 100, "debug_log_send_only_wifi", 0,
                        "network_monitoring_enable", 1, "network_monitoring_sampling_rate", 100));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        load(activity, APP_ID);
        // Monitoring must have been started with the app ID, the tracking ID and the SDK version,
        // in that order.
        assertEquals(Arrays.asList(APP_ID, FileUtil.Companion.getAdfTrackingId(), AdfurikunSdk.INSTANCE.getVersion()),
                AdfNetworkMonitoring.startedWith);

        // debug logs are on now: another slot's lines are "load called", the ad info response (over the limit), its code
        AdfurikunMovieReward other = new AdfurikunMovieReward(OTHER_APP_ID, activity, true);
        other.load();
        waitUntil(other::isPrepared);
        // Moving the clock 10 seconds lets the queued debug logs be sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        waitUntil(() -> debugLogs().size() == 2);
        // matches needs the whole string to match, so the first entry holds the load-called line
        // alone, ended by a line break.
        assertTrue(debugLogs().get(0).matches("[-0-9]+ [:.0-9]+ load called\\R"));
        // (?s) lets .* cross line breaks, so the response text and its code line arrive together
        // in the second entry.
        assertTrue(debugLogs().get(1).matches("(?s)[-0-9]+ [:.0-9]+ getInfo response\\. \\{.*getInfo response code: 200.*"));
    }
}
