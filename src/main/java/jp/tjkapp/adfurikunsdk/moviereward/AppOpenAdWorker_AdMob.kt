/*
 * Adapter for Google Mobile Ads app open ads: initWorker reads ad_unit_id from the options and
 * records the network state, and preload requests an ad through AppOpenAd.load. The load callback
 * stores the ad and reports success or failure to the base class. play attaches a full-screen
 * callback and shows the stored ad on the current activity. Impression, dismissal and show failure
 * are forwarded to notifyPlaySuccess, to notifyFinishPlaying and notifyAdClose, and to
 * notifyPlayFail. Each ad is used once: dismissal and show failure clear it, so isPrepared stays
 * false until the next successful preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_AdMob(private val adNetworkKey: String) : AppOpenAdWorker() {

    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAdLoadCallback? = null
    private var contentCallback: FullScreenContentCallback? = null
    private var adUnitId: String? = null

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.ADMOB)
    }

    override fun getAdNetworkKey(): String {
        return this.adNetworkKey
    }

    override fun getAdNetworkName(): String {
        // Only the key changes the reported name: "6060" and "6220" have their own labels, and
        // every other key falls back to AdMob.
        return when (getAdNetworkKey()) {
            "6060" -> {
                "Google Ads Manager"
            }
            "6220" -> {
                "AdMob For MCM"
            }
            else -> "AdMob"
        }
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        // A missing or blank id is reported as a severe error, but initialization still finishes
        // and marks the SDK initialized.
        adUnitId = getOptions()?.getString("ad_unit_id")
        // INITIALIZING is saved before setup and replaced with NOTHING once setup is done.
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
        AdNetworkSetting.setAdMob()
        if (adUnitId.isNullOrBlank()) {
            val msg = "${getLogTag()}: init is failed. ad_unit_id is empty"
            LogUtil.d("adfurikun", msg)
            AdfurikunEventTracker.sendSevereError(message = msg, getInfo = mGetInfo)
        }
        this.mSdkVersion = AdNetworkSetting.getAdMobVersion()
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        this.mIsSdkInitialized = true

    }

    override fun isProvideTestMode(): Boolean {
        return false
    }


    override fun isPrepared(): Boolean {
        // True only between onAdLoaded and the next dismissal, show failure, load failure or
        // destroy.
        val isPrepared = (appOpenAd != null)
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        appOpenAd?.run {
            // Without a current activity nothing is shown and mIsPlaying is left unchanged, though
            // super.play has already reset the close guard.
            val activity = AdfurikunSdk.getCurrentActivity() ?: return@run
            mIsPlaying = true
            mIsFailedPlaying = false
            // The callback is attached before show so that impression and dismissal events reach
            // this worker.
            fullScreenContentCallback = this@AppOpenAdWorker_AdMob.getContentCallback()
            this.show(activity)
        }
    }

    override fun isSdkInitialized(): Boolean {
        return this.mIsSdkInitialized
    }

    override fun preload() {
        // Both early returns skip super.preload, so no lookup event is sent and no load timer is
        // started.
        val ctx = AdfurikunSdk.getAppContext() ?: return
        val callback = getLoadCallback() ?: return
        super.preload()
        val adRequest = AdRequest.Builder().build()
        AppOpenAd.load(ctx, (adUnitId ?: ""), adRequest, callback)
    }

    private fun getLoadCallback(): AppOpenAdLoadCallback? {
        // Created once and reused across preloads; destroy drops it, and the next call builds a
        // new one.
        if (loadCallback == null) {
            loadCallback = object : AppOpenAdLoadCallback() {
                override fun onAdLoaded(loadedAd: AppOpenAd) {
                    LogUtil.d("adfurikun", "${getLogTag()}: AppOpenAdLoadCallback.onAdLoaded")
                    appOpenAd = loadedAd
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtil.d("adfurikun", "${getLogTag()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${adError.code}")
                    notifyLoadError(adError.code, adError.message)
                    appOpenAd = null
                }
            }
        }
        return loadCallback
    }

    private fun getContentCallback(): FullScreenContentCallback? {
        if (contentCallback == null) {
            contentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    LogUtil.d("adfurikun", "${getLogTag()}: FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.d("adfurikun", "${getLogTag()}: FullScreenContentCallback.onAdDismissedFullScreenContent")
                    appOpenAd = null
                    // A show that already failed has reported its error, so only the close event
                    // follows.
                    if (!mIsFailedPlaying) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${error.code}")
                    appOpenAd = null
                    notifyPlayFail(error.code, error.message, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun onAdImpression() {
                    LogUtil.d("adfurikun", "${getLogTag()}: FullScreenContentCallback.onAdImpression")
                    // The impression, not onAdShowedFullScreenContent, counts as play start and
                    // sends the impression event.
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.d("adfurikun", "${getLogTag()}: FullScreenContentCallback.onAdShowedFullScreenContent")
                }
            }
        }
        return contentCallback
    }

    override fun destroy() {
        super.destroy()
        this.appOpenAd = null
        this.loadCallback = null
        this.contentCallback = null
    }
}
