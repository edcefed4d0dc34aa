/*
 * Thin static wrappers over android.util.Log, exposed to Java through @JvmStatic. severe always
 * logs at error level under the fixed tag adfurikun with a [SEVERE] prefix.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * SDKのログ出力
 */
class LogUtil {
    companion object {
        @JvmStatic
        fun v(tag: String, msg: String) {
            Log.v(tag, msg)
        }

        @JvmStatic
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        @JvmStatic
        fun e(tag: String, t: Throwable) {
            // Logs the throwable's toString as the message, followed by its stack trace.
            Log.e(tag, t.toString(), t)
        }

        /**
         * 実装の誤りなど、アプリ開発者に必ず知らせるべきエラー
         */
        @JvmStatic
        fun severe(msg: String) {
            Log.e("adfurikun", "[SEVERE] $msg")
        }
    }
}
