/*
 * Base class for one HTTP request: subclasses set the m-fields, call load() and implement task()
 * to read a successful response. load starts one worker thread per request. run opens the
 * connection, sends an optional body on POST and hands status codes below 400 to task. The result,
 * including timeouts and exceptions, goes to the listener through mHandler, or directly on the
 * worker thread when there is no handler, unless cancel() was called.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * 一回のHTTP通信。load()で別スレッドから送り、結果はmHandlerのスレッドでmListenerに返す
 */
abstract class GlossomAdsLoader {
    enum class HttpMethod { GET, POST }

    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    protected var mHandler: Handler? = null
    protected var mListener: OnLoaderFinishListener? = null
    protected var mUrl: String? = null
    protected var mHttpMethod: HttpMethod = HttpMethod.GET
    /** POSTの本文。無い時はmJsonObject、次にmParams(フォーム形式)を送る */
    protected var mParamsString: String? = null
    protected var mParams: Map<String, String>? = null
    protected var mJsonObject: JSONObject? = null
    /**
     * Both timeouts are in milliseconds, so 15000 gives 15 seconds.
     */
    protected var mReadTimeout: Int = 15000
    protected var mConnectionTimeout: Int = 15000
    /** 1の時は本文をgzipで送る */
    protected var mBodyCompression: Int = 0

    /**
     * Non-null while a request is in flight; load refuses to start another until run clears it.
     */
    @Volatile private var thread: Thread? = null
    @Volatile private var isCanceled = false

    /**
     * 応答を読んでresponseに入れる
     */
    @Throws(IOException::class)
    protected abstract fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, paramString: String?)

    /**
     * 送信を始める。URLが無い時と送信中の時はfalse
     */
    @Synchronized
    fun load(): Boolean {
        val url = mUrl
        // Returns false for a null or blank URL, or while the previous thread is still set.
        if (url.isNullOrBlank() || thread != null) return false
        isCanceled = false
        val t = Thread { run(url) }
        thread = t
        t.start()
        return true
    }

    fun cancel() {
        // Only stops the result from being delivered; the request itself keeps running.
        isCanceled = true
    }

    private fun body(): String? {
        // The body comes from the raw string first, then the JSON object, then form-encoded
        // params; when none is set it is null and no body is sent.
        mParamsString?.let { return it }
        mJsonObject?.let { return it.toString() }
        return mParams?.entries?.joinToString("&") { "${GlossomAdsUtils.encode(it.key)}=${GlossomAdsUtils.encode(it.value)}" }
    }

    private fun run(url: String) {
        val response = GlossomAdsResponse(url)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = mHttpMethod.name
                readTimeout = mReadTimeout
                connectTimeout = mConnectionTimeout
            }
            // GET never sends a body, even when params are set.
            val paramString = if (mHttpMethod == HttpMethod.POST) body() else null
            if (paramString != null) {
                val bytes = paramString.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // When compression is 1, the body goes through gzip and the header says so;
                // closing the gzip stream writes its trailer before the output stream closes.
                if (mBodyCompression == 1) connection.setRequestProperty("Content-Encoding", "gzip")
                connection.outputStream.use { out ->
                    if (mBodyCompression == 1) GZIPOutputStream(out).use { it.write(bytes) } else out.write(bytes)
                }
            }
            // Reading responseCode sends the request if it has not been sent yet.
            response.responseCode = connection.responseCode
            // Codes of 400 and above skip task and store the code as the message; for example, 404
            // gives "HTTP 404".
            if (response.responseCode < 400) {
                task(connection, response, paramString)
            } else {
                response.errorMessage = "HTTP ${response.responseCode}"
            }
        } catch (e: SocketTimeoutException) {
            // Timeouts are flagged apart from other failures. This catch must come before the
            // general Exception catch, because SocketTimeoutException is also an Exception.
            response.isTimeout = true
            response.errorMessage = e.toString()
        } catch (e: Exception) {
            response.errorMessage = e.toString()
        } finally {
            connection?.disconnect()
            // Cleared before the listener runs, so a listener may call load() again.
            thread = null
        }
        // Checked after cleanup, so a cancelled loader can still load again.
        if (isCanceled) return
        val handler = mHandler
        if (handler != null) {
            handler.post { mListener?.finishLoad(response) }
        } else {
            mListener?.finishLoad(response)
        }
    }
}
