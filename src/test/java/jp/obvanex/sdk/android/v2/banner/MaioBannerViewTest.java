/*
 * Robolectric tests for the banner view as an app uses it: built the way layout inflation builds
 * it, given a listener, loaded, and then the main looper is idled so posted work runs on the test
 * thread. Every listener callback appends a string to the shared heard list, and the tests compare
 * that list in order. The success path checks loaded then impression, readiness, the child views
 * and a height of 50 dp. The failure paths check that a missing network, size or zone ID each
 * yields exactly one failedToLoad with its code and no child view.
 */
package jp.obvanex.sdk.android.v2.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import jp.obvanex.sdk.android.v2.R;
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class MaioBannerViewTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity and starts
     * with an empty heard list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void bannerFromLayoutLoadsAndReachesListener() {
        MaioBannerView view = fromLayout("zone-1", "320x50");
        // Wrap-content sizing leaves the height to the banner, so the later height check measures
        // what the banner asked for.
        activity.setContentView(view, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        view.getViewRootImpl().dispatchAppVisibility(true); // the window manager's call, left out by Robolectric
        view.setListener(new Recorder());
        view.load();
        // Idling runs every task posted to the main looper, so all of load's callbacks have
        // arrived before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("loaded", "impression"), heard);
        assertTrue(view.isReady());
        View first = view.getChildAt(0);
        assertEquals(View.VISIBLE, first.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // The 320x50 size is in dp: at density 2.0 the expected height is round(50 × 2.0) = 100
        // pixels.
        assertEquals(Math.round(50 * density), view.getHeight());

        // a reload shows the new ad in place of the old one, which goes ten seconds later
        view.load();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the reload both ads are children: the old one at index 0 is hidden and the
        // new one at index 1 is shown.
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(first.getVisibility(), view.getChildAt(1).getVisibility()));
        // Advancing the looper ten seconds runs the delayed removal, which leaves only the new ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, view.getChildCount());
    }

    /**
     * This test has no visibility dispatch, unlike the first one, so it checks only the first
     * callback.
     */
    @Test
    public void listenerHearsLoadedOnceTheBannerIsReady() {
        MaioBannerView view = fromLayout("zone-1", "320x50");
        activity.setContentView(view);
        view.setListener(new Recorder() {
            // Reading isReady inside loaded shows the view is already ready when the listener
            // hears of it.
            @Override public void loaded(MaioBannerView v) { heard.add("loaded, ready " + v.isReady()); }
        });
        view.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loaded, ready true", heard.get(0));
    }

    @Test
    public void noNetworkFailsToLoad() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set, the load must fail with noNetwork.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFailure(fromLayout("zone-1", "320x50"), ErrorCode.noNetwork);
    }

    @Test
    public void missingSizeFailsToLoad() {
        // The code-only constructor takes a zone ID but no size, so the size is missing.
        assertFailure(new MaioBannerView(activity, "zone-1"), ErrorCode.nullBannerSize);
    }

    @Test
    public void missingZoneIdFailsToLoad() {
        // A null zone ID leaves the attribute out entirely rather than setting it empty.
        assertFailure(fromLayout(null, "320x50"), ErrorCode.zoneNotFound);
    }

    // Built the way layout inflation builds it: the (Context, AttributeSet) constructor.
    private MaioBannerView fromLayout(String zoneId, String size) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // The zone attribute is skipped when null so a test can build a view with no zone ID; the
        // size is always set.
        if (zoneId != null) attrs.addAttribute(R.attr.zoneId, zoneId);
        attrs.addAttribute(R.attr.size, size);
        return new MaioBannerView(activity, attrs.build());
    }

    private void assertFailure(MaioBannerView view, ErrorCode code) {
        view.setListener(new Recorder());
        view.load();
        shadowOf(Looper.getMainLooper()).idle();
        // The list must hold this one failure and nothing else: no loaded, no impression and no
        // second failure.
        assertEquals(List.of("failedToLoad " + code.getValue()), heard);
        // A failed load adds no ad view.
        assertEquals(0, view.getChildCount());
    }

    /**
     * Records each callback by name, with the error code for failures, into heard.
     */
    private class Recorder implements MaioBannerListener {
        @Override public void loaded(MaioBannerView v) { heard.add("loaded"); }
        @Override public void failedToLoad(MaioBannerView v, int errorCode) { heard.add("failedToLoad " + errorCode); }
        @Override public void failedToShow(MaioBannerView v, int errorCode) { heard.add("failedToShow " + errorCode); }
        @Override public void impression(MaioBannerView v) { heard.add("impression"); }
        @Override public void clicked(MaioBannerView v) { heard.add("clicked"); }
        @Override public void leftApplication(MaioBannerView v) { heard.add("leftApplication"); }
    }
}
