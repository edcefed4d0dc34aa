package jp.tjkapp.adfurikunsdk.moviereward

import net.galrinia.greepachi.MovieRewardTest
import org.junit.After
import adservice.AdServiceServer
import adservice.AdServiceServer.adInfo
import adservice.AdServiceServer.detail
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A native ad through each native worker: load, view on screen, start, finish, click; and an own ad whose media is missing. */
@RunWith(RobolectricTestRunner::class)
class NativeWorkersTest {
    @After
    fun letTheSdkSettle() = MovieRewardTest.settle()

    private val calls = CopyOnWriteArrayList<String>()
    private var loaded: AdfurikunNativeAdInfo? = null
    /** Own ads' media file on the ad service */
    private var media = "endcard.png"
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout

    private val listener = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(worker: NativeAdWorker, adInfo: AdfurikunNativeAdInfo) { loaded = adInfo; calls.add("loaded ${adInfo.mediaTypeStatus}") }
        override fun onLoadFail(worker: NativeAdWorker, error: AdNetworkError) { calls.add("loadFail ${error.adNetworkKey}") }
        override fun onStartPlaying(worker: NativeAdWorker) { calls.add("start") }
        override fun onFinishPlaying(worker: NativeAdWorker, isFinished: Boolean) { calls.add("finish $isFinished") }
        override fun onFailedPlaying(worker: NativeAdWorker, error: AdfurikunMovieError) { calls.add("playFail") }
        override fun onClick(worker: NativeAdWorker) { calls.add("click") }
    }

    private val lightListener = object : LightAdWorker.WorkerListener {
        override fun onLoadSuccess(worker: LightAdWorker, adInfo: AdfurikunNativeAdInfo) { loaded = adInfo; calls.add("loaded ${adInfo.mediaTypeStatus}") }
        override fun onLoadFail(worker: LightAdWorker, error: AdNetworkError) { calls.add("loadFail ${error.adNetworkKey}") }
        override fun onStartPlaying(worker: LightAdWorker) { calls.add("start") }
        override fun onFinishPlaying(worker: LightAdWorker, isFinished: Boolean) { calls.add("finish $isFinished") }
        override fun onClick(worker: LightAdWorker) { calls.add("click") }
    }

    @Before
    fun setUp() {
        AdServiceServer.start()
        AdServiceServer.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
        AdfurikunSdk.setActivity(activity)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /** The native slot's ad info (one network) from the ad service, and its mediator. */
    private fun slot(key: String, vararg params: String): Pair<AdInfoDetail, BaseMediatorCommon> {
        val appId = "native$key"
        val detail = detail(key, 100, *params)
        if (key == "9998") {
            val urls = JSONArray().put(AdServiceServer.mediaUrl(media))
            detail.getJSONObject("param").put("ja", urls).put("en", urls)
        }
        AdServiceServer.adInfos[appId] = adInfo(detail).put("banner_kind", 15)
        val getInfo = GetInfo(appId, "ua", 15, "s")
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        waitUntil { getInfo.adInfo != null }
        val mediator = BaseMediatorCommon(appId, 15).apply { mGetInfo = getInfo; mViewHolder = AdfurikunViewHolder(320, 180) }
        return getInfo.adInfo!!.adInfoDetailArray[0] to mediator
    }

    private fun load(key: String, vararg params: String): NativeAdWorker {
        val (detail, mediator) = slot(key, *params)
        val worker = NativeAdWorker.createWorker(key)!!
        worker.init(detail, mediator, listener)
        worker.preload()
        waitUntil { calls.isNotEmpty() }
        return worker
    }

    /** The loaded ad's view goes on screen and plays: start, then finish once played through; then a click. */
    private fun showAndClick(view: View, play: () -> Unit, mediaType: String) {
        assertEquals("loaded $mediaType", calls[0])
        container.addView(view, FrameLayout.LayoutParams(320, 180))
        play()
        waitUntil { calls.size == 3 }
        assertEquals(listOf("start", "finish true"), calls.subList(1, 3))
        view.performClick()
        assertEquals("click", calls.last())
        waitUntil { AdServiceServer.events("AD_CLICK").isNotEmpty() }
    }

    @Test
    fun ownAd() {
        val worker = load("9998", "lp_url", "http://localhost/lp")
        showAndClick(worker.getNativeAdView()!!, worker::play, "Movie")
        // the click opens the landing page
        val lp = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://localhost/lp", lp.action to lp.dataString)
        waitUntil { AdServiceServer.events("RENDER").isNotEmpty() }
    }

    @Test
    fun amoAd() {
        val worker = load("6010", "sid", "sid1")
        showAndClick(worker.getNativeAdView()!!, worker::play, "Movie")
    }

    @Test
    fun five() {
        val worker = load("6008", "app_id", "app", "slot_id", "slot1")
        showAndClick(loaded!!.fiveParts!!.fiveAdNative!!, worker::play, "Movie")
        // the Five SDK holds the view: its impression counts as seen
        waitUntil { AdServiceServer.events("RENDER").isNotEmpty() }
    }

    @Test
    fun fiveLight() {
        val (detail, mediator) = slot("6008", "app_id", "app", "slot_id", "slot1")
        val worker = LightAdWorker_FiveCustom("6008")
        worker.init(detail, mediator, lightListener)
        worker.preload()
        waitUntil { calls.isNotEmpty() }
        showAndClick(loaded!!.fiveParts!!.fiveAdNative!!, worker::play, "Movie")
    }

    @Test
    fun ownAdWithoutItsMediaFailsToLoad() {
        media = "missing.png"
        load("9998", "lp_url", "http://localhost/lp")
        assertEquals(listOf("loadFail 9998"), calls)
    }
}
