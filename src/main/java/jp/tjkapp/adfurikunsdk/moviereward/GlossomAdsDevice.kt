/*
 * Reports OS and build identifiers from android.os.Build, turning null fields into empty strings,
 * and reads the WebView user agent asynchronously on the main looper.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings

/**
 * 端末の情報
 */
object GlossomAdsDevice {
    fun getOsName(): String = "android"

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getMakerName(): String = Build.MANUFACTURER ?: ""

    fun getModelName(): String = Build.MODEL ?: ""

    /**
     * 端末のWebViewのユーザーエージェントを読み、メインスレッドでcallbackに返す。読めない時はhttp.agent
     */
    fun loadUserAgent(context: Context?, callback: (String?) -> Unit) {
        // Posted to the main looper, so callback always runs on the main thread, even when the
        // WebView lookup throws.
        Handler(Looper.getMainLooper()).post {
            val userAgent = try {
                context?.let { WebSettings.getDefaultUserAgent(it) }
            } catch (e: Exception) {
                null
            }
            callback(userAgent ?: System.getProperty("http.agent"))
        }
    }
}
