package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adservice.AdServiceServer;
import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the SDK tests share: waiting on the main looper, letting the SDK settle, and the ad service stand-in's data. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** A clock step for waits on the stand-ins' timed work (15 s movies, viewable checks every 200 ms). */
    public static final Duration STEP = Duration.ofMillis(200);

    /** Runs the main looper until the condition holds (15 s at most), moving its clock on by step each round. */
    public static void waitUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        // The 15 s cap is measured in wall-clock time, not looper time, so a long step can advance
        // the looper clock far beyond 15 s before this trips.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the paused main looper's clock by step and runs every task due by
            // then. With Duration.ZERO it runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // The short real sleep gives background threads time to post their results back to the
            // main looper.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, its clock standing still. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(Duration.ZERO, condition);
    }

    /**
     * Waits until the ad service has heard nothing new for a second: Robolectric resets every looper after a
     * test, and an SDK event still in flight then would be lost and leave the SDK's tracker waiting for good.
     */
    public static void settle() throws InterruptedException {
        // -1 never equals a list size, so the loop always runs at least once.
        int seen = -1;
        // Ends after a full round adds no new request, or after 20 rounds (about 20 s) in any
        // case.
        for (int i = 0; i < 20 && seen != AdServiceServer.requests.size(); i++) {
            seen = AdServiceServer.requests.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        }
    }

    /** The ad service started and emptied, and an activity on screen, the SDK's current one, holding an empty container. */
    public static FrameLayout screen() throws IOException {
        // Started before being reset, so each test begins without requests or events left from
        // earlier tests.
        AdServiceServer.start();
        AdServiceServer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdfurikunSdk.INSTANCE.setActivity(activity);
        return container;
    }

    /** The events posted to the ad service with the given type. */
    public static List<JSONObject> events(String type) {
        // A new list: events posted to the ad service after this call don't show up in it.
        List<JSONObject> list = new CopyOnWriteArrayList<>();
        for (JSONObject e : AdServiceServer.events) {
            // Entries without an "event" object are skipped.
            JSONObject event = e.optJSONObject("event");
            if (event != null && type.equals(event.optString("type"))) {
                list.add(e);
            }
        }
        return list;
    }

    /** The URL of a media file of the ad service. */
    public static String mediaUrl(String name) {
        // Reads the port at call time, so build URLs only after start().
        return "http://localhost:" + AdServiceServer.port + "/media/" + name;
    }

    /**
     * An RTB content: a video, a static end card image (none when null), impression and finish beacons, and tracking
     * URLs for the video's loaded, start, complete and close and the end card's creative view.
     */
    public static JSONObject rtbContent(String videoName, String endCardName) throws JSONException {
        // Beacons and tracking point back at the ad service, so every hit the SDK makes shows up
        // as a request there.
        String base = "http://localhost:" + AdServiceServer.port + "/v1/rtb/";
        JSONObject tracking = new JSONObject();
        for (String type : new String[] {"loaded", "start", "complete", "close"}) {
            // Each type maps to a one-element array, e.g. "start" -> [base + "tracking/start"].
            tracking.put(type, new JSONArray().put(base + "tracking/" + type));
        }
        JSONObject content = AdServiceServer.json("expired_at", 0,
                "beacon", AdServiceServer.json("impression", base + "beacon/impression", "finish", base + "beacon/finish"),
                "video", AdServiceServer.json("media", AdServiceServer.json("url", mediaUrl(videoName)), "tracking", tracking));
        // With no end card name, the content has no "end_card" key at all.
        if (endCardName != null) {
            content.put("end_card", AdServiceServer.json("resource_type", "StaticResource", "resource", mediaUrl(endCardName),
                    "tracking", AdServiceServer.json("creative_view", new JSONArray().put(base + "tracking/creative_view"))));
        }
        return content;
    }
}
