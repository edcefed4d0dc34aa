/*
 * Event tracker that posts events through the base tracker and also keeps a thread-safe queue of
 * log bodies that could not be sent. sendDiscardedEvent replays that queue later through the
 * application-log path, keeping each entry's own ID and time.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import java.util.concurrent.ConcurrentLinkedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import org.json.JSONException
import org.json.JSONObject

/**
 * 広告イベントをPOSTで送る。失敗した送信は3回まで送り直す
 */
internal class GlossomAdsEventTracker : GlossomAdsEventTrackerBase(
    TrackerType.EVENT,
    "adfurikun_event_tracker",
    "event",
    "adfurikun_event_tracker",
    10,
    5,
    3,
    GlossomAdsLoader.HttpMethod.POST
) {
    /** 配信情報が無いうちに作られ、送れなかったアプリケーションログ */
    private val discardedEvents = ConcurrentLinkedQueue<String>()

    fun sendEvent(url: String?, event: JSONObject, uniqueId: String? = null, bodyCompression: Int = 0) {
        // The event is serialized once here and sent as a string body.
        sendEvent(url, event.toString(), uniqueId, bodyCompression)
    }

    fun addDiscardedEvent(body: String) {
        discardedEvents.add(body)
    }

    /**
     * 送れなかったログを、その時の時刻のまま送り直す
     */
    fun sendDiscardedEvent() {
        // Drains the queue until poll returns null; entries added during the drain are sent in the
        // same pass.
        while (true) {
            val body = discardedEvents.poll() ?: break
            try {
                val json = JSONObject(body)
                // A body without an "application_log" array is dropped, and one that fails to
                // parse is dropped silently in the catch.
                val log = json.optJSONArray("application_log") ?: continue
                AdfurikunEventTracker.sendApplicationLog(log, json.optString("id"), json.optLong("sdk_time_ms"))
            } catch (e: JSONException) {
            }
        }
    }
}
