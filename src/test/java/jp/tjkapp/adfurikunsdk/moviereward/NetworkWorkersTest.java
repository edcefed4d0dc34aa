/*
 * Loads and plays a rewarded ad through several network workers, each named alone in its ad info,
 * and checks the listener's calls. loadAndPlay serves the ad info under its own app id and builds
 * an AdfurikunMovieReward on a fresh activity. It loads the ad, plays it only if prepared, and
 * destroys it before returning the calls in order. The IronSource test drives two workers by hand
 * to check that two instances keep their callbacks apart. A vendor's load error must surface as
 * the slot's prepare failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import org.junit.After;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static adservice.AdServiceServer.detail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adservice.AdServiceServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A rewarded ad loads and plays through each network worker that the ad info names; a vendor's load error fails the load. */
@RunWith(RobolectricTestRunner.class)
public class NetworkWorkersTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    /**
     * The full sequence for an ad that is loaded, played to the end, and closed with a reward.
     */
    private static final List<String> PLAYED = Arrays.asList("prepared", "start", "finish", "close rewarded");

    @Before
    public void setUp() throws Exception {
        AdServiceServer.start();
        AdServiceServer.reset();
    }


    /** Loads a rewarded ad for an app id whose ad info names only the given network, plays it when prepared, and returns the listener's calls. */
    private static List<String> loadAndPlay(String appId, JSONObject network) throws Exception {
        AdServiceServer.adInfos.put(appId, AdServiceServer.adInfo(network));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdfurikunMovieReward reward = new AdfurikunMovieReward(appId, activity, true);
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each callback appends one string, so the returned list shows the order in which the
        // callbacks arrived.
        reward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
            public void onPrepareSuccess(boolean isManualMode) { calls.add("prepared"); }
            public void onPrepareFailure(AdfurikunMovieError error) {
                // Only the first network error is formatted, as error type, network key and
                // message, for example "failure OUT_OF_STOCK 6190: invalid placement id: 0".
                AdNetworkError first = error.getAdNetworkErrorList().get(0);
                calls.add("failure " + error.getErrorType() + " " + first.getAdNetworkKey() + ": " + first.getErrorMessage());
            }
            public void onStartPlaying(MovieRewardData data) { calls.add("start"); }
            public void onFinishedPlaying(MovieRewardData data) { calls.add("finish"); }
            public void onFailedPlaying(MovieRewardData data, AdfurikunMovieError error) { calls.add("play failed"); }
            public void onAdClose(MovieRewardData data, boolean isRewarded) { calls.add(isRewarded ? "close rewarded" : "close"); }
        });
        reward.load();
        waitUntil(() -> !calls.isEmpty());
        // A failed load skips play, so in that case the list holds the failure alone.
        if (reward.isPrepared()) {
            reward.play();
            // The wait stops at a close, rewarded or not, or at a play failure, so a failed play
            // cannot hang the test.
            waitUntil(() -> calls.get(calls.size() - 1).startsWith("close") || calls.contains("play failed"));
        }
        // onDestroy runs on every path before the calls are returned.
        reward.onDestroy();
        return calls;
    }

    @Test
    public void mintegral() throws Exception {
        assertEquals(PLAYED, loadAndPlay("mintegral1", detail("6120", 100, "app_key", "key", "app_id", "100", "placement_id", "200", "unit_id", "300")));
    }

    @Test
    public void inMobi() throws Exception {
        assertEquals(PLAYED, loadAndPlay("inmobi1", detail("6190", 100, "account_id", "account", "placement_id", "1234")));
    }

    @Test
    public void ironSource() throws Exception {
        assertEquals(PLAYED, loadAndPlay("ironsource1", detail("6110", 100, "app_key", "key", "instance_id", "1")));
    }

    /** Two IronSource instances: one plays while the other loads; each worker hears only its own instance. */
    @Test
    public void ironSourceLoadsWhileAnotherInstancePlays() throws Exception {
        SdkTestSupport.screen();
        // These are two IronSource instances, a under key 6110 and b under 6111, both with the
        // same app key.
        AdServiceServer.adInfos.put("ironsource2", AdServiceServer.adInfo(
                detail("6110", 100, "app_key", "key", "instance_id", "a"), detail("6111", 100, "app_key", "key", "instance_id", "b")));
        // The same 12 goes to GetInfo, the mediator, and each worker's init.
        GetInfo getInfo = new GetInfo("ironsource2", "ua", 12, "s");
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        waitUntil(() -> getInfo.getAdInfo() != null);
        BaseMediatorCommon mediator = new BaseMediatorCommon("ironsource2", 12);
        mediator.setMGetInfo(getInfo);
        List<String> calls = new CopyOnWriteArrayList<>();
        List<AdNetworkWorker> workers = new ArrayList<>();
        for (AdInfoDetail detail : getInfo.getAdInfo().getAdInfoDetailArray()) {
            // Both details get an AdNetworkWorker_IronSource whatever their key, so both keys run
            // through the same worker class.
            AdNetworkWorker worker = new AdNetworkWorker_IronSource(detail.getAdNetworkKey());
            worker.init(detail, mediator, 12, "ua", new AdNetworkWorker.WorkerListener() {
                // Each entry is prefixed with the receiving worker's own key, so a callback
                // delivered to the wrong worker shows up as a wrong key in the list.
                public void onPrepareSuccess(AdNetworkWorker w) { calls.add(w.getAdNetworkKey() + " prepared"); }
                public void onLoadFail(AdNetworkWorker w, AdNetworkError error) { calls.add(w.getAdNetworkKey() + " load failed"); }
                public void onStartPlaying(AdNetworkWorker w) { calls.add(w.getAdNetworkKey() + " start"); }
                public void onFinishPlaying(AdNetworkWorker w) { calls.add(w.getAdNetworkKey() + " finish"); }
                public void onAdClose(AdNetworkWorker w, boolean isRewarded) { calls.add(w.getAdNetworkKey() + " close"); }
                public void onFailedPlaying(AdNetworkWorker w, AdfurikunMovieError error) { calls.add(w.getAdNetworkKey() + " play failed"); }
            });
            workers.add(worker);
        }
        String first = workers.get(0).getAdNetworkKey(), second = workers.get(1).getAdNetworkKey();
        workers.get(0).preload();
        // The second preload starts only after the first worker is prepared, and play then starts
        // on the first worker right after the second preload begins.
        waitUntil(() -> calls.size() == 1);
        workers.get(1).preload();
        workers.get(0).play();
        waitUntil(() -> calls.size() == 5);
        // Exactly five calls arrive in this order: the second worker is prepared before the first
        // starts playing, and only the first worker reports start, finish and close.
        assertEquals(Arrays.asList(first + " prepared", second + " prepared", first + " start", first + " finish", first + " close"), calls);
        workers.forEach(AdNetworkWorker::destroy);
    }

    @Test
    public void fyber() throws Exception {
        assertEquals(PLAYED, loadAndPlay("fyber1", detail("6140", 100, "app_id", "100", "placement_id", "200")));
    }

    @Test
    public void amoAd() throws Exception {
        assertEquals(PLAYED, loadAndPlay("amoad1", detail("6010", 100, "sid", "sid1")));
    }

    @Test
    public void vendorLoadErrorReachesPrepareFailure() throws Exception {
        // A placement id of 0 makes the InMobi load fail, and that error reaches onPrepareFailure
        // as OUT_OF_STOCK with the vendor's message.
        assertEquals(Arrays.asList("failure OUT_OF_STOCK 6190: invalid placement id: 0"),
                loadAndPlay("inmobi2", detail("6190", 100, "account_id", "account", "placement_id", "0")));
    }
}
