package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONException
import org.json.JSONObject

/**
 * 配信情報の"config"。キーが無い値は初期値のまま
 */
class AdInfoConfig {
    /** ADNW一件の読み込みを待つ秒数 */
    var adnwTimeout = 10
    var availabilityCheck = 0
    var checkAdView = 0
    var checkExpiredInterval = 0
    var checkPixelCount = 0
    /** 再生時のカスタムパラメータの上限 */
    var customMaxKeyLength = 50
    var customMaxKeyNum = 10
    var customMaxValueLength = 100
    var eventLevel = 1
    /** 自社広告・RTB広告の素材を保存する時に残しておく空き容量(MB)と、保存しておく素材の数 */
    var inhouseAdEnoughFreeSpace = 20
    var inhouseAdMaxCacheCount = 10
    var generateMissingCallback = 0
    var initInterval = 0
    var loadFailedRetryInterval = 0
    var loadFailedRetryMode = 0
    var loadInterval = 0
    var loadMode = 0
    var nextLoadInterval = 60 * 60
    var playErrorCheckCount = 0
    var playErrorCheckInterval = 0
    var playErrorSuspendTime = 0
    var playedPointInterval = 0
    var preInitNum = 0
    var lowSpeedInitNum = 0
    var sendRetryInfo = 0
    var threshold = 0
    var topPriorityLoadingAdNetworkKey: String? = null
    var uiHierarchyCloseTiming = 0
    var vimpDisplayTime = 0
    var vimpPixelRate = 0
    var vimpTimerInterval = 0
    var networkMonitoringEnable = 0
    var networkMonitoringMinimumVersion: String? = null
    var networkMonitoringSamplingRate = 0
    var maxFileSize = 0
    var maxQueuingEventCount = 0
    var resendMinInterval = 0
    var retryCountForRemove = 0
    var remainQueuePercentage = 0
    var debugLogMaxLength = 4096
    var debugLogSendOnlyWifi = 1

    private var source = "{}"

    override fun toString(): String = source

    companion object {
        /**
         * configの文字列を読み、adInfo.adInfoConfigに入れる。JSONでない時は例外
         */
        @Throws(JSONException::class)
        fun getAdInfoConfig(adInfo: AdInfo, config: String): AdInfoConfig {
            val json = JSONObject(config)
            val c = AdInfoConfig()
            c.source = json.toString()
            c.adnwTimeout = json.optInt("adnw_timeout", c.adnwTimeout)
            c.availabilityCheck = json.optInt("availability_check", c.availabilityCheck)
            c.checkAdView = json.optInt("check_ad_view", c.checkAdView)
            c.checkExpiredInterval = json.optInt("check_expired_interval", c.checkExpiredInterval)
            c.checkPixelCount = json.optInt("check_pixel_count", c.checkPixelCount)
            c.customMaxKeyLength = json.optInt("custom_max_key_length", c.customMaxKeyLength)
            c.customMaxKeyNum = json.optInt("custom_max_key_num", c.customMaxKeyNum)
            c.customMaxValueLength = json.optInt("custom_max_value_length", c.customMaxValueLength)
            c.eventLevel = json.optInt("event_level", c.eventLevel)
            c.inhouseAdEnoughFreeSpace = json.optInt("inhouse_ad_enough_free_space", c.inhouseAdEnoughFreeSpace)
            c.inhouseAdMaxCacheCount = json.optInt("inhouse_ad_max_cache_count", c.inhouseAdMaxCacheCount)
            c.generateMissingCallback = json.optInt("generate_missing_callback", c.generateMissingCallback)
            c.initInterval = json.optInt("init_interval", c.initInterval)
            c.loadFailedRetryInterval = json.optInt("load_failed_retry_interval", c.loadFailedRetryInterval)
            c.loadFailedRetryMode = json.optInt("load_failed_retry_mode", c.loadFailedRetryMode)
            c.loadInterval = json.optInt("load_interval", c.loadInterval)
            c.loadMode = json.optInt("load_mode", c.loadMode)
            c.nextLoadInterval = json.optInt("next_load_interval", c.nextLoadInterval)
            c.playErrorCheckCount = json.optInt("play_error_check_count", c.playErrorCheckCount)
            c.playErrorCheckInterval = json.optInt("play_error_check_interval", c.playErrorCheckInterval)
            c.playErrorSuspendTime = json.optInt("play_error_suspend_time", c.playErrorSuspendTime)
            c.playedPointInterval = json.optInt("played_point_interval", c.playedPointInterval)
            c.preInitNum = json.optInt("pre_init_num", c.preInitNum)
            c.lowSpeedInitNum = json.optInt("low_speed_init_num", c.lowSpeedInitNum)
            c.sendRetryInfo = json.optInt("send_retry_info", c.sendRetryInfo)
            c.threshold = json.optInt("threshold", c.threshold)
            c.topPriorityLoadingAdNetworkKey = json.optString("top_priority_loading_adnetwork_key").ifBlank { null }
            c.uiHierarchyCloseTiming = json.optInt("ui_hierarchy_close_timing", c.uiHierarchyCloseTiming)
            c.vimpDisplayTime = json.optInt("vimp_display_time", c.vimpDisplayTime)
            c.vimpPixelRate = json.optInt("vimp_pixel_rate", c.vimpPixelRate)
            c.vimpTimerInterval = json.optInt("vimp_timer_interval", c.vimpTimerInterval)
            c.networkMonitoringEnable = json.optInt("network_monitoring_enable", c.networkMonitoringEnable)
            c.networkMonitoringMinimumVersion = json.optString("network_monitoring_minimum_version").ifBlank { null }
            c.networkMonitoringSamplingRate = json.optInt("network_monitoring_sampling_rate", c.networkMonitoringSamplingRate)
            c.maxFileSize = json.optInt("max_file_size", c.maxFileSize)
            c.maxQueuingEventCount = json.optInt("max_queuing_event_count", c.maxQueuingEventCount)
            c.resendMinInterval = json.optInt("resend_min_interval", c.resendMinInterval)
            c.retryCountForRemove = json.optInt("retry_count_for_remove", c.retryCountForRemove)
            c.remainQueuePercentage = json.optInt("remain_queue_percentage", c.remainQueuePercentage)
            c.debugLogMaxLength = json.optInt("debug_log_max_length", c.debugLogMaxLength)
            c.debugLogSendOnlyWifi = json.optInt("debug_log_send_only_wifi", c.debugLogSendOnlyWifi)
            adInfo.adInfoConfig = c
            return c
        }
    }
}
