/*
 * Drives the rewarded adapter the way MAX would: it is created by reflection, initialized, asked
 * to load for a placement ID equal to the slot's app ID, then asked to show. Init and every MAX
 * callback append to the calls list, and each test compares the whole list, which starts with the
 * init success in every case. The two failure tests check results that come back at once, without
 * waiting. The last test plays the SDK's own movie ad, leaves it early and checks that no reward
 * is reported.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import org.junit.After;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.VideoView;

import adservice.AdServiceServer;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The MAX custom adapter, driven as MAX drives it: built by class name, initialized, load, show. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunMaxRewardTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    /**
     * Used as the MAX placement ID, which the adapter loads as the slot of this app ID.
     */
    static final String APP_ID = "0123456789abcdef01234567";

    /**
     * Filled by adapter callbacks and read by waitUntil, hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Activity activity;

    private final MaxRewardedAdapterListener maxListener = new MaxRewardedAdapterListener() {
        @Override public void onRewardedAdLoaded() { calls.add("loaded"); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { calls.add("load failed " + error); }
        @Override public void onRewardedAdDisplayed() { calls.add("displayed"); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { calls.add("display failed " + error); }
        @Override public void onUserRewarded(MaxReward reward) { calls.add("rewarded"); }
        @Override public void onRewardedAdHidden() { calls.add("hidden"); }
    };

    @Before
    public void setUp() throws Exception {
        activity = (Activity) SdkTestSupport.screen().getContext();
    }


    private MaxRewardedAdapter adapter() throws Exception {
        // The adapter needs a public constructor that takes an AppLovinSdk.
        MaxRewardedAdapter adapter = (MaxRewardedAdapter) Class.forName("jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMaxReward")
                .getConstructor(AppLovinSdk.class).newInstance(new AppLovinSdk());
        // The init callback records its status, for example init INITIALIZED_SUCCESS.
        adapter.initialize(new MaxAdapterInitializationParameters(), activity, (status, message) -> calls.add("init " + status));
        return adapter;
    }

    private static MaxAdapterResponseParameters placement(String id) {
        // A placement with the given ID and no server parameters.
        return new MaxAdapterResponseParameters(id, new HashMap<>());
    }

    @Test
    public void loadsAndShowsTheMovieReward() throws Exception {
        MaxRewardedAdapter adapter = adapter();
        adapter.loadRewardedAd(placement(APP_ID), activity, maxListener);
        waitUntil(() -> calls.contains("loaded"));
        adapter.showRewardedAd(placement(APP_ID), activity, maxListener);
        waitUntil(() -> calls.contains("hidden"));
        // The reward callback comes between displayed and hidden.
        assertEquals(Arrays.asList("init INITIALIZED_SUCCESS", "loaded", "displayed", "rewarded", "hidden"), calls);
    }

    @Test
    public void blankPlacementIsBadRequest() throws Exception {
        adapter().loadRewardedAd(placement(" "), activity, maxListener);
        // Asserted without waiting: a blank placement is rejected within the load call.
        assertEquals(Arrays.asList("init INITIALIZED_SUCCESS", "load failed " + MaxAdapterError.BAD_REQUEST), calls);
    }

    @Test
    public void showBeforeTheLoadEndsIsAdNotReady() throws Exception {
        MaxRewardedAdapter adapter = adapter();
        adapter.loadRewardedAd(placement(APP_ID), activity, maxListener);
        adapter.showRewardedAd(placement(APP_ID), activity, maxListener);
        // The show comes while the load is still running, so it fails with AD_NOT_READY at once,
        // and loaded arrives only later.
        assertEquals(Arrays.asList("init INITIALIZED_SUCCESS", "display failed " + MaxAdapterError.AD_NOT_READY), calls);
        waitUntil(() -> calls.contains("loaded")); // no ad info fetch left running into the next test
    }

    @Test
    public void adClosedBeforeItsEndGivesNoReward() throws Exception {
        // Network key 9998 with weight 100; its param gets movie content below.
        JSONObject ownAd = AdServiceServer.detail("9998", 100);
        JSONArray movie = new JSONArray().put(SdkTestSupport.mediaUrl("movie.mp4"));
        // The same movie and end card are given for ja and en, so either language finds content.
        ownAd.getJSONObject("param").put("is_image_contents", "0").put("ja", movie).put("en", movie)
                .put("endcard_image_url_ja", SdkTestSupport.mediaUrl("endcard.png")).put("endcard_image_url_en", SdkTestSupport.mediaUrl("endcard.png"));
        AdServiceServer.adInfos.put(APP_ID, AdServiceServer.adInfo(ownAd));
        MaxRewardedAdapter adapter = adapter();
        adapter.loadRewardedAd(placement(APP_ID), activity, maxListener);
        waitUntil(() -> calls.contains("loaded"));
        adapter.showRewardedAd(placement(APP_ID), activity, maxListener);
        // Waits until the adapter has started an activity, then builds that activity from its
        // intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<AdfurikunRewardAd> screen = Robolectric.buildActivity(AdfurikunRewardAd.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The movie view is found by its tag under the content view.
        VideoView video = screen.get().findViewById(android.R.id.content).findViewWithTag("adfurikun_contents");
        // Calls the prepared listener directly, as the player would once the movie is ready.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        screen.get().finish(); // the user leaves the movie before its end
        // Runs the rest of the screen's lifecycle after finish; the hidden callback is awaited
        // next.
        screen.pause().stop().destroy();
        waitUntil(() -> calls.contains("hidden"));
        // There is no rewarded entry: leaving early gives only displayed and hidden.
        assertEquals(Arrays.asList("init INITIALIZED_SUCCESS", "loaded", "displayed", "hidden"), calls);
    }
}
