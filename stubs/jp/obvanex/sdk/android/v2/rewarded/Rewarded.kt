// Stand-in for the maio SDK's rewarded ad: no network and no real ad; the callbacks run on the main thread.
package jp.obvanex.sdk.android.v2.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.obvanex.sdk.android.v2.request.MaioRequest
import jp.obvanex.sdk.android.v2.rewarddata.RewardData

class Rewarded private constructor(val request: MaioRequest) {
    private var shown = false

    /**
     * Shows the ad once: opened, rewarded and closed. A second show fails.
     */
    fun show(context: Context, callback: IRewardedShowCallback?) {
        main().post {
            if (shown) {
                callback?.failed(this, ERROR_ALREADY_SHOWN)
                return@post
            }
            shown = true
            callback?.opened(this)
            callback?.rewarded(this, RewardData(request.zoneId))
            callback?.closed(this)
        }
    }

    companion object {
        /** Error codes of load and show */
        const val ERROR_ZONE_NOT_FOUND = 10400
        const val ERROR_ALREADY_SHOWN = 20100

        private fun main() = Handler(Looper.getMainLooper())

        /**
         * Loads an ad for the zone; an empty zone id fails with ERROR_ZONE_NOT_FOUND.
         */
        @JvmStatic
        fun loadAd(request: MaioRequest, context: Context, callback: IRewardedLoadCallback): Rewarded {
            val ad = Rewarded(request)
            main().post {
                if (request.zoneId.isBlank()) callback.failed(ad, ERROR_ZONE_NOT_FOUND) else callback.loaded(ad)
            }
            return ad
        }
    }
}
