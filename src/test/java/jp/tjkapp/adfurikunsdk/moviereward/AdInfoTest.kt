/*
 * Checks how ad info is parsed and cached, using Robolectric and the local ad service server,
 * whose recorded request lines show whether a fetch went out. The cache test seeds the saved file
 * and its update time through FileUtil. It expects GetInfo to answer from the cache while it is
 * fresh, and to return null and fetch again once it is old, reporting through its listener. The
 * thread test counts live threads by name before and after several fetches, so it passes only if
 * every fetch, canceled ones too, lets its timeout thread end. Each test leaves through
 * SdkTestSupport.settle.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.junit.After
import adservice.AdServiceServer
import adservice.AdServiceServer.adInfo
import adservice.AdServiceServer.detail
import adservice.AdServiceServer.json
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad info the slot's load rests on: parse, cache and expiry, worker mapping, order of networks. */
@RunWith(RobolectricTestRunner::class)
class AdInfoTest {
    @After
    fun letTheSdkSettle() = SdkTestSupport.settle()

    @Test
    fun parseSplitsWeightedNetworksAndReadsConfigAndEvents() {
        // The weight 100 network goes to the weighted list and the weight 0 one to the list
        // without weight; spot_id s1 becomes one of its params.
        val json = adInfo(detail("6004", 100, "spot_id", "s1"), detail("6120", 0))
            .put("next_load_interval", 30)
            .put("events", JSONArray().put(json("type", "VIDEO_CLOSE", "url", "http://localhost/e", "is_valid", 1)))
        val info = AdInfo.convertAdInfo("app1", json.toString(), false)!!
        assertEquals(listOf("6004"), info.adInfoDetailArray.map { it.adNetworkKey })
        assertEquals(listOf("6120"), info.noWeightAdInfoDetailArray.map { it.adNetworkKey })
        assertEquals("s1", info.adInfoDetailArray[0].convertParamToBundle()!!.getString("spot_id"))
        assertEquals(5, info.adnwTimeout)
        assertEquals(3600, info.nextLoadInterval) // below the 60 s minimum: ignored
        assertEquals("http://localhost/e", info.adInfoEventMap["VIDEO_CLOSE"]!!.url)
        // Malformed JSON gives null rather than an exception.
        assertNull(AdInfo.convertAdInfo("app1", "{", false))
    }

