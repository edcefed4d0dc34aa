/*
 * Loads one banner per network through the worker that BannerWorker.createWorker makes for its
 * key, then checks viewing, rendering and clicking, a reload, and a blank placement. load serves a
 * one-network ad info with banner_kind 21 and waits for GetInfo to fetch it. It then inits the
 * worker with that detail and a mediator holding the same GetInfo before preloading. On load
 * success the listener adds the worker's view to the container and plays it. The container starts
 * hidden, which lets showAndClick prove that no RENDER event is sent until it becomes visible.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.STEP
import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.events
import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil
import org.junit.After
import adservice.AdServiceServer
import adservice.AdServiceServer.adInfo
import adservice.AdServiceServer.detail
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A banner through BannerWorker.createWorker for each banner worker: load, view, show (render event), click. */
@RunWith(RobolectricTestRunner::class)
class BannerWorkersTest {
    @After
    fun letTheSdkSettle() = SdkTestSupport.settle()

    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var container: FrameLayout

    private val listener = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(worker: NativeAdWorker, adInfo: AdfurikunNativeAdInfo) {
            calls.add("loaded ${adInfo.javaClass.simpleName} ${adInfo.adnw}")
            // The view is attached and played inside the callback, so by the time a successful
            // load returns, the view is already in the hidden container.
            container.addView(worker.getNativeAdView()) // as the README does
            worker.play()
        }
        override fun onLoadFail(worker: NativeAdWorker, error: AdNetworkError) { calls.add("loadFail ${error.errorMessage}") }
        override fun onStartPlaying(worker: NativeAdWorker) { calls.add("start") }
        override fun onFinishPlaying(worker: NativeAdWorker, isFinished: Boolean) { calls.add("finish") }
        override fun onFailedPlaying(worker: NativeAdWorker, error: AdfurikunMovieError) { calls.add("playFail") }
        override fun onClick(worker: NativeAdWorker) { calls.add("click") }
    }

    @Before
    fun setUp() {
        // The container is hidden from the start; showAndClick makes it visible later to trigger
        // rendering.
        container = SdkTestSupport.screen().apply { visibility = View.GONE }
    }

    /** The banner slot's ad info (one network) from the ad service; the worker made by key, initialised and loading. */
    private fun load(key: String, vararg params: String): NativeAdWorker {
        // Each network gets its own app id, for example banner6006, so tests never share an ad
        // info entry.
        val appId = "banner$key"
        AdServiceServer.adInfos[appId] = adInfo(detail(key, 100, *params)).put("banner_kind", 21)
        val getInfo = GetInfo(appId, "ua", 21, "s")
        // getAdInfo works in the background, so the wait below polls until adInfo is set.
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        waitUntil(STEP) { getInfo.adInfo != null }
        // The !! fails the test at once if createWorker has no worker for this key.
        val worker = BannerWorker.createWorker(key)!!
        worker.init(getInfo.adInfo!!.adInfoDetailArray[0], BaseMediatorCommon(appId, 21).apply { mGetInfo = getInfo }, listener)
        worker.preload()
        // Waits only for the first callback, whether success or failure. blankPlacementFailsToLoad
        // waits for its second callback itself.
        waitUntil(STEP) { calls.isNotEmpty() }
        return worker
    }

    /** The loaded banner's view, added and played in onLoadSuccess, is rendered once viewable, and reports a click. */
    private fun showAndClick(worker: NativeAdWorker, key: String) {
        assertEquals(listOf("loaded AdfurikunBannerAdInfo $key"), calls)
        assertTrue(worker.isPrepared())
        val view = worker.getNativeAdView()!!
        // Idling the main looper for a second and then sleeping gives any render path time to run,
        // so the empty check that follows is meaningful.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        assertTrue(events("RENDER").isEmpty()) // the container is hidden
        container.visibility = View.VISIBLE
        waitUntil(STEP) { events("RENDER").isNotEmpty() }
        // The click callback arrives during performClick, since calls is checked straight
        // afterwards without waiting.
        view.performClick()
        assertEquals("click", calls.last())
        waitUntil(STEP) { events("AD_CLICK").isNotEmpty() }
        worker.destroy()
    }

    @Test
    fun vungle() = showAndClick(load("6006", "application_id", "app", "placement_reference_id", "p1"), "6006")

    @Test
    fun inMobi() = showAndClick(load("6190", "account_id", "acc", "placement_id", "1234"), "6190")

    @Test
    fun fyber() = showAndClick(load("6140", "app_id", "app", "placement_id", "spot1"), "6140")

    @Test
    fun ironSource() = showAndClick(load("6110", "app_key", "key", "instance_id", "inst1"), "6110")

    @Test
    fun mintegral() = showAndClick(load("6120", "app_key", "key", "app_id", "app", "placement_id", "p1", "unit_id", "u1"), "6120")

    /** A new load of a loaded banner: the worker is not prepared until that load ends. */
    private fun reloadIsNotPrepared(worker: NativeAdWorker) {
        assertTrue(worker.isPrepared())
        // preload on a prepared worker clears the prepared state at once, before the new load has
        // any result.
        worker.preload()
        assertFalse(worker.isPrepared())
        worker.destroy()
    }

    @Test
    fun vungleReload() = reloadIsNotPrepared(load("6006", "application_id", "app", "placement_reference_id", "p1"))

    @Test
    fun inMobiReload() = reloadIsNotPrepared(load("6190", "account_id", "acc", "placement_id", "1234"))

    @Test
    fun ironSourceReload() = reloadIsNotPrepared(load("6110", "app_key", "key", "instance_id", "inst1"))

    @Test
    fun blankPlacementFailsToLoad() {
        val worker = load("6006", "application_id", "app", "placement_reference_id", " ")
        // Two callbacks come here: one from init for the blank id and one from the load.
        waitUntil(STEP) { calls.size == 2 }
        // init reports the blank id; the load still asks the SDK, whose error goes into the load-fail event
        assertEquals(listOf("loadFail Vungle(6006): init is failed. placement_id is empty", "loadFail null"), calls)
        assertFalse(worker.isPrepared())
        waitUntil(STEP) { events("AD_LOAD_FAIL").isNotEmpty() }
        // The event's error_message is a different text from the message in the init callback.
        assertEquals("placement id is empty", events("AD_LOAD_FAIL")[0].getJSONObject("event").getJSONObject("ext").getString("error_message"))
    }
}
