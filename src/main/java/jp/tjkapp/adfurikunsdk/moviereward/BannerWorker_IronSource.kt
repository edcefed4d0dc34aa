/*
 * Adapts one IronSource demand-only banner instance to the BannerWorker contract. initWorker reads
 * app_key and instance_id from the options and starts IronSourceAds. preload destroys any earlier
 * banner for the instance, then creates a banner or rectangle layout, attaches a listener that
 * filters by instance, and loads it; a load success reports ad info and marks the worker loaded.
 * isPrepared and play both need the shared layout to still be alive and a load to have completed.
 * All workers share one weak layout reference in the companion, and comparing initId with
 * lastInitId decides which worker's destroy tears that layout down.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import java.lang.ref.WeakReference

/**
 * adNetworkKey is returned by getAdNetworkKey and used as the key for saved state, load-failure
 * reports and ad info objects.
 */
class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Read from the instance_id option in initWorker and passed to every load and destroy call.
     * Listener callbacks are compared against it, so a null or blank value makes every callback be
     * ignored.
     */
    private var instanceId: String? = null
    /**
     * Cleared at the start of each preload and set only by this worker's onBannerAdLoaded
     * callback.
     */
    private var isBannerLoaded: Boolean = false
    // The layout this worker loaded; the shared weak reference alone would let it be collected.
    private var bannerLayout: ISDemandOnlyBannerLayout? = null
    /**
     * Sequence number taken from lastInitId in initWorker. For example, if worker A initializes
     * and then worker B, A gets 1 and B gets 2, so only B's destroy clears the shared layout. It
     * stays 0 when initWorker returns early.
     */
    private var initId: Long = 0
    companion object {
        // the banner layout is shared by all workers; only the latest initialized worker may destroy it
        private var lastInitId: Long = 0
        /**
         * Holds the layout most recently created by any worker. getNativeAdView, isPrepared and
         * play read it, while preload and the latest worker's destroy replace it with an empty
         * reference.
         */
        private var bannerLayoutRef: WeakReference<ISDemandOnlyBannerLayout?> = WeakReference(null)
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        // Without a current activity the method returns silently, with no failure notified and no
        // state saved.
        val activity: Activity = AdfurikunSdk.getCurrentActivity() ?: return
        val params = getOptions()
        val appKey = params?.getString("app_key")
        // Only a missing app_key fails here; an empty string passes this check.
        if (appKey == null) {
            val message = "${getLogTag()}: init is failed. app_key is empty"
            LogUtil.e("adfurikun", message)
            notifyInitFail(message)
            return
        }

        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        // Pre-increment gives this worker a fresh number and makes it the latest initialized
        // worker, e.g. lastInitId 3 becomes 4 and initId is set to 4.
        initId = ++lastInitId
        instanceId = getOptions()?.getString("instance_id")

        AdNetworkSetting.setIronSource()

        // InitRequestを構築
        val initRequest = InitRequest.Builder(appKey)
            .withLegacyAdFormats(
                listOf(
                    IronSourceAds.AdFormat.REWARDED, // AdFormatsを追加
                    IronSourceAds.AdFormat.INTERSTITIAL,
                    IronSourceAds.AdFormat.BANNER
                )
            )
            .build()

        // Init completes asynchronously, so the SDK version below is read right after the call
        // rather than in a callback. Both callbacks reset the saved state to NOTHING, but only
        // success sets mIsSdkInitialized.
        IronSourceAds.init(activity, initRequest, object : InitListener {
            override fun onInitFailed(error: IronSourceError) {
                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                LogUtil.d("adfurikun", "${getLogTag()}: LevelPlayInitListener.fail onInitFailed: ${error.errorCode}, message: ${error.errorMessage}")
            }

            override fun onInitSuccess() {
                mIsSdkInitialized = true
                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                LogUtil.d("adfurikun", "${getLogTag()}: LevelPlayInitListener.onInitSuccess")
            }
        })
        mSdkVersion = IronSourceAds.getSdkVersion()
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        // Returns null once the layout has been collected or the reference cleared, whatever this
        // worker's own flags say.
        return bannerLayoutRef.get()
    }

    override fun isPrepared(): Boolean {
        // Both checks are needed. isBannerLoaded stays true after another worker's load replaces
        // the layout, so the shared reference must also still be alive.
        val result = bannerLayoutRef.get() != null && isBannerLoaded
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $result")
        return result
    }

    override fun preload() {
        // Returning before super.preload means no loading state is set when there is no activity.
        val activity: Activity = AdfurikunSdk.getCurrentActivity() ?: return
        super.preload()
        mIsLoading = true
        isBannerLoaded = false
        // The earlier banner for this instanceId is destroyed and the shared reference emptied
        // before a new layout exists, so isPrepared reports false until the new load finishes.
        IronSource.destroyISDemandOnlyBanner(instanceId)
        bannerLayoutRef = WeakReference(null)
        val bannerLayout = if (isRectangle()) {
            IronSource.createBannerForDemandOnly(activity, ISBannerSize.RECTANGLE)
        } else {
            IronSource.createBannerForDemandOnly(activity, ISBannerSize.BANNER)
        }
        // The listener is attached before loading so the load callbacks for this layout reach this
        // worker.
        setBannerListener(bannerLayout)
        this.bannerLayout = bannerLayout
        bannerLayoutRef = WeakReference(bannerLayout)
        // The layout is passed through the weak reference just set; the strong field assigned
        // above keeps it reachable during the load.
        IronSource.loadISDemandOnlyBanner(activity, bannerLayoutRef.get(), instanceId)
    }

    override fun play() {
        // When there is no live layout or no completed load, this reports AD_NOT_READY.
        // isMovieFinished makes repeat calls start only one viewable checker.
        if (bannerLayoutRef.get() != null && isBannerLoaded) {
            if (!isMovieFinished) {
                isMovieFinished = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    private fun setBannerListener(bannerLayout: ISDemandOnlyBannerLayout) {
        // Every callback first drops calls whose instanceId differs from this worker's, or arrives
        // while this worker's is null or blank. Of the five callbacks, only click, load failure
        // and load success notify the base class; the others only log.
        bannerLayout.bannerDemandOnlyListener = object : ISDemandOnlyBannerListener {
            override fun onBannerAdClicked(instanceId: String?) {
                val iId = this@BannerWorker_IronSource.instanceId
                if (iId.isNullOrBlank() || instanceId != iId) {
                    // ignore callbacks for other instances
                    return
                }
                LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                notifyClick()
            }

            override fun onBannerAdLeftApplication(instanceId: String?) {
                val iId = this@BannerWorker_IronSource.instanceId
                if (iId.isNullOrBlank() || instanceId != iId) {
                    // ignore callbacks for other instances
                    return
                }
                LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
            }

            override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                val iId = this@BannerWorker_IronSource.instanceId
                if (iId.isNullOrBlank() || instanceId != iId) {
                    // ignore callbacks for other instances
                    return
                }
                LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                // A missing error code becomes 0 and a missing message becomes an empty string, in
                // both the report and the load-fail notification.
                sendLoadFail(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "")
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
            }

            override fun onBannerAdLoaded(instanceId: String?) {
                val iId = this@BannerWorker_IronSource.instanceId
                if (iId.isNullOrBlank() || instanceId != iId) {
                    // ignore callbacks for other instances
                    return
                }
                LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")
                // Rectangle or banner info is chosen by isRectangle and carries this worker's
                // instanceId as the ad id.
                val info = if (isRectangle()) {
                    AdfurikunRectangleAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                } else {
                    AdfurikunBannerAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                }
                notifyLoadSuccess(info)
                // This is set only after the success notification. The next preload resets it.
                isBannerLoaded = true
            }

            override fun onBannerAdShown(instanceId: String?) {
                val iId = this@BannerWorker_IronSource.instanceId
                if (iId.isNullOrBlank() || instanceId != iId) {
                    // ignore callbacks for other instances
                    return
                }
                LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
            }
        }
    }

    override fun destroy() {
        super.destroy()
        bannerLayout = null
        // Only the worker holding the latest initId removes the listener and destroys the shared
        // banner. An older worker's destroy only drops its own strong reference, leaving the
        // shared layout usable by the newer worker.
        if (lastInitId == initId) {
            bannerLayoutRef.get()?.let {
                it.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(instanceId)
            }
            // The shared reference is emptied even when the layout was already collected, so later
            // isPrepared and play calls on any worker see no layout.
            bannerLayoutRef = WeakReference(null)
        }
    }
}
