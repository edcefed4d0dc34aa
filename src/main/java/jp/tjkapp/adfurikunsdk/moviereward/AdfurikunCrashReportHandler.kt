/*
 * Installs itself as the default uncaught-exception handler and chains to whatever handler was
 * there before. When a crash's stack trace contains this SDK's package name, the trace (cut to
 * 4096 characters) and a timestamp are written synchronously to private SharedPreferences. The
 * earlier handler then runs. On a later launch the getters read that record. getCrashInfo clears
 * the whole preferences file, so read the date before it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SDKの中で起きたクラッシュを保存し、次の起動時に送れるようにする
 */
object AdfurikunCrashReportHandler : Thread.UncaughtExceptionHandler {
    private const val PREF_NAME = "adfurikun_crash_report"
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // A second install would make previous point at this object, and uncaughtException would
        // then call itself without end. The identity check prevents that.
        if (current === this) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val trace = e.stackTraceToString()
            // SDKのクラスを通った例外だけを残す
            if (trace.contains(javaClass.`package`?.name ?: "")) {
                // commit rather than apply, so the write finishes before the process goes down.
                AdfurikunSdk.getAppContext()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)?.edit()
                    ?.putString("crash_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                    ?.putString("crash_info", trace.take(4096))
                    ?.commit()
            }
        } catch (ignored: Exception) {
        }
        // Runs after the save, or after a save that threw an Exception, so the earlier handler
        // still gets the crash.
        previous?.uncaughtException(t, e)
    }

    private fun read(key: String): String? =
        AdfurikunSdk.getAppContext()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)?.getString(key, null)

    fun getCrashLogEventUrl(): String? = FileUtil.getCrashEventUrl()

    fun getCrashDate(): String? = read("crash_date")

    /** 一度読んだら消す */
    fun getCrashInfo(): String? {
        val info = read("crash_info")
        // Clears both keys, so getCrashDate returns null afterwards.
        AdfurikunSdk.getAppContext()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        return info
    }
}
