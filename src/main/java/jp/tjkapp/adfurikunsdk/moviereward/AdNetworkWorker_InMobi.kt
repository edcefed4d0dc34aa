/*
 * Adapts the InMobi interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads account_id
 * and placement_id from the options, starts InMobiSdk.init and records the INITIALIZING state,
 * which its callback resets to NOTHING. preload builds an InMobiInterstitial bound to one shared
 * listener and loads it, and play shows it. The listener turns InMobi callbacks into the base
 * class notify calls for load, start, finish, failure and close. initWorker must run before
 * preload so placementId is set, and preload must run before play, which shows nothing while no
 * interstitial exists.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

/**
 * InMobi向けのアドネットワークワーカー
 *
 */
open class AdNetworkWorker_InMobi(
    private val adNetworkKey: String
) : AdNetworkWorker() {

    /**
     * Replaced by a new object on each preload. It is null before the first preload and after
     * destroy, and isPrepared and play both treat null as "nothing loaded".
     */
    private var interstitial: InMobiInterstitial? = null
    private var interstitialListener: InterstitialAdEventListener? = null

    /**
     * Stays 0 when initWorker returns early because an id is missing, and preload then passes 0 to
     * InMobiInterstitial.
     */
    private var placementId: Long = 0
    private var accountId: String = ""

    /**
     * The listener is created lazily and reused by every interstitial built in preload().
     * destroy() clears it, so a later request builds a fresh one.
     */
    private fun getInterstitialListener(): InterstitialAdEventListener {
        if (interstitialListener != null) {
            return interstitialListener!!
        }
        interstitialListener = object: InterstitialAdEventListener() {
            override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: MutableMap<Any, Any>?) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdClicked")
                map?.keys?.forEach { key ->
                    val value = map[key]
                    LogUtil.v("adfurikun", "Clicked $value $key")
                }
            }

            override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdFetchSuccessful")
            }

            override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdImpression")
            }

            override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdLoadFailed")
                // InMobi's status message becomes the error text, and load failure is the only
                // outcome that reaches the base class from a failed request.
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = status.message))
            }

            override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdLoadSucceeded")
                // The creative id is stored before success is reported, so it is already set when
                // the success notification goes out.
                setCreativeId(info.creativeID)
                notifyPrepareSuccess()
            }

            override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdDismissed")
                if (isInterstitial()) {
                    notifyFinishPlaying()
                }
                // Close is notified after any finish notification, and onAdClosed runs last, so
                // finish, close and the base class cleanup happen in that order.
                notifyAdClose()
                onAdClosed()
            }

            override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdDisplayFailed")
                // Every display failure is reported as INTERNAL_ERROR, because the callback
                // carries no status to tell causes apart.
                notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            }

            override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdDisplayed")
                notifyStartPlaying()
            }

            override fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdFetchFailed")
            }

            override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onAdWillDisplay")
            }

            override fun onRequestPayloadCreated(array: ByteArray?) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onRequestPayloadCreated")
            }

            override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onRequestPayloadCreationFailed")
            }

            override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
                LogUtil.d("adfurikun", "Ad rewards unlocked!")
                map.keys.forEach { key ->
                    val value = map[key]
                    LogUtil.v("adfurikun", "Unlocked $value $key")
                }
                // When the reward is not tied to closing, playback counts as finished as soon as
                // the reward unlocks. This pairs with the isInterstitial() check in
                // onAdDismissed, so finish is reported exactly once per show.
                if (!isInterstitial()) {
                    notifyFinishPlaying()
                }
            }

            override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
                LogUtil.d("adfurikun","${getLogTag()}: InterstitialAdEventListener.onUserLeftApplication")
            }
        }
        return interstitialListener!!
    }

    override fun destroy() {
        super.destroy()

        interstitial = null
        interstitialListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "InMobi"
    }

    override fun initWorker() {
        val context = AdfurikunSdk.getAppContext() ?: return

        val placementId = getOptions()?.getString("placement_id")
        val accountId = getOptions()?.getString("account_id")
        // isNullOrBlank rejects null, empty and whitespace-only values, so a value like " " fails
        // init here before any SDK call.
        if (accountId.isNullOrBlank() || placementId.isNullOrBlank()) {
            val error = "${getLogTag()}: init is failed. account_id or placement_id is empty"
            LogUtil.d("adfurikun", error)
            notifyInitFail(error)
            return
        }
        // Marks the network as initializing. The SDK callback below sets NOTHING again whether
        // init succeeded or failed.
        FileUtil.Companion.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
        // placement_id must be a decimal number such as "1234". toLong throws for anything else,
        // and this happens after INITIALIZING has been saved.
        this.placementId = placementId.toLong()
        this.accountId = accountId

        InMobiSdk.init(context, accountId, null, SdkInitializationListener { error ->
            if (error == null) {
                LogUtil.e("adfurikun", "InMobi Init Successful")
                // Only a null error sets the worker's own flag. A failed init leaves it false, so
                // isSdkInitialized stays false.
                mIsSdkInitialized = true
            } else {
                LogUtil.e("adfurikun", "InMobi Init failed -${error.message}")
            }

            FileUtil.Companion.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        })

        // Test mode is applied through AdNetworkSetting rather than through the base class, which
        // is why isProvideTestMode returns false.
        AdNetworkSetting.setInMobi(mIsTestMode)
        mSdkVersion = InMobiSdk.getVersion()

        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    override fun isProvideTestMode(): Boolean {
        // TestModeの設定はinit時に設定で対応
        return false
    }

    override fun isSdkInitialized(): Boolean {
        // Both the flag set in the init callback and InMobi's own check must be true. Either one
        // alone gives false.
        return mIsSdkInitialized && InMobiSdk.isSDKInitialized()
    }

    override fun isPrepared(): Boolean {
        // The elvis operator makes a missing interstitial count as not prepared instead of
        // throwing.
        val is_prepared = interstitial?.isReady ?: false
        LogUtil.d("adfurikun","${getLogTag()}: try isPrepared: $is_prepared")
        return is_prepared
    }

    override fun preload() {
        // Without an app context the request returns before super.preload(), so nothing is
        // loaded and no notification is sent.
        val context = AdfurikunSdk.getAppContext() ?: return

        // super.preload runs only once a context exists, before the new interstitial is created
        // and loaded.
        super.preload()

        // Each preload drops the previous interstitial reference, but the listener from
        // getInterstitialListener is shared, so callbacks from any of them reach the same
        // handlers.
        interstitial = InMobiInterstitial(context, placementId, getInterstitialListener())
        interstitial?.load()
    }

    override fun play() {
        super.play()

        // 再生
        interstitial?.let {
            it.show()
            // mIsPlaying is set only when an interstitial exists. With none, play still calls
            // super.play but shows nothing and leaves the flag unchanged.
            mIsPlaying = true
        }
    }
}
