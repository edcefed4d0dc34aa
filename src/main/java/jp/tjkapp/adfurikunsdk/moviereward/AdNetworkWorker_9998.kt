/*
 * Loads in-house ads from options, downloads their content files one at a time, reports each
 * download result to an event tracker, and then signals either prepare success or load failure.
 * initWorker reads the options Bundle into fields, builds contentUrls and creates the download
 * manager. preload resets downloadIndex and calls startNextDownload, which walks contentUrls; it
 * either reuses a valid cached file or starts a download whose listener advances the index and
 * continues the walk. When the index passes the end, readiness is judged from preparedAdList:
 * exactly two files in video mode, or at least one in image mode. A daily playback cap, based on a
 * stored date and a per-user count, is checked before any download.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdNetworkWorker_9998 : AdNetworkWorker() {

    /**
     * Option keys read from the Bundle returned by getOptions; numeric values arrive as strings
     * and are parsed with toIntOrNull.
     */
    companion object {
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"

        const val CONTENT_DIR = "rewardad"

        /**
         * Used when close_sec is missing, not a number, or zero or less.
         */
        const val DEFAULT_CLOSE_SEC = 5
    }

    /**
     * Option value 1 maps to ALWAYS; any other number, or no value, maps to FINISH.
     */
    enum class ClickValidTiming {
        FINISH,
        ALWAYS
    }

    private var downloadManager: AdfurikunAdDownloadManager? = null
    /**
     * Position in contentUrls of the item being fetched. It is reset to 0 by preload, by the end
     * of a walk and by destroy, and it is reported as "index" in download events.
     */
    private var downloadIndex: Int = 0
    /**
     * Becomes -1 when skip_sec is absent or not numeric, which keeps isSkipEnable false.
     */
    var skipSec: Int = 0
    var isInHouseContents: Int = 0
    var playedEventInterval: Int = 0
    var playbackFrequency: Int = 0
    var adCloseBeforeTransition: Int = 0
    /**
     * Filled only by initWorker and emptied by destroy; in video mode it holds at most the first
     * content URL plus the end card.
     */
    val contentUrls = arrayListOf<String>()
    var endCardImageUrl: String = ""
    var contentsId: String = ""
    /**
     * 0 selects video mode and 1 selects image mode; the readiness checks compare against exactly
     * these two values.
     */
    var isImageContents: Int = 1
    var lpUrl: String = ""
    var privacyPolicyUrl: String = ""
    var closeSec: Int = DEFAULT_CLOSE_SEC
    var clickValidTiming: ClickValidTiming = ClickValidTiming.FINISH

    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Created once and reused until destroy sets it back to null.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                @Throws(JSONException::class)
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    // The cached case is checked before success. Each outcome is logged and then
                    // the walk continues, so one failed item does not stop later ones; the final
                    // readiness check decides the result.
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                    } else if (response.isSuccess) {
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }
                    // Must be incremented before startNextDownload, or the same URL would be
                    // requested again. Because the success and failure events are sent before this
                    // line, their "index" is the 0-based position of the item that just finished.
                    downloadIndex++
                    startNextDownload()
                }
            }
        }
        return downloadListener!!
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        // State is set to INITIALIZING here and to NOTHING at the end, whether or not a manager
        // was created.
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        try {
            // The empty catch leaves the field at its declared default if reading the option
            // throws.
            isImageContents =
                getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {
        }

        // The content list is stored under the region's country code. For example, a list of three
        // URLs gives three entries in image mode but only the first in video mode.
        getOptions()?.getStringArrayList(Util.countryCodeFromRegion)?.let { it ->
            if (it.isNotEmpty()) {
                // Video mode uses only the first content; the end card is added below
                if (isImageContents == 0) {
                    contentUrls.add(it[0])
                } else {
                    contentUrls.addAll(it)
                }
            }
        }

        // The end card key uses the same country code as a suffix.
        endCardImageUrl = getOptions()?.getString("endcard_image_url_${Util.countryCodeFromRegion}") ?: ""
        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
        }
        try {
            isInHouseContents =
                getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            // Example: "0", "-3" or "abc" all end as 5, and "8" stays 8.
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {
        }

        try {
            playedEventInterval =
                getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        try {
            // Example: "1" gives ALWAYS, while "2" or "x" gives FINISH.
            clickValidTiming = getOptions()?.getString(KEY_CLICK_VALID_TIMING)
                ?.toIntOrNull()
                ?.let {
                    when (it) {
                        1 -> ClickValidTiming.ALWAYS
                        else -> ClickValidTiming.FINISH
                    }
                } ?: ClickValidTiming.FINISH
        } catch (e: Exception) {
        }

        try {
            // Normalised so that only 1 or 0 is ever stored.
            adCloseBeforeTransition = getOptions()?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)
                ?.toIntOrNull()
                ?.let {
                    when (it) {
                        1 -> 1
                        else -> 0
                    }
                } ?: 0
        } catch (e: Exception) {
        }

        try {
            // A value of 0 means no daily cap in checkFrequency.
            playbackFrequency =
                getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        // The end card goes last, so in video mode the list is video then end card, for example
        // two URLs giving downloadIndex 0 and 1.
        if (isImageContents == 0 && !endCardImageUrl.isBlank()) {
            contentUrls.add(endCardImageUrl)
        }
        // With no content URLs the manager stays null and mIsSdkInitialized is not set; preload
        // then neither downloads nor notifies once the frequency check has passed.
        if (contentUrls.isNotEmpty()) {
            val dlManager =
                AdfurikunAdDownloadManager(CONTENT_DIR, isInHouseContents == 1)
            val adInfoConfig = mediatorCommon
                ?.mGetInfo
                ?.adInfo
                ?.adInfoConfig
            // The free-space and cache-count limits are passed through as null when any link in
            // the mediator info chain is missing.
            dlManager.init(
                getDownloadListener(),
                adInfoConfig?.inhouseAdEnoughFreeSpace,
                adInfoConfig?.inhouseAdMaxCacheCount
            )
            mIsSdkInitialized = true
            downloadManager = dlManager
        }
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
    }

    /**
     * True only when the options hold a non-empty list under the country code key; the end card
     * and the mode are not checked here.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options?.let {
            val contents = it.getStringArrayList(Util.countryCodeFromRegion)
            if (contents != null && contents.size > 0) {
                return true
            }
        }
        return false
    }

    override fun isProvideTestMode() = true

    override fun isPrepared(): Boolean {
        // Video mode needs both the video and the end card downloaded
        val isPrepared =
            ((this.isImageContents == 0 && this.preparedAdList().size == 2)
                    || (this.isImageContents == 1 && this.preparedAdList().isNotEmpty()))
                    && !mIsLoading
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun preload() {
        // When the cap is reached, the prepared list is cleared so that isPrepared reports false,
        // and a load failure is sent without downloading anything.
        if (!checkFrequency()) {
            downloadIndex = 0
            this@AdNetworkWorker_9998.downloadManager?.prepareAdList?.clear()
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))

            LogUtil.v("adfurikun", "${getLogTag()} : onPreloadAd() frequency limit")
            return
        }
        downloadManager?.also {
            // super.preload runs only when a manager exists.
            super.preload()

            downloadIndex = 0
            it.prepareAdList?.clear()
            startNextDownload()
        }
    }

    // Downloads the contents one by one, reusing valid cached files
    @Synchronized
    private fun startNextDownload() {
        if (contentUrls.size > downloadIndex) {
            downloadManager?.run {
                val contentsUrl = contentUrls[downloadIndex]
                // A non-null File means a valid cached copy exists, so the item is logged as
                // cached and the walk moves on synchronously; otherwise startDownload finishes
                // through the listener.
                setupValidAdCacheDownloadedFile(contentsUrl)?.let {
                    sendImageRewardDownloadCache(contentsUrl, it)
                    downloadIndex++
                    startNextDownload()
                } ?: startDownload(contentUrls[downloadIndex])
            }
        } else {
            // Reset so that the next preload starts again from the first URL.
            downloadIndex = 0
            // Example in video mode: if the video and the end card are both ready the size is 2
            // and success is sent; if the end card failed the size is 1 and load failure is sent.
            if ((isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())) {
                notifyPrepareSuccess()
            } else {
                notifyLoadFail(
                    AdNetworkError(getAdNetworkKey())
                )
            }
        }
    }

    /**
     * Returns an empty list when no manager exists, for example after destroy.
     */
    fun preparedAdList(): ArrayList<File> {
        return downloadManager
            ?.existPrepareAdList()
            ?: arrayListOf()
    }

    /**
     * After this call contentUrls is empty and the manager is null, so the worker cannot load
     * again until initWorker runs.
     */
    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
    }

    override fun play() {
        super.play()

        // With no current activity nothing is launched and mIsPlaying is left as it was.
        AdfurikunSdk.getCurrentActivity()?.let {
            mIsPlaying = true
            // The static field hands this instance to the launched activity.
            AdfurikunRewardAd.sAdNetworkWorker = this
            it.startActivity(Intent(it, AdfurikunRewardAd::class.java))
        }
    }

    fun isSkipEnable(): Boolean {
        // Skipping needs both a positive skipSec and an interstitial slot.
        return skipSec > 0 && isInterstitial()
    }

    fun checkFrequency(): Boolean {
        return if (playbackFrequency == 0) {
            true
        } else {
            // Dates are compared as yyyyMMdd strings; on a new day the stored date is removed and
            // playback is allowed.
            val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            if (date == FileUtil.getInHouseAdLastImpDate()) {
                val count = FileUtil.getInHouseAdFrequency(mUserAdId)
                LogUtil.v(
                    "adfurikun",
                    "${getLogTag()} : check frequency count $count, max: $playbackFrequency"
                )
                // Example: a cap of 3 with a count of 3 gives false, while a count of 2 gives
                // true.
                count < playbackFrequency

            } else {
                FileUtil.removeInHouseAdLastImpDate()
                true
            }
        }
    }

    fun startPlaying() {
        // The count, kept per mUserAdId, is incremented before start is notified; checkFrequency
        // reads this count.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        notifyStartPlaying()
    }

    /**
     * The status 200 and the INTERNAL_ERROR type are fixed, whatever the caller passes.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyFailedPlaying(
            errorCode,
            errorMessage,
            200,
            AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
        )
    }

    fun adClick() {
        notifyClick()
    }

    /**
     * The close notification is sent before onAdClosed runs.
     */
    fun adClose() {
        notifyAdClose()
        onAdClosed()
    }

    fun finishPlaying() {
        notifyFinishPlaying()
    }

    private fun sendDownloadInfo(informationArray: JSONArray) {
        // Nothing is sent when mediatorCommon is null, unlike the UI and state events, which pass
        // it through directly.
        mediatorCommon?.let {
            AdfurikunEventTracker.sendInfo(
                it,
                "image_reward_download",
                informationArray,
                getAdNetworkKey()
            )
        }
    }

    /**
     * The cached result carries no size, speed or index, only the URL and any cache file details.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val informationArray = JSONArray().apply {
            put(
                JSONObject()
                    .put(
                        "key", "result"
                    )
                    .put(
                        "value",
                        "Cached"
                    )
            )
            put(
                JSONObject().put("key", "contents_url").put("value", contentsUrl)
            )
            AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.let {
                put(it)
            }
        }
        sendDownloadInfo(informationArray)
    }

    @Throws(JSONException::class)
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        // Key/value pairs with every value turned into a string; the cache file object is appended
        // only when one can be built.
        val informationArray: JSONArray = JSONArray()
            .put(
                JSONObject()
                    .put("key", "result")
                    .put("value", "OK")
            )
            .put(
                JSONObject().put("key", "contents_url").put("value", response.contentsUrl)
            )
            .put(
                JSONObject().put("key", "contents_size")
                    .put("value", response.contentsSize.toString())
            )
            .put(
                JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString())
            )
            .put(
                JSONObject().put("key", "download_speed")
                    .put("value", response.downloadSpeed.toString())
            )
            .put(
                JSONObject().put("key", "index")
                    .put("value", downloadIndex.toString())
            )
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.let {
            informationArray.put(it)
        }
        sendDownloadInfo(informationArray)
    }

    @Throws(JSONException::class)
    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        // Adds the failure reason and the bytes received before failure, but has no cache file
        // entry.
        val informationArray: JSONArray = JSONArray()
            .put(
                JSONObject()
                    .put("key", "result")
                    .put("value", "NG")
            )
            .put(
                JSONObject().put("key", "contents_url").put("value", response.contentsUrl)
            )
            .put(
                JSONObject().put("key", "contents_size")
                    .put("value", response.contentsSize.toString())
            )
            .put(
                JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString())
            )
            .put(
                JSONObject().put("key", "download_speed")
                    .put("value", response.downloadSpeed.toString())
            )
            .put(
                JSONObject().put("key", "fail_reason")
                    .put("value", response.errorMessage)
            )
            .put(
                JSONObject().put("key", "downloaded_contents_size")
                    .put("value", response.downloadedContentsSize.toString())
            )
            .put(
                JSONObject().put("key", "index")
                    .put("value", downloadIndex.toString())
            )

        sendDownloadInfo(informationArray)
    }

    /**
     * The elapsed seconds are sent as a string under "time".
     */
    fun sendPlayedIntervalEvent(seconds: Int) {
        val informationArray: JSONArray = JSONArray().put(
            JSONObject().put(
                "key", "time"
            ).put(
                "value",
                seconds.toString()
            )
        )
        AdfurikunEventTracker.sendInfo(
            mediatorCommon, "played_interval", informationArray, getAdNetworkKey()
        )
    }

    fun sendDisplayedCloseButtonEvent() {
        val informationArray: JSONArray = JSONArray().put(JSONObject().put("key", "result").put("value", "displayed_close_button"))
        AdfurikunEventTracker.sendInfo(mediatorCommon, "image_reward_ui", informationArray, getAdNetworkKey())
    }

    fun sendApplicationStateEvent(isForeground: Boolean) {
        val informationArray: JSONArray = JSONArray().put(
            JSONObject().put(
                "key", "result"
            ).put(
                "value",
                if (isForeground) "foreground" else "background"
            )
        )
        AdfurikunEventTracker.sendInfo(
            mediatorCommon, "application_state", informationArray, getAdNetworkKey()
        )
    }

    override fun getAdNetworkName() = "Own Company Ads"

    /**
     * This key tags state saves, errors and every tracker event sent by this worker.
     */
    override fun getAdNetworkKey() = "9998"
}
