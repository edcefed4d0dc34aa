// Stand-in for the maio SDK's interstitial ad: no network and no real ad; the callbacks run on the main thread.
package jp.obvanex.sdk.android.v2.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.obvanex.sdk.android.v2.request.MaioRequest

class Interstitial private constructor(val request: MaioRequest) {
    private var shown = false

    /**
     * Shows the ad once: opened and closed. A second show fails.
     */
    fun show(context: Context, callback: IInterstitialShowCallback?) {
        main().post {
            if (shown) {
                callback?.failed(this, ERROR_ALREADY_SHOWN)
                return@post
            }
            shown = true
            callback?.opened(this)
            callback?.closed(this)
        }
    }

    companion object {
        const val ERROR_ZONE_NOT_FOUND = 10400
        const val ERROR_ALREADY_SHOWN = 20100

        private fun main() = Handler(Looper.getMainLooper())

        /**
         * Loads an ad for the zone; an empty zone id fails with ERROR_ZONE_NOT_FOUND.
         */
        @JvmStatic
        fun loadAd(request: MaioRequest, context: Context, callback: IInterstitialLoadCallback): Interstitial {
            val ad = Interstitial(request)
            main().post {
                if (request.zoneId.isBlank()) callback.failed(ad, ERROR_ZONE_NOT_FOUND) else callback.loaded(ad)
            }
            return ad
        }
    }
}
