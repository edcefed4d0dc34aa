/*
 * Plays own ads (key 9998) and RTB ads (key 7001) through one AdfurikunMovieReward and checks what
 * the local ad service sees: media downloads, RTB requests, beacons, tracking calls and events.
 * load serves the given ad info under a fixed app id and loads the slot, creating the slot and its
 * recording listener on first use. playToEnd then opens the activity the slot starts, drives its
 * VideoView to completion, and closes it. Further tests pin the rules loading rests on: an own
 * ad's daily playback cap, RTB content already played, a failed end card download, and the digests
 * used for names.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adservice.AdServiceServer;
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own ads (key 9998) and RTB ads (keys 7...) through AdfurikunMovieReward, and the rules their loading rests on. */
@RunWith(RobolectricTestRunner.class)
public class OwnAndRtbAdTest {
    @After
    public void letTheSdkSettle() throws Exception {
        SdkTestSupport.settle();
    }

    private static final String APP_ID = "0123456789abcdef01234567";

    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds the network errors from every prepare failure; it accumulates across loads and is
     * never cleared.
     */
    private final List<AdNetworkError> loadErrors = new CopyOnWriteArrayList<>();
    private Activity host;
    private AdfurikunMovieReward reward;

    @Before
    public void setUp() throws Exception {
        // The slot's activity is the one that holds the screen container.
        host = (Activity) SdkTestSupport.screen().getContext();
    }

    @After
    public void tearDown() {
        // The slot is only destroyed if a test created it through load.
        if (reward != null) {
            reward.onDestroy();
        }
    }


    /** An own ad showing movie.mp4, then the end card, with the given extra parameters. */
    private static JSONObject ownAd(String endCard, String... params) throws Exception {
        // The own ad detail has one movie as its contents under both ja and en, is_image_contents
        // set to 0, and the same end card URL for both regions.
        JSONObject detail = AdServiceServer.detail("9998", 100, params);
        JSONArray contents = new JSONArray().put(SdkTestSupport.mediaUrl("movie.mp4"));
        detail.getJSONObject("param").put("is_image_contents", "0").put("ja", contents).put("en", contents)
                .put("endcard_image_url_ja", SdkTestSupport.mediaUrl(endCard))
                .put("endcard_image_url_en", SdkTestSupport.mediaUrl(endCard));
        return AdServiceServer.adInfo(detail);
    }

    private static JSONObject rtbAd() {
        return AdServiceServer.adInfo(AdServiceServer.detail("7001", 100, "content_id", "c1"));
    }

