/*
 * Each test makes a debug call, loads a movie reward through the local ad service server, and
 * checks the result. It looks in the events the server received, filtered by app ID, or in the
 * files and saved preferences. The static helpers load, events and MAIO also serve
 * AdfurikunDebugLogEventManagerTest. forceStop runs after each test and turns off forced event
 * sending, so it does not reach later tests.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static adservice.AdServiceServer.adInfo;
import static adservice.AdServiceServer.detail;
import static adservice.AdServiceServer.json;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import adservice.AdServiceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug calls an app makes on the SDK: ad network information, forced events, caches, frequency. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunDebugUtilityTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    /**
     * Maio parameters as key-value pairs for detail.
     */
    static final String[] MAIO = {"media_id", "DemoMedia", "spot_id", "DemoSpot"};
    /** Slots of this class only: the SDK's event queue outlives a test, so events of earlier tests' slots may still arrive. */
    private static final String APP_ID = "0123456789abcdef0123d0b6";
    /**
     * A slot of its own, so its APP_INIT and AD_LOAD counts hold only this test's loads.
     */
    private static final String FORCE_APP_ID = "0123456789abcdef0123d0b7";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = (Activity) SdkTestSupport.screen().getContext();
    }

    @After
    public void tearDown() {
        AdfurikunDebugUtility.forceStop();
    }

    static AdfurikunMovieReward load(Activity activity, String appId) throws Exception {
        AdfurikunMovieReward reward = new AdfurikunMovieReward(appId, activity, true);
        reward.load();
        // Returns only once the slot is prepared.
        waitUntil(reward::isPrepared);
        return reward;
    }

    /** The events of the given type sent for the slot, oldest first. */
    static List<JSONObject> sent(String type, String appId) {
        // Keeps the events whose app.id is this slot, in the order the server stored them.
        return SdkTestSupport.events(type).stream().filter(e -> appId.equals(e.optJSONObject("app").optString("id"))).collect(Collectors.toList());
    }

    /** Loads and plays a movie reward; answers the key of the network that played. */
    static String playedNetwork(Activity activity, String appId) throws Exception {
        // Impressions already sent for the slot are counted first, so the new one sits at index
        // before.
        int before = sent("VIDEO_IMPRESSION", appId).size();
        AdfurikunMovieReward reward = load(activity, appId);
        reward.play();
        waitUntil(() -> sent("VIDEO_IMPRESSION", appId).size() > before);
        reward.onDestroy();
        // Reads the network key of the first new impression: with two earlier impressions, for
        // example, it is entry 2.
        return sent("VIDEO_IMPRESSION", appId).get(before).getJSONObject("event").getJSONObject("ext").getString("adnetwork_key");
    }

    /** Events of the given types and validity, pointing at the ad service stand-in. */
    static JSONArray events(Object... typeAndValid) {
        JSONArray array = new JSONArray();
        // Arguments come in type and validity pairs, and i + 1 < length drops a trailing odd item,
        // so SEVERE, 1, APP_INIT, 0 gives two events.
        for (int i = 0; i + 1 < typeAndValid.length; i += 2) {
            // Each event URL points at the server's /v1/event/ path for its type.
            array.put(json("type", typeAndValid[i], "url", "http://localhost:" + AdServiceServer.port + "/v1/event/" + typeAndValid[i],
                    "is_valid", typeAndValid[i + 1]));
        }
        return array;
    }

    static boolean severeSent(String text) {
        for (JSONObject event : SdkTestSupport.events("SEVERE")) {
            // Matches the text anywhere in the event's JSON.
            if (event.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adNetworkInformationDecidesTheNetworksUntilCleared() throws Exception {
        // 6004 has weight 100 and 6100 weight 50. The information set for 6100 makes it play
        // despite its lower weight, and once the information is cleared the heavier 6004 plays.
        AdServiceServer.defaultAdInfo = adInfo(detail("6004", 100, MAIO), detail("6100", 50, MAIO));
        HashMap<String, Integer> information = new HashMap<>();
        information.put("6100", 1);
        AdfurikunDebugUtility.setAdNetworkInformation(APP_ID, information);
        assertEquals("6100", playedNetwork(activity, APP_ID));
        // Setting the information also sends a SEVERE event with this text.
        waitUntil(() -> severeSent("adnetwork information is set."));

        AdfurikunDebugUtility.clearAdNetworkInformation(APP_ID);
        assertEquals("6004", playedNetwork(activity, APP_ID));
    }

    @Test
    public void forceSendEventSendsEventsTheAdInfoTurnsOffUntilForceStop() throws Exception {
        // APP_INIT has is_valid 0, so only forced sending lets it out; SEVERE and AD_LOAD are
        // valid.
        AdServiceServer.defaultAdInfo = adInfo(detail("6004", 100, MAIO)).put("events", events("SEVERE", 1, "APP_INIT", 0, "AD_LOAD", 1));
        AdfurikunDebugUtility.forceSendEvent();
        load(activity, FORCE_APP_ID);
        // Expects one APP_INIT for the forced load, plus a SEVERE event noting that force send is
        // on.
        waitUntil(() -> sent("APP_INIT", FORCE_APP_ID).size() == 1 && severeSent("force send event is on."));

        AdfurikunDebugUtility.forceStop();
        load(activity, FORCE_APP_ID);
        // The second load brings AD_LOAD to 2, but APP_INIT stays at 1 since sending is no longer
        // forced.
        waitUntil(() -> sent("AD_LOAD", FORCE_APP_ID).size() == 2);
        assertEquals(1, sent("APP_INIT", FORCE_APP_ID).size());
    }

    @Test
    public void removeAllCachesAndResetFrequencyDropWhatTheSdkSaved() throws Exception {
        load(activity, APP_ID);
        // The first load saves the ad info to this file.
        File cache = new File(FileUtil.Companion.getGetInfoFilePath(APP_ID));
        assertTrue(cache.exists());
        AdfurikunDebugUtility.removeAllCaches();
        assertFalse(cache.exists());

        SharedPreferences saved = activity.getSharedPreferences("adfurikun_file_util", Context.MODE_PRIVATE);
        // commit writes at once, so the keys are in place before resetFrequency runs.
        saved.edit().putInt("playback_frequency_" + APP_ID, 3).putString("inhouse_ad_last_imp_date", "20250101").commit();
        AdfurikunDebugUtility.resetFrequency();
        // Both the slot's play count and the last in-house impression date are removed.
        assertFalse(saved.contains("playback_frequency_" + APP_ID));
        assertFalse(saved.contains("inhouse_ad_last_imp_date"));
        // Each of the two calls also reports itself as a SEVERE event.
        waitUntil(() -> severeSent("removeAllCaches called") && severeSent("frequency is reset"));
    }
}
