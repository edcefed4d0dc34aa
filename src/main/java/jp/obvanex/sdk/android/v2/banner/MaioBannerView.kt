/*
 * A FrameLayout that hosts banner ads. load() checks the zone id, the size, OS support and the
 * network, then adds a hidden AdContainer built from a BannerAdRequest and read-only views of the
 * visibility and active flows. The container reports back through bannerAdListener, whose
 * callbacks run on the main thread. When a container loads, it is shown, the previous one is
 * hidden and removed ten seconds later, and the public listener is told. Window visibility and
 * focus drive the two flows, pause() and resume() pin or release the active state, and onMeasure
 * sizes the view from the banner size scaled by screen density.
 */
package jp.obvanex.sdk.android.v2.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.allViews
import jp.obvanex.sdk.android.v2.R
import jp.obvanex.sdk.android.v2.banner.container.AdContainer
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.AndroidVersionChecker
import unnamed.NetworkUtil
import kotlin.math.roundToInt

public class MaioBannerView: FrameLayout {

    @JvmOverloads
    public constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context

        attrs?.let {
            val array = context.obtainStyledAttributes(it, R.styleable.MaioBannerView)
            // Property initializers have already run, so zoneId and size are still null here and
            // the XML values are taken.
            zoneId = zoneId ?: array.getString(R.styleable.MaioBannerView_zoneId)
            size = size ?: array.getString(R.styleable.MaioBannerView_size)?.let {
                MaioBannerSize.fromString(it)
            }
            // The typed array must be recycled only after every attribute has been read from it.
            array.recycle()
        }
    }

    @JvmOverloads
    public constructor(
        context: Context,
        zoneId: String,
        size: MaioBannerSize? = null
    ): this(context){
        // These assignments run after the delegated constructor, so they set the fields whether or
        // not XML provided values.
        this.zoneId = zoneId
        this.size = size
    }

    public var listener: MaioBannerListener? = null

    private val context: Context
    public var zoneId: String? = null
    public var size: MaioBannerSize? = null
    /**
     * Visibility starts false until the window reports VISIBLE, while the active state starts
     * true.
     */
    private val _visible = MutableStateFlow<Boolean>(false)
    private val _active = MutableStateFlow(true)
    // While set, window focus changes no longer update the active state (set by pause()).
    private var _fixedActive = false
    internal var _adContainer: AdContainer? = null

    /**
     * Reflects only the container currently on show, so it is false before the first successful
     * load and after destroy().
     */
    public val isReady: Boolean
        get() = _adContainer?.isLoaded ?: false

    public fun destroy() {
        // Clearing the configuration and listener first means later load() calls fail on the zone
        // check and late callbacks reach no listener.
        zoneId = null
        size = null
        listener = null
        _adContainer = null

        // allViews walks this view and all its descendants, so every attached container is
        // scheduled for removal, shown or not.
        allViews
            .filterIsInstance<AdContainer>()
            .forEach {
                postRemove(it)
            }
    }

    // Removes and destroys the container after a 10 second delay.
    internal fun postRemove(container: AdContainer) {
        postDelayed({
            removeView(container)
            container.destroy()
        }, 10000L)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Both INVISIBLE and GONE map to false.
        _visible.value = visibility == View.VISIBLE
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if(!_fixedActive){
            _active.value = hasWindowFocus
        }
    }

    public fun pause() {
        // Focus changes are ignored until resume() clears the flag.
        _fixedActive = true
        _active.value = false
    }

    public fun resume() {
        _fixedActive = false
        _active.value = true
    }

    @JvmOverloads
    public fun load(test: Boolean = false, bidData: String? = null) {
        // The zone is checked before the size, so a view missing both reports zoneNotFound. Each
        // successful call adds one more container, and the shown one changes only when the new
        // container reports onLoad.
        zoneId?.let { zoneId ->
            size?.let { size ->

                if (!AndroidVersionChecker.isAndroidVersionSupported()) {
                    listener?.failedToLoad(this@MaioBannerView, ErrorCode.unsupportedOsVer.value)
                    return
                }

                if (!NetworkUtil.isNetworkAvailable(context)) {
                    listener?.failedToLoad(this@MaioBannerView, ErrorCode.noNetwork.value)
                    return
                }

                val request = BannerAdRequest(
                    zoneId,
                    size,
                    test,
                    bidData
                )

                val container = AdContainer(
                    context,
                    request,
                    _visible.asStateFlow(),
                    _active.asStateFlow(),
                    bannerAdListener,
                )
                // The new container stays GONE until onLoad, so the current banner keeps showing
                // while the next one loads.
                container.visibility = View.GONE
                addView(container)
            } ?: listener?.failedToLoad(this, ErrorCode.nullBannerSize.value)
        } ?: listener?.failedToLoad(this, ErrorCode.zoneNotFound.value)
    }

    private val bannerAdListener = object: BannerAdListener {

        override fun onLoad(container: AdContainer) {
            // Show the newly loaded container and retire the previous one.
            CoroutineScope(Dispatchers.Main).launch{
                // The previous container is captured before the field is reassigned, so it can be
                // removed after the swap.
                val last = _adContainer
                _adContainer?.visibility = View.GONE
                container.visibility = View.VISIBLE
                _adContainer = container

                last?.let {
                    postRemove(last)
                }
                listener?.loaded(this@MaioBannerView)
            }
        }

        override fun onImpression(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.impression(this@MaioBannerView)
            }
        }

        override fun onClick(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.clicked(this@MaioBannerView)
            }
        }

        override fun onFailed(container: AdContainer, error: BannerAdError) {
            CoroutineScope(Dispatchers.Main).launch {
                // A failure before loading is a load failure and the container is discarded. After
                // loading, it is reported as a show failure and the container is kept.
                if(!container.isLoaded) {
                    postRemove(container)
                    listener?.failedToLoad(this@MaioBannerView, error.code)
                } else {
                    listener?.failedToShow(this@MaioBannerView, error.code)
                }
            }
        }

        override fun onLeftApplication(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.leftApplication(this@MaioBannerView)
            }
        }

        override fun onFinish(container: AdContainer):Boolean {
            // Only queues an empty runnable and returns whether it was accepted by the message
            // queue.
            return post {

            }
        }

        override fun onReward(container: AdContainer, reward: String): Boolean {
            return post {}
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        size?.let { size ->

            val scale = resources.displayMetrics.density

            var width = 0
            var height = 0

            // Example: a 320-wide size at density 2.0 under AT_MOST or UNSPECIFIED gives 640
            // pixels, ignoring any AT_MOST limit, while EXACTLY keeps the parent's value.
            when (MeasureSpec.getMode(widthMeasureSpec)) {
                MeasureSpec.UNSPECIFIED,
                MeasureSpec.AT_MOST ->  width = (size.width * scale).roundToInt()

                MeasureSpec.EXACTLY -> {
                    width = MeasureSpec.getSize(widthMeasureSpec)
                }
            }
            when (MeasureSpec.getMode(heightMeasureSpec)) {
                MeasureSpec.UNSPECIFIED,
                MeasureSpec.AT_MOST -> height = (size.height * scale).roundToInt()
                MeasureSpec.EXACTLY -> {
                    height = MeasureSpec.getSize(heightMeasureSpec)
                }
            }

            setMeasuredDimension(width, height)

            // Children are measured exactly at the chosen size, so containers fill the banner
            // area.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
