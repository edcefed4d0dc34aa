// Stand-in for the maio SDK's banner ad container (AdContainer): shows a plain placeholder, no network, no real ads.
package jp.obvanex.sdk.android.v2.banner.container

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import jp.obvanex.sdk.android.v2.banner.BannerAdListener
import jp.obvanex.sdk.android.v2.banner.BannerAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class AdContainer(
    context: Context,
    request: BannerAdRequest,
    visible: StateFlow<Boolean>,
    active: StateFlow<Boolean>,
    listener: BannerAdListener
) : FrameLayout(context) {

    var isLoaded: Boolean = false
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        scope.launch {
            // The placeholder is the "ad": it is ready as soon as it is in place.
            addView(TextView(context).apply {
                text = "ad: ${request.zoneId}"
                gravity = Gravity.CENTER
                setBackgroundColor(Color.LTGRAY)
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            isLoaded = true
            listener.onLoad(this@AdContainer)

            // One impression, once the banner's window is visible and active.
            combine(visible, active) { v, a -> v && a }.first { it }
            listener.onImpression(this@AdContainer)
        }
    }

    fun destroy() {
        scope.cancel()
        removeAllViews()
    }
}
