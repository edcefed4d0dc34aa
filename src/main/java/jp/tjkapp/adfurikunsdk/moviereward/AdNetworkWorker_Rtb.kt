/*
 * Loads one real-time-bidding content item, made of a video, an optional end card and an optional
 * opt-out image, downloads its media files, and reports readiness, playback and tracking to the
 * mediation layer. preload either reuses content parsed from the init options or posts a request
 * to the server; the parsed content fills rtbContent. prepareContentUrls then builds a URL queue
 * that processDownloadQueue walks one file at a time, re-entered from the download listener after
 * each file. When the queue is exhausted, the validity of the video and end card decides between
 * prepare success and load failure. play hands this worker to the player activity through a static
 * field, and that activity then calls startPlaying, finishPlaying, adClose, failedPlaying and the
 * send methods here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbErrorType
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbTrackingEventType
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.AdfurikunRTBTrackingTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * initWorker must run before preload: if downloadManager is still null, prepareContentUrls never
 * starts the queue, so neither success nor failure is notified.
 */
internal class AdNetworkWorker_Rtb(private val adNetworkKey: String) : AdNetworkWorker() {
    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null
    /**
     * Position in contentUrls of the file being checked or downloaded. It is advanced after each
     * file, reset to 0 when a queue starts or ends, and reported as "index" in download events.
     */
    private var downloadIndex = 0

    // ダウンロードリクエストのリトライカウント
    private var retryCount: Int = 0

    /**
     * Stays 0 when the option is missing or not a number, because toIntOrNull returns null and the
     * elvis falls back to 0.
     */
    var playedEventInterval = 0

    /**
     * Null until it is parsed from the init options or from the server response, and cleared by
     * destroy. isPrepared, the beacons and every tracking call read it, so they do nothing or
     * report false while it is null.
     */
    var rtbContent: RtbContent? = null
    /**
     * Taken from the init options. A blank value makes preload fail. The same ID is used in the
     * request URL, in the played-ID record and in the beacon digest.
     */
    var contentId: String = ""
    /**
     * Media URLs in the order video, end card, opt-out image, so there are at most three. When it
     * is empty, processDownloadQueue goes straight to the readiness check.
     */
    val contentUrls = ArrayList<String>()

    /**
     * Drops the downloaded file path on each part that is present. It runs before a new queue
     * starts and after playback ends by close or failure.
     */
    private fun clearDownloadedFilePaths() {
        rtbContent?.let { content ->
            content.video?.setDlVideoPath(null)
            content.endCard?.setDlImagePath(null)
            content.optOut?.setDlImagePath(null)
        }
    }

    /**
     * Hands the same file and source URL to every part that is present. Which part actually takes
     * it is left to those setters.
     */
    private fun setDownloadedFilePaths(contentsUrl: String, contentFilePath: File?) {
        rtbContent?.let { content ->
            content.video?.setDlVideoPath(contentFilePath, contentsUrl)
            content.endCard?.setDlImagePath(contentFilePath, contentsUrl)
            content.optOut?.setDlImagePath(contentFilePath, contentsUrl)
        }
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Rtb"
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    /**
     * The order here matters. Options are read first. The download manager is then built with the
     * shared listener and with cache limits from the ad config, which may be null. The trackers
     * are initialised next, and only after that is mIsSdkInitialized set. The saved state moves
     * from INITIALIZING to NOTHING once the manager exists.
     */
    override fun initWorker() {
        LogUtil.d("adfurikun", getLogTag() + ": init")
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        // A missing option gives an empty ID, which preload later rejects with INVALID_CONTENT_ID.
        contentId = getOptions()?.getString(KEY_CONTENT_ID) ?: ""

        try {
            playedEventInterval =
                getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            // ignore
        }

        try {
            // Content from the init options is optional. If it fails to parse, rtbContent stays
            // null and preload fetches content from the server instead.
            rtbContent = RtbContent.getRtbContent(getOptions()?.getString(KEY_CONTENT))
        } catch (e: Exception) {
            // ignore
        }

        // The listener passed here is the one that keeps the download queue moving after each file
        // finishes.
        downloadManager = AdfurikunAdDownloadManager(CONTENT_DIR, true).apply {
            init(
                getDownloadListener(),
                mediatorCommon?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdEnoughFreeSpace,
                mediatorCommon?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdMaxCacheCount
            )
        }
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)

        AdfurikunRTBBeaconTracker.init()
        AdfurikunRTBTrackingTracker.init()
        mIsSdkInitialized = true
    }

