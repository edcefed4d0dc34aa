/*
 * Bridges AppLovin MAX rewarded calls to an AdfurikunMovieReward. MAX drives initialize,
 * loadRewardedAd, showRewardedAd and onDestroy. Adfurikun callbacks come back through
 * mAdfurikunListener and are forwarded to the stored MaxRewardedAdapterListener. That listener is
 * taken from the first load or show call and kept until onDestroy. Load success and display are
 * reported only through those callbacks, while bad ids and not-ready shows are reported directly
 * on the listener passed in.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import androidx.annotation.Keep
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

@Keep
class AdfurikunMaxReward : MediationAdapterBase, MaxRewardedAdapter {

    /**
     * Built on the first valid load and reused, so later loads with another placement id keep the
     * instance made for the first id.
     */
    private var movieReward: AdfurikunMovieReward? = null

    private var listener: MaxRewardedAdapterListener? = null

    private var appId: String? = null

    constructor(sdk: AppLovinSdk) : super(sdk)

    override fun initialize(initParam: MaxAdapterInitializationParameters?, activity: Activity?, listener: MaxAdapter.OnCompletionListener?) {
        LogUtil.d("adfurikun", "AdfurikunMaxReward: initialize")
        // Completion is always reported as success right after initLocal.
        AdfurikunSdk.initLocal(activity)
        listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
    }

    override fun loadRewardedAd(param: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?) {
        // Overwritten on every load, even when the new id is blank.
        appId = param?.thirdPartyAdPlacementId
        if (this.listener == null) {
            this.listener = listener
        }
        if (appId.isNullOrBlank()) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
            // This failure goes to the listener passed in, not the stored one.
            listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
            return
        }
        LogUtil.d("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=$appId")
        if (movieReward == null) {
            movieReward = AdfurikunMovieReward(appId, activity, true).apply {
                // The listener is attached once, when the instance is built.
                setAdfurikunMovieRewardListener(mAdfurikunListener)
            }
        }
        // The outcome arrives later through onPrepareSuccess, which calls onRewardedAdLoaded.
        movieReward?.load()
    }

    override fun showRewardedAd(param: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?) {
        LogUtil.d("adfurikun", "AdfurikunMaxReward: showRewardedAd")
        if (this.listener == null) {
            this.listener = listener
        }
        // With no instance yet, nothing is played and MAX gets no callback.
        movieReward?.let {
            // A not-ready show is reported to MAX as a display failure with AD_NOT_READY.
            if (it.isPrepared) {
                // Non-empty local extra parameters are passed to play as the tag map.
                val tag = param?.localExtraParameters
                if (!tag.isNullOrEmpty()) {
                    it.play(tag)
                } else {
                    it.play()
                }
            } else {
                listener?.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            }
        }
    }

    /*
     * MaxAdapter methods
     */
    override fun getAdapterVersion(): String {
        return "1.0.0"
    }

    override fun getSdkVersion(): String {
        return AdfurikunSdk.getVersion()
    }

    /**
     * Detaching the listener and dropping both references stops further callbacks; the next load
     * builds a new instance.
     */
    override fun onDestroy() {
        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null
        listener = null
    }

    private val mAdfurikunListener = object : AdfurikunMovieRewardListener {

        // onUserRewarded is sent on a close after the reward is earned, then hidden.
        override fun onAdClose(data: MovieRewardData, isRewarded: Boolean) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${data.adfurikunAppId}")
            listener?.let {
                // Without the reward, only onRewardedAdHidden is sent.
                if (isRewarded) it.onUserRewarded(reward)
                it.onRewardedAdHidden()
            }
        }

        override fun onFinishedPlaying(data: MovieRewardData) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${data.adfurikunAppId}")
        }

        override fun onStartPlaying(data: MovieRewardData) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${data.adfurikunAppId}")
            listener?.onRewardedAdDisplayed()
        }

        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${data.adfurikunAppId}")
            // Every Adfurikun play failure maps to INTERNAL_ERROR whatever the error carries.
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }

        override fun onPrepareSuccess(isManualMode: Boolean) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            listener?.onRewardedAdLoaded()
        }

        // No MAX callback is made here, so a failed preparation gives MAX no load-failure call
        // from this adapter.
        override fun onPrepareFailure(error: AdfurikunMovieError?) {
            LogUtil.d("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
        }
    }
}
