/*
 * Reads the delivery info "events" array into AdInfo's map, keyed by event type string. It also
 * saves the send target of a few types through FileUtil, so they are kept beyond this parse.
 * EventType holds the known type keys, and each element's "type" string is compared against them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONException

/**
 * 配信情報の"events"の一件: イベント種別ごとの送信先と有効/無効
 */
class AdInfoEvent(val type: String, val url: String?, val isValid: Int) {

    enum class EventType(val key: String) {
        APP_INIT("APP_INIT"),
        AD_LOAD("AD_LOAD"),
        AD_LOOKUP("AD_LOOKUP"),
        AD_READY("AD_READY"),
        AD_FILL("AD_FILL"),
        AD_NOFILL("AD_NOFILL"),
        AD_LOAD_FAIL("AD_LOAD_FAIL"),
        RENDER("RENDER"),
        VIDEO_IMPRESSION("VIDEO_IMPRESSION"),
        VIDEO_FINISH("VIDEO_FINISH"),
        VIDEO_CLOSE("VIDEO_CLOSE"),
        AD_CLICK("AD_CLICK"),
        REWARDED("REWARDED"),
        ERROR("ERROR"),
        SEVERE("SEVERE"),
        INFO("INFO"),
        DEBUG("DEBUG"),
        CRASH("CRASH"),
        LAUNCH("LAUNCH")
    }

    companion object {
        /**
         * eventsの配列を読んでadInfo.adInfoEventMapに入れる。SEVEREとLAUNCHとCRASHは配信情報が無い時にも
         * 送るので保存しておく
         */
        @Throws(JSONException::class)
        fun getAdInfoEvent(appId: String, adInfo: AdInfo, events: String) {
            val array = JSONArray(events)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val type = item.optString("type")
                if (type.isBlank()) continue
                // A later element with the same type replaces the earlier one in the map.
                val event = AdInfoEvent(type, item.optString("url").ifBlank { null }, item.optInt("is_valid"))
                adInfo.adInfoEventMap[type] = event
                when (type) {
                    // SEVERE and LAUNCH are saved with both url and is_valid. CRASH saves its url
                    // only when is_valid is 1, and null otherwise.
                    EventType.SEVERE.key, EventType.LAUNCH.key -> FileUtil.saveEventInfo(appId, type, event.url, event.isValid)
                    EventType.CRASH.key -> FileUtil.saveCrashEventUrl(if (event.isValid == 1) event.url else null)
                }
            }
        }
    }
}
