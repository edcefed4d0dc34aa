/*
 * Wraps one event type and the current time into a single-entry JSON array and hands it to the
 * event tracker for the given appId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * SDKの動作の節目をアプリケーションログとして送る
 */
object AdfurikunApplicationLogSender {
    fun sendApplicationLog(type: String, appId: String) {
        // The same timestamp goes into the entry and to the tracker.
        val now = System.currentTimeMillis()
        val log = JSONArray().put(JSONObject().apply {
            put("type", type)
            put("time", now)
        })
        AdfurikunEventTracker.sendApplicationLog(log, appId, now)
    }
}
