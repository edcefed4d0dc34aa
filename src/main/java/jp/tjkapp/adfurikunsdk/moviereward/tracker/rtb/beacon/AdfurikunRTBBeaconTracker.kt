/*
 * Process-wide holder for a single beacon tracker. init creates it at most once, under a lock, so
 * concurrent calls share one instance. sendEvent logs and drops the beacon when called before
 * init.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugLogEventManager
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase

/**
 * RTB広告の表示・完了のビーコンをPOSTで送る。送れなかったものはファイルのキューに残し、3回まで送り直す
 */
internal object AdfurikunRTBBeaconTracker {
    private class BeaconTracker : GlossomAdsEventTrackerBase(
        TrackerType.BEACON,
        "adfurikun_rtb_beacon_tracker",
        "beacon",
        "adfurikun_rtb_beacon_tracker",
        10,
        5,
        3,
        GlossomAdsLoader.HttpMethod.POST
    )

    private var tracker: BeaconTracker? = null

    /** 送信の準備。前回送れずに残ったビーコンもここから送る */
    @Synchronized
    fun init() {
        if (tracker == null) {
            tracker = BeaconTracker()
        }
    }

    fun sendEvent(url: String, appId: String, body: String) {
        // The field is read once into a local, so the null check and the send use the same
        // tracker.
        val current = tracker
        if (current == null) {
            LogUtil.d("adfurikun", "rtb beacon tracker is not initialized. url = $url")
            return
        }
        // Each beacon URL is also recorded in the debug log for the given app ID before it is
        // sent.
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "rtb beacon: $url")
        current.sendEvent(url, body)
    }
}
