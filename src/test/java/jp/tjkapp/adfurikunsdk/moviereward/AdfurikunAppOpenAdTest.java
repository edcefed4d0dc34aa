/*
 * Each test registers the ad info for one app ID with the local ad service server, then loads an
 * app-open ad with a listener that plays it the moment it is prepared. It then waits on the calls
 * list, where every callback appends one entry. A successful test expects exactly prepared, start
 * and close for one network key, after which the ad is no longer prepared. The failure tests check
 * the error type for a load timeout, a play cap, an ad info with no networks, and a timeout that
 * fires while the worker's start still waits on the main thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static adservice.AdServiceServer.detail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adservice.AdServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The app-open ad as an app uses it: create, load with a timeout, play once prepared, listen, destroy. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunAppOpenAdTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    /**
     * All tests use this one slot, so serve replaces its ad info each time.
     */
    private static final String APP_ID = "0123456789abcdef0a0e0a0d";

    /**
     * It is written by the listener and read by the polling waits, so a copy-on-write list
     * tolerates reads during writes.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Activity activity;
    private AdfurikunAppOpenAd appOpenAd;

    @Before
    public void setUp() throws Exception {
        activity = (Activity) SdkTestSupport.screen().getContext();
    }

    @After
    public void tearDown() {
        if (appOpenAd != null) {
            appOpenAd.destroy();
        }
    }

    /** The ad info of an app-open slot (banner kind 27) with these networks, the heaviest first. */
    private static JSONObject serve(JSONObject... details) throws Exception {
        JSONObject info = AdServiceServer.adInfo(details).put("banner_kind", 27);
        // Because it is stored under APP_ID, the server answers this slot's ad info request with
        // it.
        AdServiceServer.adInfos.put(APP_ID, info);
        return info;
    }

    private void load(long timeout) {
        // Each load builds a new ad and replaces the field, so tearDown destroys only the last
        // one.
        appOpenAd = new AdfurikunAppOpenAd(APP_ID, activity);
        appOpenAd.setAdfurikunAppOpenAdListener(new AdfurikunAppOpenAdListener() {
            @Override
            public void onPrepareSuccess(String appId) {
                calls.add("prepared");
                // Playing straight from the prepare callback means every successful load also
                // plays.
                appOpenAd.play(activity);
            }

            @Override
            public void onPrepareFailure(String appId, AdfurikunMovieError error) {
                calls.add("failed " + error.getErrorType());
            }

            @Override
            public void onStartPlaying(AppOpenAdData data) {
                calls.add("start " + data.getAdnetworkKey());
            }

            @Override
            public void onFailedPlaying(AppOpenAdData data, AdfurikunMovieError error) {
                calls.add("play failed " + data.getAdnetworkKey());
            }

            @Override
            public void onAdClose(AppOpenAdData data) {
                calls.add("close " + data.getAdnetworkKey());
            }
        });
        appOpenAd.load(timeout);
    }

    private void assertPlayed(String adNetworkKey) throws Exception {
        // Waits for the close, then requires the whole sequence, so an extra or missing callback
        // fails the test.
        SdkTestSupport.waitUntil(() -> calls.contains("close " + adNetworkKey));
        assertEquals(Arrays.asList("prepared", "start " + adNetworkKey, "close " + adNetworkKey), calls);
        assertFalse(appOpenAd.isPrepared());
    }

    @Test
    public void adMob() throws Exception {
        serve(detail("6019", 100, "ad_unit_id", "unit"));
        load(5000);
        assertPlayed("6019");
    }

    @Test
    public void mintegralShowsTheSplashInItsOwnScreen() throws Exception {
        serve(detail("6120", 100, "app_key", "key", "app_id", "app", "placement_id", "placement", "unit_id", "unit"));
        load(5000);
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] started = new Intent[1];
        SdkTestSupport.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Robolectric only records the started intent, so the test builds and starts the splash
        // activity itself from that intent.
        Activity splash = Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, started[0]).setup().get();
        assertPlayed("6120");
        // Closing the ad finishes its own screen.
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void pangle() throws Exception {
        serve(detail("6090", 100, "appid", "app", "ad_slot_id", "slot"));
        load(5000);
        assertPlayed("6090");
    }

    @Test
    public void loadNotDoneInTimeFailsOutOfStock() throws Exception {
        serve(detail("6019", 100, "ad_unit_id", "unit"));
        // A 1 ms timeout ends the load before it can succeed, which is reported as OUT_OF_STOCK.
        load(1);
        SdkTestSupport.waitUntil(() -> !calls.isEmpty());
        assertEquals("failed " + AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK, calls.get(0));
        assertFalse(appOpenAd.isPrepared());
    }

    @Test
    public void networkThatCannotLoadIsPassedForTheNext() throws Exception {
        // The heavier AdMob entry has a blank unit ID, so its load fails and Pangle, with weight
        // 50, is tried and played.
        serve(detail("6019", 100, "ad_unit_id", " "), detail("6090", 50, "appid", "app", "ad_slot_id", "slot"));
        load(5000);
        assertPlayed("6090");
    }

    @Test
    public void loadOverTheDailyPlayCapFails() throws Exception {
        // A playback_frequency of 1 allows one play. The second load fails with EXCEED_FREQUENCY,
        // which appears as the fourth entry after prepared, start and close.
        serve(detail("6090", 100, "appid", "app", "ad_slot_id", "slot")).getJSONObject("config").put("playback_frequency", 1);
        load(5000);
        assertPlayed("6090");
        appOpenAd.load(5000);
        SdkTestSupport.waitUntil(() -> calls.size() > 3);
        assertEquals("failed " + AdfurikunMovieError.MovieErrorType.EXCEED_FREQUENCY, calls.get(3));
    }

    @Test
    public void adInfoWithoutNetworksFailsAndTheNextLoadRunsAgain() throws Exception {
        // With no network details the load fails with NO_AD_NETWORK. The second load must also run
        // and fail, not stay stuck after the first failure.
        serve();
        load(5000);
        SdkTestSupport.waitUntil(() -> !calls.isEmpty());
        appOpenAd.load(5000);
        SdkTestSupport.waitUntil(() -> calls.size() > 1);
        assertEquals(Arrays.asList("failed NO_AD_NETWORK", "failed NO_AD_NETWORK"), calls);
    }

    @Test
    public void timeoutWhileTheMainThreadStartsTheWorkerFailsOnce() throws Exception {
        serve(detail("6019", 100, "ad_unit_id", "unit"));
        load(5000);
        assertPlayed("6019"); // the ad info is cached now, so the next load posts its worker's start at once
        calls.clear();
        // Runs the leftover main-thread tasks, so the next runOneTask runs the load itself.
        shadowOf(Looper.getMainLooper()).idle();
        appOpenAd.load(100);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the load starts; the worker's start waits on the main thread
        // Sleeps twice the 100 ms timeout in real time.
        Thread.sleep(200); // past the deadline
        // Moves the Robolectric clock as well, so the timeout task scheduled on that clock falls
        // due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200)); // the timeout's task is due on its thread
        Thread.sleep(300);
        SdkTestSupport.waitUntil(() -> !calls.isEmpty());
        // Gives extra time for a second failure to show up if the timeout fired twice.
        Thread.sleep(200);
        // Lets the waiting worker start run now, after the timeout; it must not add a second
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one OUT_OF_STOCK and nothing else.
        assertEquals(Arrays.asList("failed " + AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK), calls);
    }
}
