package net.galrinia.greepachi;

import org.junit.After;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.events;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.settle;
import static jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import adservice.AdServiceServer;
import net.galrinia.greepachi.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The movie reward screen: start request, ad load and play through the ad SDK, end request, result. */
@RunWith(RobolectricTestRunner.class)
public class MovieRewardTest {
    @After
    public void letTheSdkSettle() throws Exception {
        settle();
    }

    private static final String APP_ID = "0123456789abcdef01234567";

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        GameServer.reset();
        AdServiceServer.start();
        AdServiceServer.reset();
    }

    static MovieReward open(String n) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieReward.class)
                .putExtra("sau", "adstart/" + n).putExtra("eau", "adend/" + n).putExtra("adid", APP_ID);
        return Robolectric.buildActivity(MovieReward.class, intent).setup().get();
    }

    static String message(MovieReward screen) {
        return ((TextView) screen.findViewById(R.id.movead_textView)).getText().toString();
    }

    @Test
    public void watchedMovieEndsWithResult1() throws Exception {
        MovieReward screen = open("1");
        waitUntil(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList("adstart/1", "adend/1"), GameServer.adHits);
        waitUntil(() -> !events("VIDEO_IMPRESSION").isEmpty());
        assertEquals("6004", events("VIDEO_IMPRESSION").get(0).getJSONObject("event").getJSONObject("ext").getString("adnetwork_key"));
    }

    @Test
    public void startErrorShowsServerMessageAndCancels() throws Exception {
        GameServer.adStartError = "limit reached";
        MovieReward screen = open("2");
        waitUntil(() -> message(screen).equals("limit reached"));
        screen.findViewById(R.id.movead_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void endErrorShowsServerMessage() throws Exception {
        GameServer.adEndError = "end failed";
        MovieReward screen = open("3");
        waitUntil(() -> message(screen).equals("end failed"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.movead_button).getVisibility());
        assertEquals(Arrays.asList("adstart/3", "adend/3"), GameServer.adHits);
    }

    @Test
    public void failedEndRequestOffersRetryThatEndsWithResult1() throws Exception {
        GameServer.adEndBusy = 1;
        MovieReward screen = open("5");
        waitUntil(() -> message(screen).equals("通信が完了しません。"));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.movead_button).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList("adstart/5", "adend/5", "adend/5"), GameServer.adHits);
    }

    @Test
    public void slotWithoutNetworksShowsNoAdAndSendsNoStart() throws Exception {
        AdServiceServer.adInfos.put(APP_ID, AdServiceServer.adInfo());
        MovieReward screen = open("4");
        waitUntil(() -> message(screen).startsWith("広告が取得できません"));
        assertTrue(GameServer.adHits.isEmpty());
    }
}
