/*
 * Loads and serves in-house native ads that are built from content files downloaded ahead of time.
 * initWorker reads the options bundle into fields, builds contentUrls and creates a download
 * manager. preload checks a daily play cap, then processDownloadQueue walks contentUrls one entry
 * at a time, using a cached file or starting a download. The listener's onDownloadFinish reports
 * the result, advances downloadIndex and re-enters the queue. When the list is exhausted, the
 * worker creates AdfurikunInHouseNativeAd and reports success, and playback and resize calls then
 * delegate to it; each movie start raises the count that checkFrequency reads.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998 : NativeAdWorker() {

    /**
     * Option keys read from the bundle in initWorker; numeric options arrive as strings and are
     * parsed with toIntOrNull.
     */
    companion object {
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        /**
         * Used whenever close_sec is missing, not a number, or not above zero.
         */
        const val DEFAULT_CLOSE_SEC = 5
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        const val CONTENT_DIR = "rewardad"
    }

    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the next entry to cache or download. It is reset to 0 when
     * preload starts, when the queue ends and on destroy, and it is sent as "index" in download
     * events.
     */
    private var downloadIndex = 0
    /**
     * Created only on a successful load; isPrepared is true exactly when this is non-null.
     */
    private var inHouseAd: AdfurikunInHouseNativeAd? = null
    var skipSec = 0
    var playedEventInterval = 0
    var playbackFrequency = 0

    /**
     * For movie content (isImageContents 0) this holds at most two entries: the movie URL first,
     * then the end-card image.
     */
    val contentUrls = arrayListOf<String>()
    var endCardImageUrl : String = ""
    var contentsId : String = ""
    var isInHouseContents : Int = 0
    /**
     * Only 0 and 1 can satisfy the load-success check in processDownloadQueue. Any non-zero value
     * takes every URL from the list.
     */
    var isImageContents = 1
    var lpUrl : String = ""
    var privacyPolicyUrl: String = ""

    var closeSec = DEFAULT_CLOSE_SEC
    /**
     * Option value 1 maps to ALWAYS; a missing value or any other number maps to FINISH.
     */
    enum class ClickValidTiming {
        FINISH,
        ALWAYS
    }
    var clickValidTiming = ClickValidTiming.FINISH

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getAdNetworkKey(): String {
        return "9998"
    }

    override fun getAdNetworkName(): String {
        return "Own Company Ads"
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        try {
            // Defaults to 1 when the option is absent or not numeric; if an exception is thrown,
            // the previous value is kept.
            isImageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) { }

        // Prepare content URL list
        getOptions()?.getStringArrayList(Util.countryCodeFromRegion)?.let {
            // Reads the list stored under the device region's country code. An empty or missing
            // list leaves contentUrls empty, so no download manager is created and preload does
            // nothing.
            if (it.isNotEmpty()) {
                if (isImageContents == 0) {
                    contentUrls.add(it[0])
                } else {
                    contentUrls.addAll(it)
                }
            }
        }

        endCardImageUrl = getOptions()?.getString("endcard_image_url_${Util.countryCodeFromRegion}") ?: ""
        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            // -1 marks a missing or non-numeric skip time.
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) { }

        try {
            isInHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) { }

        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        // Example: "0" gives 5, "8" gives 8, "abc" gives 5; an exception keeps the current value.
        closeSec = try {
            getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull()?.let { sec ->
                if (sec > 0) sec else DEFAULT_CLOSE_SEC
            } ?: DEFAULT_CLOSE_SEC
        } catch (e: Exception) {
            closeSec
        }

        try {
            playedEventInterval = getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) { }

        try {
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) { }

        clickValidTiming = try {
            when (getOptions()?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull()) {
                1 -> ClickValidTiming.ALWAYS
                else -> ClickValidTiming.FINISH
            }
        } catch (e: Exception) {
            clickValidTiming
        }

        // Appending after the movie URL makes the movie index 0 and the end card index 1, which
        // matches the two-file check in processDownloadQueue.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }

        // init download manager
        if (contentUrls.isNotEmpty()) {
            // The second argument is true only when is_inhouse_contents is 1. The free-space and
            // cache-count limits are null when any link in the mediator chain is missing.
            AdfurikunAdDownloadManager(CONTENT_DIR, isInHouseContents == 1).also {
                val adInfoConfig = baseMediator?.mGetInfo?.adInfo?.adInfoConfig
                it.init(getOrCreateDownloadListener(),
                    adInfoConfig?.inhouseAdEnoughFreeSpace,
                    adInfoConfig?.inhouseAdMaxCacheCount)
                downloadManager = it
            }
        }

        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        mIsSdkInitialized = true
    }

    /**
     * Nothing is sent when baseMediator is null.
     */
    private fun sendImageRewardDownloadInfo(informationArray: JSONArray) {
        baseMediator?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", informationArray, getAdNetworkKey())
        }
    }

    /**
     * Same fields as the success report, plus the failure reason and the downloaded size, but
     * without the cache-file entry.
     */
    private fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val informationArray = JSONArray()
        informationArray.put(JSONObject().put("key", "result").put("value", "NG"))
        informationArray.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
        informationArray.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
        informationArray.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
        informationArray.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
        informationArray.put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage))
        informationArray.put(JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString()))
        informationArray.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
        sendImageRewardDownloadInfo(informationArray)
    }

    private fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val informationArray = JSONArray()
        informationArray.put(JSONObject().put("key", "result").put("value", "OK"))
        informationArray.put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
        informationArray.put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()))
        informationArray.put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()))
        informationArray.put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()))
        informationArray.put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
        // The cache-file description is appended only when the conversion returns an object.
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.let { informationArray.put(it) }
        sendImageRewardDownloadInfo(informationArray)
    }

    /**
     * Also called from processDownloadQueue when a valid cached file already exists, so no
     * download is made.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val informationArray = JSONArray()
        informationArray.put(JSONObject().put("key", "result").put("value", "Cached"))
        informationArray.put(JSONObject().put("key", "contents_url").put("value", contentsUrl))
        AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.let { informationArray.put(it) }
        sendImageRewardDownloadInfo(informationArray)
    }

    /**
     * Created once and reused for every download; destroy clears it, so a later call builds a new
     * one.
     */
    private fun getOrCreateDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {

                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                    } else if (response.isSuccess) {
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }

                    // The index is advanced after reporting, so the event carries the finished
                    // item's index. Re-entering the queue keeps downloads strictly one after
                    // another.
                    ++downloadIndex
                    processDownloadQueue()
                }
            }
        }

        return downloadListener!!
    }

    /**
     * Example: with playbackFrequency 3, a count of 2 today returns true and a count of 3 returns
     * false. If the stored date is not today, the stored key is removed and the method returns
     * true. The date is read without an ad id, while the count is read per mUserAdId.
     */
    fun checkFrequency(): Boolean {
        // No daily play limit when frequency is 0
        if (0 == playbackFrequency) {
            return true
        }

        // Check play count per day
        val todayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        var isEnableFrequency = true
        if (todayFormat == FileUtil.getInHouseAdLastImpDate()) {
            val count = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.v("adfurikun", "${getLogTag()} : check frequency count $count, max: $playbackFrequency")
            isEnableFrequency = count < playbackFrequency
        } else {
            // Remove key of before date
            FileUtil.removeInHouseAdLastImpDate()
        }
        return isEnableFrequency
    }

    /**
     * Synchronized because it is entered both from preload and from the download callback.
     * Consecutive cached URLs are handled by direct recursion.
     */
    @Synchronized
    private fun processDownloadQueue() {
        if (contentUrls.size > downloadIndex) {
            downloadManager?.let {
                val httpUrl = contentUrls[downloadIndex]
                val cacheFile = it.setupValidAdCacheDownloadedFile(httpUrl)
                // A cached file is reported and skipped. Otherwise a download starts, and
                // processing resumes only in onDownloadFinish.
                if (null != cacheFile) {
                    sendImageRewardDownloadCache(httpUrl, cacheFile)
                    ++downloadIndex
                    processDownloadQueue()
                } else {
                    it.startDownload(contentUrls[downloadIndex])
                }
            }
        } else {
            // Reset download queue info
            downloadIndex = 0
            // Movie content needs exactly two prepared files (movie and end card), while image
            // content needs at least one.
            if (isImageContents == 0 && preparedAdList().size == 2
                || isImageContents == 1 && preparedAdList().isNotEmpty()
            ) {
                val info = AdfurikunNativeAdInfo(this, getAdNetworkKey(), mUserAdId)
                info.mediaTypeStatus = "Movie"

                // set prepare banner view
                AdfurikunSdk.getAppContext()?.let {
                    // The static worker reference is set before the ad is constructed. Width and
                    // height fall back to 0 when the view holder is missing.
                    AdfurikunInHouseNativeAd.sAdNetworkWorker = this
                    inHouseAd = AdfurikunInHouseNativeAd(it, baseMediator?.mViewHolder?.width ?: 0, baseMediator?.mViewHolder?.height ?: 0)
                    // Returning here skips the failure call below; a null app context falls
                    // through to notifyLoadFail.
                    notifyLoadSuccess(info)
                    return
                }
            }
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
        }
    }

    override fun preload() {
        // When the daily cap is reached, the load fails at once without touching the queue.
        if (false == checkFrequency()) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.v("adfurikun", "${getLogTag()} : preload() frequency limit")
            return
        }

        // Without a download manager, nothing is preloaded and super.preload() is not called.
        downloadManager?.let {
            downloadIndex = 0
            // Clearing the prepared list makes this run rebuild it. If every URL is already
            // cached, processDownloadQueue may report success before super.preload() runs.
            it.prepareAdList?.clear()
            processDownloadQueue()
            super.preload()
        }
    }

    fun onClick() {
        notifyClick()
    }

    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    /**
     * The base play runs first, then the media player and the viewability checker are set up.
     */
    override fun play() {
        super.play()

        inHouseAd?.setupMediaPlayer()
        createViewableChecker()
    }

    override fun resume() {
        inHouseAd?.resume()
        super.resume()
    }

    override fun pause() {
        inHouseAd?.pause()
        super.pause()
    }

    /**
     * Raises the per-day count that checkFrequency compares with playbackFrequency.
     */
    override fun notifyMovieStart() {
        inHouseAd?.movieStart()
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        super.notifyMovieStart()
    }

    /**
     * After this, preload does nothing because the manager is null, and isPrepared returns false.
     */
    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        inHouseAd = null
    }

    /**
     * Checks the same country-code list that initWorker uses; a null bundle or an empty list gives
     * false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        if (null != params) {
            params.getStringArrayList(Util.countryCodeFromRegion)?.let {
                if (it.size > 0) return true
            }
        }
        return false
    }

    /**
     * Always reports INTERNAL_ERROR; the code and message default to 0 and an empty string.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR), errorCode, errorMessage, 200)
    }

    /**
     * Returns an empty list when no download manager exists.
     */
    fun preparedAdList() : ArrayList<File> {
        return downloadManager?.existPrepareAdList() ?: ArrayList()
    }

    override fun getNativeAdView(): View? {
        return inHouseAd?.mainView
    }

    override fun isPrepared(): Boolean {
        return null != inHouseAd
    }

    /**
     * Replaces the view's layout params with FrameLayout params of the new size.
     */
    override fun changeAdSize(width: Int, height: Int) {
        inHouseAd?.changeAdSize(width, height)
        inHouseAd?.mainView?.let {
            it.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    /**
     * Acts only once an ad is prepared, so calls made before a successful load are ignored.
     */
    override fun setup(width: Int, height: Int) {
        if (isPrepared()) {
            inHouseAd?.changeAdSize(width, height)
            inHouseAd?.mainView?.let {
                it.layoutParams = FrameLayout.LayoutParams(width, height)
            }
        }
    }
}
