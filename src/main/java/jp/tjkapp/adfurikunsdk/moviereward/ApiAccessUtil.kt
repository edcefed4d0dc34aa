/*
 * Builds API URLs from a base URL in the app's manifest meta-data and makes plain GET requests
 * with HttpURLConnection. request returns a WebAPIResult instead of throwing. On success or an
 * HTTP error it holds the status and body. A timeout gives a request-timeout status code. A
 * missing base URL or a failed connection gives -2. The event URL getters return null when no base
 * URL is set.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

/**
 * 広告配信APIへのアクセス。接続先はアプリのマニフェストの meta-data(API_BASE_URL_KEY) で決まる
 */
object ApiAccessUtil {
    /** 接続先の基本URLを持つ meta-data の名前 */
    const val API_BASE_URL_KEY = "jp.tjkapp.adfurikunsdk.API_BASE_URL"

    /** 配信情報(旧API)のパス */
    const val getInfoUrl = "v1/getinfo"

    /** 配信情報(新API)のパス */
    const val infoUrl = "v1/info"

    private const val EVENT_URL = "v1/event/"
    private const val RTB_AD_URL = "v1/rtb/"
    /**
     * Used for both connect and read.
     */
    private const val TIMEOUT_MS = 10000

    /**
     * APIの応答
     *
     * @param returnCode HTTPステータス。通信できなかった時は-2
     */
    class WebAPIResult(
        var returnCode: Int = -2,
        var message: String = "",
        var errorMessage: String = "",
        var url: String = ""
    )

    /** 末尾を"/"に揃えた基本URL。設定が無い時は空 */
    private val apiBaseUrl: String
        get() {
            // Read anew on each access. A base not ending in "/" gets one appended, and a base
            // already ending in "/" is kept as is.
            val base = AdfurikunSdk.getAppContext()?.let { Util.getBundle(it)?.getString(API_BASE_URL_KEY) } ?: ""
            return if (base.isBlank() || base.endsWith("/")) base else "$base/"
        }

    /**
     * Query values are form-encoded as UTF-8, so a space becomes "+".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    fun getInfo(appId: String, userAgent: String): WebAPIResult =
        request("$apiBaseUrl$getInfoUrl?app_id=${encode(appId)}", userAgent)

    fun newInfo(appId: String, userAgent: String, infoId: String, sessionId: String): WebAPIResult =
        request("$apiBaseUrl$infoUrl?app_id=${encode(appId)}&info_id=${encode(infoId)}&session_id=${encode(sessionId)}", userAgent)

    /** RTB広告の配信情報の取得先。後ろに広告枠IDと"/"と中身のIDを付ける */
    fun getRtbAdUrl(): String = "$apiBaseUrl$RTB_AD_URL"

    /** 配信情報を持たない時に使う重大エラーの送信先 */
    fun getSevereEventUrl(): String? = apiBaseUrl.takeIf { it.isNotBlank() }?.let { "$it$EVENT_URL${AdInfoEvent.EventType.SEVERE.key}" }

    /** 配信情報を持たない時に使う起動イベントの送信先 */
    fun getLaunchEventUrl(): String? = apiBaseUrl.takeIf { it.isNotBlank() }?.let { "$it$EVENT_URL${AdInfoEvent.EventType.LAUNCH.key}" }

    private fun request(url: String, userAgent: String): WebAPIResult {
        val result = WebAPIResult(url = url)
        // Checked before any connection. The result keeps returnCode -2 and names the missing
        // meta-data key.
        if (apiBaseUrl.isBlank()) {
            result.errorMessage = "$API_BASE_URL_KEY is not set"
            return result
        }
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                if (userAgent.isNotBlank()) setRequestProperty("User-Agent", userAgent)
            }
            // Reading responseCode performs the request. HTTP error statuses are returned here,
            // not thrown.
            result.returnCode = connection.responseCode
            // A status under 400 reads the body, otherwise the error body. A null stream gives an
            // empty message.
            val stream = if (result.returnCode < 400) connection.inputStream else connection.errorStream
            result.message = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: SocketTimeoutException) {
            // Timeouts get their own status instead of -2, so callers can tell them apart from
            // other failures.
            result.returnCode = HttpStatusCode.SC_REQUEST_TIMEOUT.value
            result.errorMessage = e.toString()
        } catch (e: IOException) {
            // Other I/O failures, including unknown hosts and malformed URLs, give -2.
            result.returnCode = -2
            result.errorMessage = e.toString()
        } finally {
            // Runs on every path once a connection object exists.
            connection?.disconnect()
        }
        return result
    }
}
