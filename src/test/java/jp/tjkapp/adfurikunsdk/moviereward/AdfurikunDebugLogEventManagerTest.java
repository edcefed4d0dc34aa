package jp.tjkapp.adfurikunsdk.moviereward;

import static adservice.AdServiceServer.adInfo;
import static adservice.AdServiceServer.detail;
import static adservice.AdServiceServer.json;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.MAIO;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.events;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.load;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMaxRewardTest.APP_ID;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMaxRewardTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import adservice.AdServiceServer;
import jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** What the ad info turns on when it arrives: debug log events within its length limit, and network monitoring. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunDebugLogEventManagerTest {

    private static String debugLog(int i) throws Exception {
        return AdServiceServer.events("DEBUG").get(i).getJSONObject("event").getJSONObject("ext").getString("result");
    }

    @Test
    public void debugLogsGoOutInChunksOfTheAdInfoLimitAndMonitoringStarts() throws Exception {
        AdServiceServer.start();
        AdServiceServer.reset();
        AdServiceServer.defaultAdInfo = adInfo(detail("6004", 100, MAIO)).put("events", events("DEBUG", 1))
                .put("config", json("adnw_timeout", 5, "debug_log_max_length", 100, "debug_log_send_only_wifi", 0,
                        "network_monitoring_enable", 1, "network_monitoring_sampling_rate", 100));
        load(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Arrays.asList(APP_ID, FileUtil.Companion.getAdfTrackingId(), AdfurikunSdk.INSTANCE.getVersion()),
                AdfNetworkMonitoring.startedWith);

        // the lines so far: maybe "load called", the ad info response (longer than the limit), its response code
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        waitUntil(() -> AdServiceServer.events("DEBUG").size() == 2);
        assertTrue(debugLog(0).getBytes(StandardCharsets.UTF_8).length <= 100);
        assertTrue(debugLog(1), debugLog(1).matches("(?s)[-0-9]+ [:.0-9]+ getInfo response\\. \\{.*getInfo response code: 200.*"));
    }
}
