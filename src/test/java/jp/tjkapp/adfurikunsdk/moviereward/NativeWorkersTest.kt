/*
 * Loads one native ad per network worker and checks that its view, once on screen, starts,
 * finishes and takes a click. It also covers Five's light worker and two load failures. slot
 * serves a one-network ad info with banner_kind 15 and waits for GetInfo to fetch it. It returns
 * that detail together with a mediator holding the GetInfo and a 320 by 180 view holder. load or
 * loadFiveLight then inits and preloads a worker with them. Both listeners append to calls and
 * store the loaded ad info in loaded, which the Five tests use to reach the view held in its
 * fiveParts.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.STEP
import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.events
import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.mediaUrl
import jp.tjkapp.adfurikunsdk.moviereward.SdkTestSupport.waitUntil
import org.junit.After
import adservice.AdServiceServer
import adservice.AdServiceServer.adInfo
import adservice.AdServiceServer.detail
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.five_corp.ad.FiveAdErrorCode
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A native ad through each native worker: load, view on screen, start, finish, click; and an own ad whose media is missing. */
@RunWith(RobolectricTestRunner::class)
class NativeWorkersTest {
    @After
    fun letTheSdkSettle() = SdkTestSupport.settle()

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
        container = SdkTestSupport.screen()
        activity = container.context as Activity
    }

    /** The native slot's ad info (one network) from the ad service, and its mediator. */
    private fun slot(key: String, vararg params: String): Pair<AdInfoDetail, BaseMediatorCommon> {
        val appId = "native$key"
        val detail = detail(key, 100, *params)
        // Own ads (9998) also need their media URLs. The same one-element array, built from media,
        // goes into param under both ja and en, so ownAdWithoutItsMediaFailsToLoad only has to
        // change the file name.
        if (key == "9998") {
            val urls = JSONArray().put(mediaUrl(media))
            detail.getJSONObject("param").put("ja", urls).put("en", urls)
        }
        AdServiceServer.adInfos[appId] = adInfo(detail).put("banner_kind", 15)
        val getInfo = GetInfo(appId, "ua", 15, "s")
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
        waitUntil(STEP) { getInfo.adInfo != null }
        // The view holder size matches the 320 by 180 layout the view is given in showAndClick.
        val mediator = BaseMediatorCommon(appId, 15).apply { mGetInfo = getInfo; mViewHolder = AdfurikunViewHolder(320, 180) }
        return getInfo.adInfo!!.adInfoDetailArray[0] to mediator
    }

    private fun load(key: String, vararg params: String): NativeAdWorker {
        val (detail, mediator) = slot(key, *params)
        val worker = NativeAdWorker.createWorker(key)!!
        worker.init(detail, mediator, listener)
        worker.preload()
        // Waits only for the first callback; the tests then read calls[0] as the load result.
        waitUntil(STEP) { calls.isNotEmpty() }
        return worker
    }

    /** The loaded ad's view goes on screen and plays: start, then finish once played through; then a click. */
    private fun showAndClick(view: View, play: () -> Unit, mediaType: String) {
        assertEquals("loaded $mediaType", calls[0])
        container.addView(view, FrameLayout.LayoutParams(320, 180))
        play()
        // The three calls are the load result, start and finish; "finish true" means the ad played
        // through.
        waitUntil(STEP) { calls.size == 3 }
        assertEquals(listOf("start", "finish true"), calls.subList(1, 3))
        view.performClick()
        // The click callback arrives during performClick, so calls.last() is checked without a
        // wait.
        assertEquals("click", calls.last())
        waitUntil(STEP) { events("AD_CLICK").isNotEmpty() }
    }

    @Test
    fun ownAd() {
        val worker = load("9998", "lp_url", "http://localhost/lp")
        showAndClick(worker.getNativeAdView()!!, worker::play, "Movie")
        // the click opens the landing page
        val lp = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://localhost/lp", lp.action to lp.dataString)
        waitUntil(STEP) { events("RENDER").isNotEmpty() }
    }

    @Test
    fun amoAd() {
        val worker = load("6010", "sid", "sid1")
        showAndClick(worker.getNativeAdView()!!, worker::play, "Movie")
    }

    @Test
    fun five() {
        val worker = load("6008", "app_id", "app", "slot_id", "slot1")
        // For Five, the view shown is the fiveAdNative held in the loaded ad info's fiveParts, not
        // the one from getNativeAdView.
        showAndClick(loaded!!.fiveParts!!.fiveAdNative!!, worker::play, "Movie")
        // the Five SDK holds the view: its impression counts as seen
        waitUntil(STEP) { events("RENDER").isNotEmpty() }
    }

    /** Five's light worker, loaded. */
    private fun loadFiveLight(): LightAdWorker_FiveCustom {
        val (detail, mediator) = slot("6008", "app_id", "app", "slot_id", "slot1")
        // The worker is made directly rather than through createWorker, with the light listener,
        // over the same 6008 slot.
        val worker = LightAdWorker_FiveCustom("6008")
        worker.init(detail, mediator, lightListener)
        worker.preload()
        waitUntil(STEP) { calls.isNotEmpty() }
        return worker
    }

    @Test
    fun fiveLight() {
        val worker = loadFiveLight()
        showAndClick(loaded!!.fiveParts!!.fiveAdNative!!, worker::play, "Movie")
    }

    @Test
    fun fiveLightViewErrorLoadsAnotherAd() {
        val worker = loadFiveLight()
        // reportViewErrorForTest makes the Five view report an invalid slot id, after which the
        // worker must no longer be prepared.
        loaded!!.fiveParts!!.fiveAdNative!!.reportViewErrorForTest(FiveAdErrorCode.INVALID_SLOT_ID)
        assertFalse(worker.isPrepared())
        // A new preload after the error loads a fresh ad. The call order is therefore the first
        // load, the view error reported as a load fail for 6008, then the second load.
        worker.preload()
        waitUntil(STEP) { calls.size == 3 }
        assertEquals(listOf("loaded Movie", "loadFail 6008", "loaded Movie"), calls)
    }

    @Test
    fun ownAdWithoutItsMediaFailsToLoad() {
        // This is set before load, so slot puts a URL for a file that the ad service cannot serve
        // into the own ad's param, and the load must fail for 9998.
        media = "missing.png"
        load("9998", "lp_url", "http://localhost/lp")
        assertEquals(listOf("loadFail 9998"), calls)
    }
}
