/*
 * Adapts the InMobi SDK to the BannerWorker contract, showing an InMobiBanner as a banner or
 * rectangle. initWorker checks account_id and placement_id, keeps them in fields and starts
 * InMobiSdk asynchronously. The initialized flag is raised only in the success callback. preload
 * replaces any banner with a new one sized for the slot and loads it, and one cached
 * BannerAdEventListener handles the results. adLoaded, reset by preload and set on success, drives
 * isPrepared, while play needs only a non-null banner, which getNativeAdView also returns.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

open class BannerWorker_InMobi(
    private val adNetworkKey: String
) : BannerWorker() {

    /**
     * Parsed from the placement_id option in initWorker and 0 until then; it is used to build each
     * InMobiBanner and as the id in the load-success info.
     */
    private var placementId = 0L
    private var accountId = ""
    /**
     * Reset by each load, so isPrepared is true only once the current banner has loaded.
     */
    private var adLoaded = false
    private var bannerEventListener: BannerAdEventListener? = null

    /**
     * Holds the banner of the latest preload until destroy clears it.
     */
    private var banner: InMobiBanner? = null

    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String = "InMobi"

    /**
     * Destroys the banner before dropping the reference and clears the listener, so a later
     * preload attaches a newly built listener.
     */
    override fun destroy() {
        super.destroy()
        banner?.destroy()
        banner = null
        bannerEventListener = null
    }

    override fun initWorker() {
        val context = AdfurikunSdk.getAppContext() ?: return
        // These locals shadow the fields and fall back to an empty string when the options or the
        // key are missing, so the blank check below covers both cases.
        val placementId = getOptions()?.getString("placement_id") ?: ""
        val accountId = getOptions()?.getString("account_id") ?: ""

        if (accountId.isBlank() || placementId.isBlank()) {
            val message = getLogTag() + ": init is failed. account_id or placement_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFail(message)
            return
        }

        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        // placement_id must be a decimal number that fits in a Long. For example "12345" becomes
        // 12345L, while any other text makes toLong throw NumberFormatException before
        // InMobiSdk.init is reached.
        this.placementId = placementId.toLong()
        this.accountId = accountId

        // mIsSdkInitialized becomes true only on success, and the NOTHING state is saved on
        // success and failure alike.
        InMobiSdk.init(context, accountId, null, object : SdkInitializationListener {
            override fun onInitializationComplete(error: Error?) {
                if (error != null) {
                    LogUtil.e("adfurikun", "InMobi Init failed -" + error.message)
                } else {
                    LogUtil.e("adfurikun", "InMobi Init Successful")
                    mIsSdkInitialized = true
                }

                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
            }
        })

        // The test-mode flag is applied and the version is read without waiting for the init
        // callback above.
        AdNetworkSetting.setInMobi(mIsTestMode)

        mSdkVersion = InMobiSdk.getVersion()
        LogUtil.d("adfurikun", getLogTag() + ": >>>>>> sdk_version:" + mSdkVersion)
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun isPrepared(): Boolean {
        LogUtil.d("adfurikun", getLogTag() + ": try isPrepared: " + adLoaded)
        return adLoaded
    }

    override fun play() {
        // A null banner means startLoad never ran or destroy cleared it, and the host is told
        // AD_NOT_READY.
        if (banner == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
            return
        }

        // A repeat call while mIsPlaying is set returns without creating a second viewability
        // checker.
        if (mIsPlaying) { return }

        mIsPlaying = true

        createViewableChecker()
    }

    override fun isSdkInitialized(): Boolean {
        // Both the worker flag from the success callback and the SDK's own state must be true.
        return mIsSdkInitialized && InMobiSdk.isSDKInitialized()
    }

    override fun isProvideTestMode(): Boolean = false

    override fun preload() {
        // Without an app context nothing happens, not even super.preload, and the previous banner
        // is kept.
        val context = AdfurikunSdk.getAppContext() ?: return
        super.preload()

        // Each load destroys the previous banner and replaces it. The shared cached listener is
        // attached to the new banner.
        adLoaded = false
        banner?.destroy()
        banner = InMobiBanner(context, placementId)
        banner?.setListener(getBannerEventListener())

        // Rectangle slots request 300 by 250, and all other slots request 320 by 50.
        if (isRectangle()) {
            banner?.setBannerSize(300, 250)
        } else {
            banner?.setBannerSize(320, 50)
        }
        banner?.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        // The result arrives through the shared listener's onAdLoadSucceeded or onAdLoadFailed.
        banner?.load()
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    /**
     * Built on first use and reused for every later banner, so its callbacks do not tell which
     * banner fired them. Only load success, load failure and click reach the host, and the other
     * events are only logged.
     */
    private fun getBannerEventListener() : BannerAdEventListener {

        if (bannerEventListener == null) {
            bannerEventListener = object : BannerAdEventListener() {
                override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdDismissed")
                }

                override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdDisplayed")
                }

                override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, mi: AdMetaInfo) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdFetchSuccessful")
                }

                override fun onAdFetchFailed(inMobiBanner: InMobiBanner, requestStatus: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdFetchFailed")
                }

                override fun onAdImpression(inMobiBanner: InMobiBanner) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdImpression")
                }

                override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, mi: AdMetaInfo) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdLoadSucceeded")

                    // ロード成功通知
                    val nativeAd = if (!isRectangle()) {
                        // The info carries the numeric placement id as text, so 12345L becomes
                        // "12345".
                        AdfurikunBannerAdInfo(this@BannerWorker_InMobi, adNetworkKey, placementId.toString())
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_InMobi, adNetworkKey, placementId.toString())
                    }
                    // The creative id from the load meta info is stored on the worker before the
                    // host is notified.
                    creativeId = mi.creativeID
                    nativeAd.mediaTypeStatus = "Image"
                    notifyLoadSuccess(nativeAd)

                    // This is set only after notifyLoadSuccess returns, so isPrepared called
                    // synchronously from within that notification still returns false.
                    adLoaded = true
                }

                override fun onAdClicked(inMobiBanner: InMobiBanner, params: MutableMap<Any, Any>?) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdClicked")

                    // Click parameters may be null; when present, each entry is logged at verbose
                    // level before the click is reported.
                    if (params != null) {
                        params.keys.forEach {
                            val value = params[it]
                            LogUtil.v("adfurikun", "Clicked $value $it" )
                        }
                    }
                    notifyClick()
                }

                override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onAdLoadFailed")
                    // adLoaded stays false from preload, so isPrepared keeps returning false after
                    // a failed load.
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = status.message))
                }

                override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onUserLeftApplication")
                }

                // Rewards on a banner are only logged, and nothing is passed to the host.
                override fun onRewardsUnlocked(inMobiBanner: InMobiBanner, rewards: MutableMap<Any, Any>) {
                    LogUtil.d("adfurikun", "Ad rewards unlocked!")
                    rewards.keys.forEach {
                        val value = rewards[it]
                        LogUtil.v("adfurikun", "Unlocked $value $it" )
                    }
                }

                override fun onRequestPayloadCreated(payload: ByteArray?) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onRequestPayloadCreated")
                }

                override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", getLogTag() + ": BannerAdEventListener.onRequestPayloadCreationFailed")
                }
            }
        }
        return bannerEventListener!!
    }

}
