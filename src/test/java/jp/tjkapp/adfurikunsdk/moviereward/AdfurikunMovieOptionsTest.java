/*
 * Checks that options set on the shared AdfurikunMovieOptions instance reach the ad networks' own
 * settings and steer the waterfall. The privacy test sets three options, has AdNetworkSetting
 * apply them to AppLovin and Unity Ads, then compares what those settings hold. The region test
 * serves two networks whose ja and en weights are opposite and checks which one plays. Every test
 * shares the options object, so tearDown puts each option back after each test.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static adservice.AdServiceServer.json;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.MAIO;
import static jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtilityTest.playedNetwork;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.HashMap;
import java.util.Map;

import adservice.AdServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The options an app sets, as the networks' settings and the SDK's waterfall see them. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunMovieOptionsTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    private final AdfurikunMovieOptions options = AdfurikunMovieOptions.INSTANCE;

    /**
     * Runs after each test so a value set here cannot change how a later test loads: three options
     * go back to null and the region goes back to DEVICE.
     */
    @After
    public void tearDown() {
        options.setChildDirected(null);
        options.setGoogleFamiliesPolicy(null);
        options.setHasUserConsentInSDK(null);
        options.setRegion(AdfurikunSdk.Region.DEVICE);
    }

    @Test
    public void privacyOptionsReachTheNetworks() {
        // Cleared first, so the map compare below sees only what setUnityAds commits in this test.
        MediationMetaData.committed.clear();
        options.setChildDirected(true);
        options.setGoogleFamiliesPolicy(true);
        options.setHasUserConsentInSDK(false);
        // The options are set before these calls, because these calls are what pass them on to
        // each network's settings.
        AdNetworkSetting.setAppLovin(new AppLovinSdk(), false);
        AdNetworkSetting.setUnityAds(RuntimeEnvironment.getApplication(), false);

        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent);
        Map<String, Object> unity = new HashMap<>();
        unity.put("privacy.mode", "app");
        unity.put("user.nonbehavioral", false);
        unity.put("gdpr.consent", false);
        // The whole map is compared, so any extra key committed to Unity fails the test.
        assertEquals(unity, MediationMetaData.committed);
    }

    /**
     * Builds one network entry with its own ja and en weights and maio's parameters. For example,
     * detail("6004", 0, 100) weighs 0 in ja and 100 in en.
     */
    private static JSONObject detail(String adNetworkKey, int ja, int en) {
        return json("adnetwork_key", adNetworkKey, "user_ad_id", "ad-" + adNetworkKey, "weight", json("ja", ja, "en", en),
                "delivery_weight_mode", json("ja", 0, "en", 0), "param", json((Object[]) MAIO));
    }

    @Test
    public void regionPicksTheWeightsOfTheWaterfall() throws Exception {
        AdServiceServer.start();
        AdServiceServer.reset();
        // 6004 weighs 0 in ja and 100 in en, and 6100 is the reverse, so with the JAPAN region
        // only 6100 can be picked.
        AdServiceServer.defaultAdInfo = AdServiceServer.adInfo(detail("6004", 0, 100), detail("6100", 100, 0));
        options.setRegion(AdfurikunSdk.Region.JAPAN);
        assertEquals("6100", playedNetwork(Robolectric.buildActivity(Activity.class).setup().get(), "0123456789abcdef01230b70"));
    }
}
