/*
 * Reads and writes single int and boolean values in a private SharedPreferences file named by the
 * caller. Each call opens the file by name. Writes use apply(), so they reach disk asynchronously,
 * but later reads in the same process already see them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * 名前付きSharedPreferencesの読み書き。contextが無い時は既定値
 */
object GlossomAdsPreferencesUtil {
    fun setInt(context: Context?, prefName: String, key: String, value: Int) {
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.putInt(key, value)?.apply()
    }

    fun getInt(context: Context?, prefName: String, key: String, defaultValue: Int): Int =
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.getInt(key, defaultValue) ?: defaultValue

    fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.putBoolean(key, value)?.apply()
    }

    fun getBoolean(context: Context?, prefName: String, key: String, defaultValue: Boolean): Boolean =
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.getBoolean(key, defaultValue) ?: defaultValue
}
