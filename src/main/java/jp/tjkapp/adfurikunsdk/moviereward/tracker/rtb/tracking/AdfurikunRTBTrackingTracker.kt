/*
 * Sends RTB tracking URLs through one shared tracker built on the generic event tracker base,
 * fixed to GET. init must run before sendEvents: until then the tracker is null, and sendEvents
 * only logs the URLs it was given and sends none of them.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugLogEventManager
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

/**
 * RTB広告の中身の計測URLをGETで呼ぶ。呼べなかったものはファイルのキューに残し、3回まで呼び直す
 */
internal object AdfurikunRTBTrackingTracker {
    /**
     * Fixes the base tracker's type, names and counts for RTB tracking, so every instance is built
     * with the same settings.
     */
    private class TrackingTracker : GlossomAdsEventTrackerBase(
        TrackerType.TRACKING,
        "adfurikun_rtb_tracking_tracker",
        "tracking",
        "adfurikun_rtb_tracking_tracker",
        10,
        5,
        3,
        GlossomAdsLoader.HttpMethod.GET
    )

    /**
     * Stays null until init, and only init assigns it.
     */
    private var tracker: TrackingTracker? = null

    /** 送信の準備。前回呼べずに残った計測URLもここから呼ぶ */
    @Synchronized
    fun init() {
        // Because init is synchronized, this check builds the tracker once, even if init runs
        // again or from two threads at once.
        if (tracker == null) {
            tracker = TrackingTracker()
        }
    }

    fun sendEvents(appId: String, urls: List<String>) {
        // Read once into a local, so the null check and the whole loop use the same tracker.
        val current = tracker
        if (current == null) {
            LogUtil.d("adfurikun", "rtb tracking tracker is not initialized. urls = $urls")
            return
        }
        // Each URL is first added to the debug log of appId, then handed to the tracker with a
        // null second argument. An empty list sends nothing.
        for (url in urls) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "rtb tracking: $url")
            current.sendEvent(url, null)
        }
    }
}
