/*
 * Drives AdfurikunMovieReward into its failure callbacks and checks the error type each one
 * reports. Each test sets up the local ad service for its own app id, builds a slot wired to one
 * recording listener, calls load or play, and waits for the first callback. The listener appends
 * callback names to calls and the error of each failure to errors, in order. The ad service is
 * started and reset before each test, so ad infos set by other tests do not leak in.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.junit.After
import adservice.AdServiceServer
import adservice.AdServiceServer.adInfo
import adservice.AdServiceServer.detail
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Error paths of a rewarded slot's load and play. */
@RunWith(RobolectricTestRunner::class)
class AdfurikunMovieRewardTest {
    @After
    fun letTheSdkSettle() = SdkTestSupport.settle()

    /**
     * These are copy-on-write lists because the SDK may call back on another thread while the test
     * thread polls them.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<AdfurikunMovieError?>()

    private val listener = object : AdfurikunMovieRewardListener {
        override fun onPrepareSuccess(isManualMode: Boolean) { calls.add("prepared") }
        override fun onPrepareFailure(error: AdfurikunMovieError?) { calls.add("prepareFailure"); errors.add(error) }
        override fun onStartPlaying(data: MovieRewardData) { calls.add("start") }
        override fun onFinishedPlaying(data: MovieRewardData) { calls.add("finish") }
        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) { calls.add("playFailure"); errors.add(error) }
        override fun onAdClose(data: MovieRewardData, isRewarded: Boolean) { calls.add("close $isRewarded") }
    }

    @Before
    fun setUp() {
        AdServiceServer.start()
        AdServiceServer.reset()
    }

    /**
     * Each slot is built with null where other tests pass an activity, and each registers the
     * shared listener.
     */
    private fun reward(appId: String) = AdfurikunMovieReward(appId, null, true).apply { setAdfurikunMovieRewardListener(listener) }

    /**
     * Returns only the first callback, so callbacks added after it do not change the result.
     */
    private fun waitForCall(): String {
        SdkTestSupport.waitUntil { calls.isNotEmpty() }
        return calls[0]
    }

    @Test
    fun invalidAppIdFailsToPrepare() {
        reward("not an id").load()
        assertEquals("prepareFailure", waitForCall())
        assertEquals(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID, errors[0]!!.errorType)
    }

    @Test
    fun bannerSlotFetchedOnLoadFailsAsInvalidAppIdAndStaysSo() {
        // A banner_kind of 21 is the kind the banner tests use, so this app id is served a banner
        // slot, which the rewarded slot reports as an invalid app id.
        AdServiceServer.adInfos["app5"] = adInfo(detail("6004", 100)).put("banner_kind", 21)
        val reward = reward("app5")
        reward.load()
        assertEquals("prepareFailure", waitForCall())
        // A second load on the same slot must fail the same way. Waiting for two errors makes sure
        // both results are compared.
        reward.load()
        SdkTestSupport.waitUntil { errors.size == 2 }
        assertEquals(listOf(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID, AdfurikunMovieError.MovieErrorType.INVALID_APP_ID),
            errors.map { it!!.errorType })
    }

    @Test
    fun playBeforeLoadFailsAsNotReady() {
        reward("app2").play()
        assertEquals("playFailure", waitForCall())
        assertEquals(AdfurikunMovieError.MovieErrorType.AD_NOT_READY, errors[0]!!.errorType)
    }

    @Test
    fun adServiceErrorFailsAsApiRequestFailure() {
        // With no default ad info, the ad service has nothing to serve for app3, and the slot
        // reports this as an API request failure.
        AdServiceServer.defaultAdInfo = null
        reward("app3").load()
        assertEquals("prepareFailure", waitForCall())
        assertEquals(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE, errors[0]!!.errorType)
    }

    @Test
    fun networkWithoutSpotIdIsSkippedAndSlotIsOutOfStock() {
        // The only network has a media_id but no spot id parameter, so it is skipped. The
        // out-of-stock error still lists 6004 as the network that failed.
        AdServiceServer.adInfos["app4"] = adInfo(detail("6004", 100, "media_id", "m1"))
        reward("app4").load()
        assertEquals("prepareFailure", waitForCall())
        assertEquals(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK, errors[0]!!.errorType)
        assertEquals(listOf("6004"), errors[0]!!.adNetworkErrorList!!.map { it.adNetworkKey })
    }
}
