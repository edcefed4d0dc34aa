/*
 * Second-chance tracker for events that failed to send. enqueue raises the retry count and drops
 * the event once the count reaches retryCountForRemove or when the URL is blank. Otherwise it
 * builds a JSON record and, after retryInterval seconds, adds it to the base queue and starts
 * sending.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import org.json.JSONObject

/**
 * 送り直しても届かなかったイベント。resendMinInterval秒ごとに一回ずつ送り、合わせて
 * retryCountForRemove回失敗したものは捨てる
 */
internal class GlossomAdsFailedEventTracker : GlossomAdsEventTrackerBase(
    TrackerType.EVENT,
    "adfurikun_failed_event_tracker",
    "event_failed",
    "adfurikun_failed_event_tracker",
    10,
    FileUtil.resendMinInterval,
    0,
    GlossomAdsLoader.HttpMethod.POST
) {
    fun enqueue(url: String?, uniqueId: String?, retryCount: Int, body: String?, bodyCompression: Int) {
        // For example, if retryCountForRemove were 3, a retryCount of 2 becomes 3 and is dropped,
        // while 1 becomes 2 and is queued.
        val count = retryCount + 1
        if (url.isNullOrBlank() || count >= FileUtil.retryCountForRemove) {
            LogUtil.v("adfurikun", "drop failed event url = $url, count = $count")
            return
        }
        // The retry count and compression are stored as strings; a blank ID or body is left out.
        val event = JSONObject().apply {
            put(KEY_URL, url)
            if (!uniqueId.isNullOrBlank()) put(KEY_UNIQUE_ID, uniqueId)
            if (!body.isNullOrBlank()) put(KEY_PRAM_STRING, body)
            put(KEY_RETRY_COUNT, count.toString())
            put(KEY_BODY_COMPRESSION, bodyCompression.toString())
        }
        // The delay is retryInterval seconds turned into milliseconds; if the queue is null, the
        // event is lost but sendNext still runs.
        GlossomAdsHandlerUtils.postDelayed(handler, Runnable {
            queue?.add(event)
            sendNext()
        }, retryInterval * 1000L)
    }
}