    /**
     * Resets queue state and drops both listeners, so the next getDownloadListener or
     * getLoaderFinishListener call builds new ones. contentId, retryCount and playedEventInterval
     * are left as they are.
     */
    override fun destroy() {
        super.destroy()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        loaderFinishListener = null
        rtbContent = null
        contentUrls.clear()
    }

    /**
     * Creates the single download listener lazily. Every finished file, whether cached, successful
     * or failed, advances downloadIndex and continues the queue. A failed file therefore does not
     * stop later files and only shows up in the final validity check.
     */
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener? {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    // A cache hit records the file path and sends a "Cached" event, which has no
                    // size or timing data.
                    if (response.isCached) {// Cache
                        setDownloadedFilePaths(response.contentsUrl, response.contentFilePath)
                        sendImageRewardDownloadCache(response.contentsUrl, response.contentFilePath)
                    } else {
                        if (response.isSuccess) {// Success
                            setDownloadedFilePaths(response.contentsUrl, response.contentFilePath)
                            sendImageRewardDownloadSuccess(response)
                        } else {// Failed
                            // No path is recorded for a failed file, so the part it belongs to
                            // keeps whatever path it had; after prepareContentUrls cleared them,
                            // that is none.
                            sendImageRewardDownloadFailed(response)
                        }
                    }
                    downloadIndex++
                    processDownloadQueue()
                }
            }
        }
        return downloadListener
    }

    /**
     * Handles the content response. A success with parsable data replaces rtbContent and starts
     * the downloads. A success with unparsable data fails at once, with no retry. A connection
     * failure is retried once and then reported as a timeout or a general acquisition failure.
     */
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener? {
        if (loaderFinishListener == null) {
            loaderFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {

                override fun finishLoad(response: GlossomAdsResponse?) {
                    if (response?.isSuccess == true) {
                        val rtbContent = RtbContent.getRtbContent(response.data)
                        if (rtbContent != null) {
                            this@AdNetworkWorker_Rtb.rtbContent = rtbContent
                            prepareContentUrls()
                        } else {
                            notifyLoadFail(
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_PARSE_FAILURE.code
                                )
                            )
                        }
                    } else {
                        debugLog("[ad] connection error code: ${response?.responseCode}, message: ${response?.errorMessage}")
                        // retryCount is shared with the synchronous failure path in
                        // loadRtbContent. preload resets it, so each preload gets at most one
                        // retry, two requests in total.
                        retryCount++
                        if (retryCount <= 1) {
                            loadRtbContent()
                        } else {
                            // Only the last attempt decides the error code. For example, a timeout
                            // followed by a refused connection reports ACQUISITION_FAILURE, not
                            // TIMEOUT.
                            val error = if (response?.isTimeout == true) {
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_TIMEOUT.code
                                )
                            } else {
                                AdNetworkError(
                                    adNetworkKey,
                                    RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code
                                )
                            }
                            notifyLoadFail(error)
                        }
                    }
                }
            }
        }
        return loaderFinishListener
    }

    /**
     * Rebuilds the queue from the current content. The video URL is added only when its media URL
     * is non-blank. The end card is added only for "StaticResource" with a non-blank resource. The
     * opt-out image is added only when both its link and image URL are non-blank. Example: a video
     * with a non-static end card gives a single URL.
     */
    private fun prepareContentUrls() {
        contentUrls.clear()

        rtbContent?.let { content ->
            content.video?.let {
                if (it.media != null) {
                    it.media.url?.let { url ->
                        if (url.isNotBlank()) {
                            contentUrls.add(url)
                        }
                    }
                }
            }

            content.endCard?.let { endCard ->
                if (endCard.resourceType == "StaticResource") {
                    endCard.resource?.let { resource ->
                        if (resource.isNotBlank()) {
                            contentUrls.add(resource)
                        }
                    }
                }
            }

            content.optOut?.let { optOut ->
                if (optOut.url?.isNotBlank() == true && optOut.imgUrl?.isNotBlank() == true) {
                    contentUrls.add(optOut.imgUrl ?: "")
                }
            }
        }

        // The index is reset, the manager's prepared list is cleared and the old paths are dropped
        // before the queue starts, so processing begins at the first URL with no leftover files.
        downloadManager?.apply {
            downloadIndex = 0
            prepareAdList?.clear()
            clearDownloadedFilePaths()
            processDownloadQueue()
        }
    }

    /**
     * Posts app, device and session data to the RTB endpoint. The URL is the base URL, then
     * alternateAppId (or the app ID when that is blank), then "/" and contentId. The response
     * arrives in the loader listener through the mediator's handler.
     */
    private fun loadRtbContent() {
        val url = ApiAccessUtil.getRtbAdUrl() + (alternateAppId.ifBlank {
            getAppId()
        }) + "/" + contentId

        val jsonObject = JSONObject()
        jsonObject.put("app_ver", AdfurikunSdk.getAppInfo()?.getAppVersionName())
        jsonObject.put(
            "dnt",
            if (AdfurikunSdk.getLimitAdTracking()) 1 else 0
        )
        jsonObject.put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
        jsonObject.put("info_id", mediatorCommon?.mGetInfo?.adInfo?.infoId)
        jsonObject.put("load_id", mediatorCommon?.mGetInfo?.loadId)
        jsonObject.put("player_ver", "1.0.0")
        jsonObject.put("sdk_ver", AdfurikunSdk.getVersion())
        jsonObject.put("session_id", mediatorCommon?.mGetInfo?.sessionId)

        val glossomAdsDataLoader = GlossomAdsDataLoader(
            mediatorCommon?.mHandler,
            getLoaderFinishListener(),
            url,
            GlossomAdsLoader.HttpMethod.POST,
            jsonObject.toString(),
            DEFAULT_CONNECTION_TIMEOUT_MS,
            DEFAULT_READ_TIMEOUT_MS,
            1
        )

        // A false return means the request could not be started. This path uses the same counter
        // and limit as the asynchronous path, but it always reports the general acquisition
        // failure.
        if (!glossomAdsDataLoader.load()) {
            retryCount++
            if (retryCount <= 1) {
                loadRtbContent()
            } else {
                notifyLoadFail(
                    AdNetworkError(
                        adNetworkKey,
                        RtbErrorType.DISTRIBUTION_INFORMATION_ACQUISITION_FAILURE.code
                    )
                )
            }
        }
    }

    /**
     * Sends an info event of key/value pairs. A null resource type or resource is sent as an empty
     * string.
     */
    fun sendShowDefaultEndCardInfo(resourceType: String?, resource: String?) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "resource_type").put("value", resourceType ?: ""))
            put(JSONObject().put("key", "resource").put("value", resource ?: ""))
        }
        AdfurikunEventTracker.sendInfo(
            mediatorCommon,
            "show_default_endcard",
            informationArray,
            adNetworkKey
        )
    }

    fun sendDisplayedCloseButtonEvent() {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "displayed_close_button") )
        }
        AdfurikunEventTracker.sendInfo(mediatorCommon, "image_reward_ui", informationArray, adNetworkKey)
    }

    /**
     * Reports "foreground" or "background" under the "application_state" event.
     */
    fun sendApplicationStateEvent(isForeground: Boolean) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", if (isForeground) "foreground" else "background") )
        }
        AdfurikunEventTracker.sendInfo(mediatorCommon, "application_state", informationArray, adNetworkKey)
    }

    fun sendPlayedIntervalEvent(time: Int) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "time").put("value", "$time") )
        }
        AdfurikunEventTracker.sendInfo(mediatorCommon, "played_interval", informationArray, adNetworkKey)
    }

    /**
     * Download events are dropped silently when mediatorCommon is null. The other send methods
     * pass mediatorCommon on even when it is null.
     */
    private fun sendImageRewardEvent(informationArray: JSONArray) {
        mediatorCommon?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", informationArray, adNetworkKey)
        }
    }

    /**
     * Cache file details are added as one more array element only when the conversion returns a
     * non-null object.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "Cached") )
            put(JSONObject().put("key", "contents_url").put("value", contentsUrl) )
            AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.let {
                put(it)
            }
        }
        sendImageRewardEvent(informationArray)
    }

    /**
     * index is downloadIndex at the moment of sending, before the listener increments it, so the
     * first file reports 0.
     */
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "OK") )
            put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl) )
            put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()) )
            put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()) )
            put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()) )
            put(JSONObject().put("key", "index").put("value", downloadIndex.toString()) )
            AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.let {
                put(it)
            }
        }
        sendImageRewardEvent(informationArray)
    }

    /**
     * Adds the failure reason and the partially downloaded size. Unlike the success event, no
     * cache file details are included.
     */
    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val informationArray = JSONArray().apply {
            put(JSONObject().put("key", "result").put("value", "NG") )
            put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl) )
            put(JSONObject().put("key", "contents_size").put("value", response.contentsSize.toString()) )
            put(JSONObject().put("key", "elapsed_time").put("value", response.elapsedTime.toString()) )
            put(JSONObject().put("key", "download_speed").put("value", response.downloadSpeed.toString()) )
            put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage) )
            put(JSONObject().put("key", "downloaded_contents_size").put("value", response.downloadedContentsSize.toString()) )
            put(JSONObject().put("key", "index").put("value", downloadIndex.toString()) )
        }
        sendImageRewardEvent(informationArray)
    }

    /**
     * Runs only when there is a current activity; otherwise nothing starts and mIsPlaying is left
     * unchanged. The playing content ID is set to null and then to contentId. The static worker
     * field is assigned before startActivity, so the new activity can read it.
     */
    override fun play() {
        super.play()
        AdfurikunSdk.getCurrentActivity()?.apply {
            mIsPlaying = true
            setPlayingContentId(null)
            setPlayingContentId(contentId)
            AdfurikunRTBAd.sAdNetworkWorker = this@AdNetworkWorker_Rtb
            val intent = Intent(this, AdfurikunRTBAd::class.java)
            startActivity(intent)
        }
    }

    /**
     * Synchronized because it is entered from download callbacks and recursively through cache
     * hits; the recursion is at most three levels deep. At the end of the queue, a valid video
     * together with an absent or valid end card sends LOADED tracking and prepare success.
     * Otherwise only a present-but-invalid video gives VIDEO_ACQUISITION_FAILURE, and every other
     * case gives END_CARD_ACQUISITION_FAILURE.
     */
    @Synchronized
    private fun processDownloadQueue() {
        if (contentUrls.size <= downloadIndex) {
            downloadIndex = 0
            rtbContent?.let {
                if (it.video?.isValid == true) {
                    if (it.endCard == null || it.endCard.isValid) {
                        sendTracking(RtbTrackingEventType.LOADED)
                        notifyPrepareSuccess()
                        return
                    }
                }
            }

            val error = if(rtbContent?.video?.isValid == false) {
                AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.VIDEO_ACQUISITION_FAILURE.code
                )
            } else {
                AdNetworkError(
                    adNetworkKey,
                    RtbErrorType.END_CARD_ACQUISITION_FAILURE.code
                )
            }
            notifyLoadFail(error)
        } else {
            downloadManager?.apply {
                // A valid cached file skips the download. It follows the same steps as a cache hit
                // reported by the listener: path, event, index, next URL.
                val alreadyFile = setupValidAdCacheDownloadedFile(contentUrls[downloadIndex])
                if (alreadyFile != null) {
                    setDownloadedFilePaths(contentUrls[downloadIndex], alreadyFile)
                    sendImageRewardDownloadCache(contentUrls[downloadIndex], alreadyFile)
                    downloadIndex++
                    processDownloadQueue()
                } else {
                    startDownload(contentUrls[downloadIndex])
                }
            }
        }
    }

    /**
     * Only the content ID option is checked; the other options are read without validation.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isAdNetworkParamsValid(options?.getString(KEY_CONTENT_ID))
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Ready only when the video is present and valid, the end card is absent or valid, the content
     * has not expired, and no load is in progress.
     */
    override fun isPrepared(): Boolean {
        val ret = ((rtbContent != null
                && rtbContent!!.video != null && rtbContent!!.video!!.isValid
                && (rtbContent!!.endCard == null || rtbContent!!.endCard!!.isValid))
                && !isContentExpired() && !mIsLoading)
        LogUtil.d("adfurikun", getLogTag() + ": try isPrepared: " + ret)
        return ret
    }

    /**
     * expiredAt is compared in seconds, and 0 or a negative value means the content never expires.
     * Example: with expiredAt 1000 and the clock at 1001 s, the content is expired; at exactly
     * 1000 s it is not.
     */
    private fun isContentExpired(): Boolean {
        var ret = false
        rtbContent?.let {
            if (it.expiredAt <= 0) {
                return false
            }
            if (it.expiredAt < ((System.currentTimeMillis() / 1000).toInt())) {
                ret = true
            }
        }

        return ret
    }

    /**
     * Checks run in order. A blank ID is rejected, then an ID already played on this app. After
     * that, existing content reuses the download queue; otherwise the retry counter is reset and
     * the server is asked.
     */
    override fun preload() {
        super.preload()

        if (contentId.isBlank()) {
            notifyLoadFail(AdNetworkError(adNetworkKey, RtbErrorType.INVALID_CONTENT_ID.code))
            LogUtil.v("adfurikun", getLogTag() + " : preload() content_id is empty")
        } else if (FileUtil.isRTBAdPlayedContentId(getAppId(), contentId)) {
            notifyLoadFail(AdNetworkError(adNetworkKey, RtbErrorType.ALREADY_PLAYED_CONTENT_ID.code))
            LogUtil.v("adfurikun", getLogTag() + " : preload() ad played content")
        } else {
            if (rtbContent != null) {
                prepareContentUrls()
            } else {
                this.retryCount = 0
                loadRtbContent()
            }
        }
    }

    /**
     * The impression beacon is sent only for a non-blank URL. START tracking follows the played-ID
     * save.
     */
    fun startPlaying() {
        notifyStartPlaying()

        val url = rtbContent?.beaconImpression
        if (!url.isNullOrBlank()) {
            sendBeacon(url)
        }

        // The content ID is saved as played at playback start, not at the end. An interrupted play
        // still blocks a later preload of the same ID.
        FileUtil.saveRTBAdPlayedContentId(getAppId(), contentId)
        sendTracking(RtbTrackingEventType.START)
    }

    /**
     * Nothing is sent while rtbContent is null. custom_params is included only when the map is
     * non-empty. sdk_time and sdk_time_ms come from the same clock reading, in seconds and in
     * milliseconds.
     */
    private fun sendBeacon(url: String) {
        if (rtbContent != null) {
            val json = JSONObject()
            json.put("app_id", alternateAppId.ifBlank { getAppId() })
            json.put("alternate_app_id", alternateAppId)
            json.put("original_app_id", getAppId())
            json.put("adnetwork_key", adNetworkKey)
            json.put("user_ad_id", mUserAdId)

            val customParams = this.customParams
            if (customParams != null && customParams.isNotEmpty()) {
                val customParamsObjects = JSONArray()
                for ((key, value) in customParams) {
                    val customParamsObject = JSONObject()
                    customParamsObject.put("key", key)
                    customParamsObject.put("value", value)
                    customParamsObjects.put(customParamsObject)
                }
                json.put("custom_params", customParamsObjects)
            }

            val sdkTime = System.currentTimeMillis()
            json.put("sdk_time", sdkTime / 1000)
            json.put("sdk_time_ms", sdkTime)

            json.put("info_id", mediatorCommon?.mGetInfo?.adInfo?.infoId ?: "")
            json.put("session_id", mediatorCommon?.mGetInfo?.sessionId ?: "")
            json.put("load_id", mediatorCommon?.mGetInfo?.loadId ?: "")

            // The digest is the SHA-256 of the same millisecond value sent as sdk_time_ms, written
            // in decimal, followed by contentId and a fixed suffix.
            val targetHashString =
                sdkTime.toString() + contentId + "YOUR_DIGEST_SALT"
            json.put("digest", GlossomAdsUtils.convertToSHA256(targetHashString))
            json.put("digest_ver", "1.0.0")

            json.put("content_id", contentId)

            json.put("device_id", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
            json.put("geo", AdfurikunSdk.getDeviceInfo()?.getCountry())
            // lmt and dnt both come from the same limit-ad-tracking flag, so they always hold the
            // same value.
            json.put(
                "lmt",
                if (AdfurikunSdk.getLimitAdTracking()) 1 else 0
            )
            json.put(
                "dnt",
                if (AdfurikunSdk.getLimitAdTracking()) 1 else 0
            )
            json.put("ua", getUserAgent())

            json.put("locale", Util.currentCountryCode)
            json.put("adf_tracking_id", FileUtil.getAdfTrackingId())

            AdfurikunRTBBeaconTracker.sendEvent(url, getAppId(), json.toString())
        }
    }

    /**
     * Sends the given URLs directly, without looking up rtbContent.
     */
    fun sendTracking(urls: List<String>) {
        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), urls)
    }

    /**
     * Maps an event type to the URL list of one part. The end card handles CREATIVE_VIEW and
     * CLICK_ENDCARD, and the video handles the rest. Since the two mappings do not overlap, each
     * type fires at most one list. A missing part or tracking block sends nothing.
     */
    fun sendTracking(type: RtbTrackingEventType) {
        rtbContent?.let { content ->
            content.endCard?.let { endCard ->
                endCard.tracking?.let { tracking ->
                    when(type) {
                        RtbTrackingEventType.CREATIVE_VIEW -> tracking.creativeView
                        RtbTrackingEventType.CLICK_ENDCARD -> tracking.click
                        else -> null
                    }?.let { urls ->
                        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), urls)
                    }
                }
            }

            content.video?.let { video ->
                video.tracking?.let { tracking ->
                    when(type) {
                        RtbTrackingEventType.MUTE -> tracking.mute
                        RtbTrackingEventType.UN_MUTE -> tracking.unMute
                        RtbTrackingEventType.PAUSE -> tracking.pause
                        RtbTrackingEventType.RESUME -> tracking.resume
                        RtbTrackingEventType.SKIP -> tracking.skip
                        RtbTrackingEventType.LOADED -> tracking.loaded
                        RtbTrackingEventType.START -> tracking.start
                        RtbTrackingEventType.COMPLETE -> tracking.complete
                        RtbTrackingEventType.CLOSE_LINEAR -> tracking.close
                        RtbTrackingEventType.CLICK_VIDEO -> tracking.click
                        else -> null
                    }?.let { urls ->
                        AdfurikunRTBTrackingTracker.sendEvents(getAppId(), urls)
                    }
                }
            }
        }
    }

    /**
     * After the finish beacon, COMPLETE is sent for the video, then CREATIVE_VIEW for the end
     * card.
     */
    fun finishPlaying() {
        notifyFinishPlaying()

        val url = rtbContent?.beaconFinish
        if (!url.isNullOrBlank()) {
            sendBeacon(url)
        }

        sendTracking(RtbTrackingEventType.COMPLETE)
        sendTracking(RtbTrackingEventType.CREATIVE_VIEW)
    }

    /**
     * rtbContent is kept, so CLOSE_LINEAR can still be looked up after the file paths are cleared.
     */
    fun adClose() {
        notifyAdClose()
        onAdClosed()

        clearDownloadedFilePaths()
        sendTracking(RtbTrackingEventType.CLOSE_LINEAR)
    }

    /**
     * The status 200 and the INTERNAL_ERROR type are fixed. The code and message default to 0 and
     * an empty string.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyFailedPlaying(errorCode, errorMessage, 200,AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
        clearDownloadedFilePaths()
    }

    /**
     * Option keys read in initWorker and isCheckParams, the download directory name, and the
     * request timeouts.
     */
    companion object {
        const val KEY_CONTENT_ID = "content_id"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CONTENT = "content"

        const val CONTENT_DIR = "rtb"
        /**
         * Each timeout is 5000 ms and applies to every attempt, including the single retry.
         */
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 1000 * 5  // タイムアウト5秒
        const val DEFAULT_READ_TIMEOUT_MS = 1000 * 5        // タイムアウト5秒
    }
}
