/*
 * Parses the RTB JSON once into read-only parts and leaves a mutable downloaded-file slot on the
 * video, end card and opt-out image. getRtbContent is the only way to build one. A downloader
 * hands each file to the matching setDl…Path(path, url), which keeps it only when the URL matches
 * the part's own URL. isValid then checks that the file exists on disk, so readiness can change if
 * a file is removed.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * RTB広告の配信情報: 動画、エンドカード、オプトアウトの画像、ビーコンと計測のURL。
 *
 * {"expired_at": 秒(0以下は期限無し), "beacon": {"impression": URL, "finish": URL},
 *  "video": {"media": {"url": URL}, "tracking": {"loaded"|"start"|...: [URL, ...]}},
 *  "end_card": {"resource_type": "StaticResource"等, "resource": URL, "tracking": {"creative_view"|"click": [URL, ...]}},
 *  "opt_out": {"url": URL, "img_url": URL}}
 *
 * 素材はダウンロードしたファイルを各部分に付け、動画やエンドカードが揃ったかはそのファイルで決まる
 */
class RtbContent private constructor(json: JSONObject) {
    /**
     * A missing or non-numeric value gives 0.
     */
    val expiredAt: Int = json.optInt("expired_at", 0)
    /**
     * optString returns "" for a missing key, so this is null only when "beacon" itself is absent.
     */
    val beaconImpression: String? = json.optJSONObject("beacon")?.optString("impression")
    val beaconFinish: String? = json.optJSONObject("beacon")?.optString("finish")
    /**
     * Absent sections stay null; the player treats a null video as a failure.
     */
    val video: Video? = json.optJSONObject("video")?.let { Video(it) }
    val endCard: EndCard? = json.optJSONObject("end_card")?.let { EndCard(it) }
    val optOut: OptOut? = json.optJSONObject("opt_out")?.let { OptOut(it) }

    class Video(json: JSONObject) {
        val media: Media? = json.optJSONObject("media")?.let { Media(it) }
        val tracking: VideoTracking? = json.optJSONObject("tracking")?.let { VideoTracking(it) }
        var dlVideoPath: File? = null
            private set

        /** 動画のファイルがある */
        val isValid: Boolean
            get() = dlVideoPath?.isFile == true

        /**
         * Sets the path without any URL check, including null.
         */
        fun setDlVideoPath(path: File?) {
            dlVideoPath = path
        }

        /** 動画のURLのファイルの時だけ付ける */
        fun setDlVideoPath(path: File?, url: String) {
            // With no media or no media URL, nothing is stored, since a non-null URL never equals
            // null.
            if (url == media?.url) dlVideoPath = path
        }
    }

    class Media(json: JSONObject) {
        /**
         * ifBlank turns a missing or empty URL into null.
         */
        val url: String? = json.optString("url").ifBlank { null }
    }

    class VideoTracking(json: JSONObject) {
        val mute = urls(json, "mute")
        val unMute = urls(json, "unmute")
        val pause = urls(json, "pause")
        val resume = urls(json, "resume")
        val skip = urls(json, "skip")
        val loaded = urls(json, "loaded")
        val start = urls(json, "start")
        val complete = urls(json, "complete")
        val close = urls(json, "close")
        val click = urls(json, "click")
    }

    class EndCard(json: JSONObject) {
        val resourceType: String? = json.optString("resource_type").ifBlank { null }
        val resource: String? = json.optString("resource").ifBlank { null }
        val tracking: EndCardTracking? = json.optJSONObject("tracking")?.let { EndCardTracking(it) }
        var dlImagePath: File? = null
            private set

        /** 画像(StaticResource)は画像のファイルがある時。他の種類は既定のエンドカードを出すので常に揃っている */
        val isValid: Boolean
            get() = resourceType != STATIC_RESOURCE || dlImagePath?.isFile == true

        fun setDlImagePath(path: File?) {
            dlImagePath = path
        }

        /** 画像のURLのファイルの時だけ付ける */
        fun setDlImagePath(path: File?, url: String) {
            // Both the type and the URL must match; a non-image end card never stores a file.
            if (resourceType == STATIC_RESOURCE && url == resource) dlImagePath = path
        }
    }

    class EndCardTracking(json: JSONObject) {
        val creativeView = urls(json, "creative_view")
        val click = urls(json, "click")
    }

    class OptOut(json: JSONObject) {
        val url: String? = json.optString("url").ifBlank { null }
        val imgUrl: String? = json.optString("img_url").ifBlank { null }
        var dlImagePath: File? = null
            private set

        fun setDlImagePath(path: File?) {
            dlImagePath = path
        }

        /** オプトアウトの画像のURLのファイルの時だけ付ける */
        fun setDlImagePath(path: File?, url: String) {
            // A null imgUrl never matches, so nothing is stored.
            if (url == imgUrl) dlImagePath = path
        }
    }

    companion object {
        const val STATIC_RESOURCE = "StaticResource"

        /** JSONのオブジェクトでない時はnull */
        fun getRtbContent(json: String?): RtbContent? {
            // Null, empty or blank input gives null without parsing.
            if (json.isNullOrBlank()) return null
            return try {
                // The JSONObject constructor throws JSONException for text that is not a JSON
                // object, and that is caught below; the opt readers used by the fields do not
                // throw.
                RtbContent(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }

        private fun urls(json: JSONObject, name: String): List<String>? {
            // A missing key gives null, unlike an empty array, which gives an empty list.
            val array: JSONArray = json.optJSONArray(name) ?: return null
            // Blank entries are dropped; for example, ["a", "", "b"] gives ["a", "b"].
            return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        }
    }
}