    /** Loads the slot with this ad info and waits for the load's result. */
    private void load(JSONObject adInfo) throws Exception {
        AdServiceServer.adInfos.put(APP_ID, adInfo);
        // Cleared before each load so calls shows only this load's result. The slot and listener
        // are reused if they already exist.
        calls.clear();
        if (reward == null) {
            reward = new AdfurikunMovieReward(APP_ID, host, true);
            reward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
                @Override public void onPrepareSuccess(boolean isManualMode) { calls.add("prepared"); }
                @Override public void onPrepareFailure(AdfurikunMovieError error) {
                    if (error.getAdNetworkErrorList() != null) loadErrors.addAll(error.getAdNetworkErrorList());
                    calls.add("failed " + error.getErrorType());
                }
                @Override public void onStartPlaying(MovieRewardData data) { calls.add("start"); }
                @Override public void onFinishedPlaying(MovieRewardData data) { calls.add("finish"); }
                @Override public void onFailedPlaying(MovieRewardData data, AdfurikunMovieError error) { calls.add("play failed"); }
                @Override public void onAdClose(MovieRewardData data, boolean isRewarded) { calls.add("close " + isRewarded); }
            });
        }
        reward.load();
        // Waits for the first callback, either prepared or failed.
        waitUntil(() -> !calls.isEmpty());
    }

    /** Plays the loaded ad: the screen the worker starts gets its movie prepared, played to the end, then closed. */
    private <T extends Activity> T playToEnd(Class<T> screenClass) throws Exception {
        // Cleared so the play's own callbacks start at index zero.
        calls.clear();
        reward.play();
        // The slot starts its screen through the host activity. Robolectric records that intent,
        // which is then built into a real activity below.
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        View root = screen.findViewById(android.R.id.content);
        VideoView video = root.findViewWithTag("adfurikun_contents");
        // The VideoView is found by tag, and its prepared and completion listeners are called
        // directly, as if the movie had loaded and reached its end.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // After completion the end card must be visible, and clicking the close view, also found
        // by tag, ends the screen.
        assertEquals(View.VISIBLE, root.findViewWithTag("adfurikun_end_card").getVisibility());
        root.findViewWithTag("adfurikun_close").performClick();
        // Waits for at least three calls (start, finish, close) before checking that the screen is
        // finishing.
        waitUntil(() -> calls.size() >= 3);
        assertTrue(screen.isFinishing());
        return screen;
    }

    /**
     * Waits for an event of this type, then reads the adnetwork_key from the ext object of the
     * first such event.
     */
    private static String eventKey(String type) throws Exception {
        waitUntil(() -> !SdkTestSupport.events(type).isEmpty());
        return SdkTestSupport.events(type).get(0).getJSONObject("event").getJSONObject("ext").getString("adnetwork_key");
    }

    @Test
    public void ownAdLoadsPlaysAndRewards() throws Exception {
        load(ownAd("endcard.png"));
        assertEquals(List.of("prepared"), calls);

        playToEnd(AdfurikunRewardAd.class);
        assertEquals(List.of("start", "finish", "close true"), calls);
        waitUntil(() -> !SdkTestSupport.events("VIDEO_CLOSE").isEmpty());
        assertEquals("9998", eventKey("VIDEO_IMPRESSION"));
        // The movie must have been fetched from the ad service's media path.
        assertTrue(AdServiceServer.requests.contains("GET /media/movie.mp4"));
    }

    @Test
    public void rtbAdLoadsPlaysAndSendsBeaconsAndTracking() throws Exception {
        AdServiceServer.rtbContents.put("c1", SdkTestSupport.rtbContent("movie.mp4", "endcard.png"));
        load(rtbAd());
        assertEquals(List.of("prepared"), calls);
        // The RTB content was requested by a POST naming the app id and the content id by the time
        // the slot was prepared.
        assertTrue(AdServiceServer.requests.contains("POST /v1/rtb/" + APP_ID + "/c1"));

        playToEnd(AdfurikunRTBAd.class);
        assertEquals(List.of("start", "finish", "close true"), calls);
        // Two beacons must be sent, the first naming content c1, and the close tracking call must
        // also arrive before the checks below run.
        waitUntil(() -> AdServiceServer.beacons.size() == 2 && AdServiceServer.requests.contains("GET /v1/rtb/tracking/close"));
        assertEquals("c1", AdServiceServer.beacons.get(0).getString("content_id"));
        // Each of these tracking types must have been requested as well.
        for (String type : new String[] {"loaded", "start", "complete", "creative_view"}) {
            assertTrue(type, AdServiceServer.requests.contains("GET /v1/rtb/tracking/" + type));
        }
        assertEquals("7001", eventKey("VIDEO_IMPRESSION"));
    }

    @Test
    public void ownAdStopsAtItsDailyPlaybackCapUntilTheDayChanges() throws Exception {
        // One play is counted for the user ad id ad-9998 before loading, and a playback_frequency
        // of 1 means that single count already reaches the cap.
        FileUtil.Companion.incrementInHouseAdFrequency("ad-9998");
        load(ownAd("endcard.png", "playback_frequency", "1"));
        assertEquals(List.of("failed OUT_OF_STOCK"), calls);
        // The capped ad is refused without its movie ever being downloaded.
        assertFalse(AdServiceServer.requests.contains("GET /media/movie.mp4"));

        // the count belongs to an earlier day: the ad loads again
        RuntimeEnvironment.getApplication().getSharedPreferences("adfurikun_file_util", Context.MODE_PRIVATE).edit()
                .putString("inhouse_ad_last_imp_date", "20000101").commit();
        // With the stored last impression date moved back, the count belongs to an earlier day, so
        // the same slot now loads the ad and reports it prepared.
        load(ownAd("endcard.png", "playback_frequency", "1"));
        assertEquals(List.of("prepared"), calls);
    }

    @Test
    public void rtbContentAlreadyPlayedIsNotRequestedAgain() throws Exception {
        AdServiceServer.rtbContents.put("c1", SdkTestSupport.rtbContent("movie.mp4", "endcard.png"));
        // Marking c1 as played for this app id before loading means the content is never
        // requested: no POST is sent, and the failure carries error code 2.
        FileUtil.Companion.saveRTBAdPlayedContentId(APP_ID, "c1");
        load(rtbAd());
        assertEquals(List.of("failed OUT_OF_STOCK"), calls);
        assertEquals(Integer.valueOf(2), loadErrors.get(0).getErrorCode());
        assertFalse(AdServiceServer.requests.contains("POST /v1/rtb/" + APP_ID + "/c1"));
    }

    @Test
    public void rtbAdWhoseEndCardFailsToDownloadDoesNotLoad() throws Exception {
        AdServiceServer.rtbContents.put("c1", SdkTestSupport.rtbContent("movie.mp4", "missing.png"));
        load(rtbAd());
        assertEquals(List.of("failed OUT_OF_STOCK"), calls);
        // Error code 7 is pinned for this case. The media requests show that the movie and then
        // the missing end card were each fetched once, in that order.
        assertEquals(Integer.valueOf(7), loadErrors.get(0).getErrorCode());
        assertEquals(new ArrayList<>(List.of("GET /media/movie.mp4", "GET /media/missing.png")),
                AdServiceServer.requests.stream().filter(r -> r.startsWith("GET /media/")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void digestsAndCacheNamesHashEveryUtf8ByteOfTheText() throws Exception {
        // The URL contains non-ASCII characters, which take several bytes each in UTF-8, so a hash
        // over anything less than every byte would give a different digest.
        String text = SdkTestSupport.mediaUrl("\u52d5\u753b.mp4");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The expected values come from MessageDigest over the UTF-8 bytes, zero-padded to 40 and
        // 64 hex digits so that a leading zero byte still matches.
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes))),
                GlossomAdsUtils.INSTANCE.convertToSHA1(text));
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))),
                GlossomAdsUtils.INSTANCE.convertToSHA256(text));
    }
}
