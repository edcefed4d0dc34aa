/*
 * Starts an optional network monitoring library by reflection, at most once per process. It first
 * checks an enable flag, a minimum SDK version and a sampling rate. initResult records the outcome
 * of the first call that gets past the context and enable check, and later calls return at once. A
 * missing library class or a failing reflective call still leaves initResult true.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.util.Random

object AdfurikunNetworkMonitoringUtil {
    const val NETWORK_MONITOR_CLASS_NAME = "jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring"
    /**
     * null until decided; once it is true or false, further starts are blocked.
     */
    private var initResult: Boolean? = null

    fun start(context: Context?, appId: String?, adfTrackingId: String?, adfSdkVersion: String?, enable: Int, minimumVersion: String, samplingRate: Int) {
        // 一度判定済みであれば何もしない
        if (initResult != null) {
            return
        }

        // Returns without recording anything, so a later call with a context and enable set to 1
        // can still start.
        if (context == null || enable != 1) {
            return
        }

        var startResult = true
        if(minimumVersion.isNotBlank()) {
            // 簡易的なバージョンチェックを行う (数値の部分ごとに比べる)
            val sdkParts = AdfurikunSdk.getVersion().split(".").map { it.toIntOrNull() ?: 0 }
            val minParts = minimumVersion.split(".").map { it.trim().toIntOrNull() ?: 0 }
            // Compares the versions part by part, padding the shorter one with 0. SDK 3.10.1
            // against minimum 3.9 gives diffs [0, 1, 1]; the first nonzero diff is 1, which is not
            // negative, so the start proceeds.
            val diff = (0 until maxOf(sdkParts.size, minParts.size)).map { sdkParts.getOrElse(it) { 0 } - minParts.getOrElse(it) { 0 } }
            if ((diff.firstOrNull { it != 0 } ?: 0) < 0) {
                startResult = false
            }
        }

        // SamplingRate
        if (startResult && samplingRate < 100 && (samplingRate <= 0 || samplingRate <= Random().nextInt(100))) {
            // A rate of 100 or more always passes and a rate of 0 or less never does; otherwise
            // the check passes when nextInt(100) < rate, so rate 30 passes on draws 0 to 29.
            startResult = false
        }

        if (startResult == true) {
            try {
                if (existsMonitorClass()) {
                    val clazz = Class.forName(NETWORK_MONITOR_CLASS_NAME)
                    // Looks up a static initialize(Context, String, String, String), which is why
                    // invoke gets a null receiver.
                    val startMethod = clazz.getMethod("initialize",
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java)
                    startMethod.invoke(null, context, appId, adfTrackingId, adfSdkVersion)
                }
            } catch (e: Exception) {
                // 失敗しても開始済みとして扱う
            }
        }

        // Recorded even when the version or sampling check failed, so one failed draw turns
        // monitoring off for the rest of the process.
        initResult = startResult
    }

    private fun existsMonitorClass(): Boolean {
        return try {
            Class.forName(NETWORK_MONITOR_CLASS_NAME)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