    @Test
    fun freshCacheIsUsedAndExpiredCacheIsFetchedAgain() {
        AdServiceServer.start()
        AdServiceServer.reset()
        val appId = "cacheapp"
        // A cached response saved with the current time counts as fresh, so getAdInfo answers from
        // the file and no getinfo request reaches the server.
        FileUtil.saveStringFile(FileUtil.getGetInfoFilePath(appId), adInfo(detail("6004", 100)).put("result", "ok").toString())
        FileUtil.saveGetInfoUpdateTime(appId, System.currentTimeMillis())
        assertNotNull(GetInfo(appId, "ua", 12, "s").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        assertTrue(AdServiceServer.requests.none { it.contains("/v1/getinfo") })

        // Setting the time 3601 seconds back puts the saved time one second past an hour, which
        // must count as expired.
        val expiredAt = System.currentTimeMillis() - 3601 * 1000L
        FileUtil.saveGetInfoUpdateTime(appId, expiredAt)
        val updated = CountDownLatch(1)
        val getInfo = GetInfo(appId, "ua", 12, "s")
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) = updated.countDown()
            override fun updateFail(failType: Int, reason: String?, e: Exception?) {}
        })
        // With an expired cache, getAdInfo returns null at once and fetches in the background;
        // updateSuccess then releases the latch.
        assertNull(getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        assertTrue(updated.await(10, TimeUnit.SECONDS))
        assertTrue(AdServiceServer.requests.contains("GET /v1/getinfo?app_id=cacheapp"))
        // The successful fetch rewrites the saved update time.
        assertTrue(FileUtil.getGetInfoUpdateTime(appId) > expiredAt)
    }

    @Test
    fun workerFactoryMapsKeysToWorkers() {
        // Keys 6101 and 6004 both map to the Maio worker; the unknown key 5000 yields an empty
        // name and no worker.
        assertEquals("jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Maio", AdNetworkWorker.getEnableAdNetworkWorkerName("6101", 12, true))
        assertEquals("", AdNetworkWorker.getEnableAdNetworkWorkerName("5000", 12, true))
        val worker = AdNetworkWorker.createWorker("6004", 12)
        assertTrue(worker is AdNetworkWorker_Maio)
        assertEquals("6004", worker!!.getAdNetworkKey())
        assertNull(AdNetworkWorker.createWorker("5000", 12))
    }

    @Test
    fun waterfallOrdersByRegionWeightAndRandomDrawsByWeight() {
        // With region JAPAN the ja weights decide: 6100 has 50, 6101 has 30 and 6004 has 10, so
        // they sort 6100, 6101, 6004 even though 6004 has an en weight of 90. The finally block
        // puts the region back to DEVICE for later tests.
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.JAPAN
        try {
            val a = detail("6004", 0).put("weight", json("ja", 10, "en", 90))
            val b = detail("6100", 0).put("weight", json("ja", 50, "en", 5))
            val c = detail("6101", 0).put("weight", json("ja", 30))
            val info = AdInfo.convertAdInfo("app1", adInfo(a, b, c).toString(), false)!!
            info.calcWeightTotal()
            info.sortOnWeighting("app1")
            assertEquals(listOf("6100", "6101", "6004"), info.adInfoDetailArray.map { it.adNetworkKey })
        } finally {
            AdfurikunMovieOptions.region = AdfurikunSdk.Region.DEVICE
        }

        // The fixed seed makes the 1000 draws the same on every run.
        val random = Random(7)
        var firstIsHeavy = 0
        repeat(1000) {
            val selector = RandomWeightSelector(random)
            selector.add("zero", 0, null)
            selector.add("light", 1, null)
            selector.add("heavy", 3, null)
            val order = selector.sortedList().map { it.key }
            // The weight 0 entry never appears in the sorted list.
            assertEquals(setOf("light", "heavy"), order.toSet())
            if (order[0] == "heavy") firstIsHeavy++
        }
        // Heavy should come first with a chance of 3 in 1 + 3, so about 750 times in 1000; the
        // test accepts 700 to 800.
        assertTrue("heavy first $firstIsHeavy of 1000", firstIsHeavy in 700..800)
    }

    /** Live threads with this name. */
    private fun threads(name: String) = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == name }

    /**
     * Counts the threads before fetching, so threads left by earlier tests don't fail it.
     */
    @Test
    fun fetchesLeaveNoTimeoutOrDebugLogThreadRunning() {
        AdServiceServer.start()
        AdServiceServer.reset()
        val timeoutThreads = threads("getinfo_timeout_thread_name")
        val debugLogThreads = threads("AdfurikunDebugLogEventManager")
        val fetched = CountDownLatch(3)
        val getInfo = GetInfo("threadapp", "ua", 12, "s")
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) = fetched.countDown()
            override fun updateFail(failType: Int, reason: String?, e: Exception?) {}
        })
        repeat(3) { getInfo.forceUpdate() }
        assertTrue(fetched.await(10, TimeUnit.SECONDS))
        GetInfo("threadapp", "ua", 12, "s").apply { forceUpdate(); destroy() } // a fetch canceled on its way
        val end = System.currentTimeMillis() + 15000
        // Waits up to 15 seconds for four getinfo requests, the three forced fetches plus the
        // canceled one, before waiting for the timeout threads to end.
        while (AdServiceServer.requests.count { it.contains("/v1/getinfo") } < 4 && System.currentTimeMillis() < end) Thread.sleep(50)
        while (threads("getinfo_timeout_thread_name") > timeoutThreads && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(timeoutThreads, threads("getinfo_timeout_thread_name"))
        // The number of debug log threads must not grow either.
        assertEquals(debugLogThreads, threads("AdfurikunDebugLogEventManager"))
    }
}
