/*
 * Holds one app key's ad delivery settings, parsed from a JSON response by convertAdInfo, and the
 * list of AdInfoDetail entries that sets the order in which ad networks are tried. Top-level
 * scalar keys go straight into fields, while the config, settings and events sections are passed
 * with this object to AdInfoConfig, AdInfoDetail and AdInfoEvent, which fill it in place. Many
 * read-only properties simply read through to adInfoConfig. Both sortOnWeighting and sortOnHybrid
 * reorder adInfoDetailArray in place, and both read weights for "en" unless weightTotals already
 * has the region's code, so calcWeightTotal must run before them for regional weights to apply.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Collections
import java.util.Date
import java.util.Random
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject

/**
 * Passing another instance runs toCopy from the init block, so the new object starts with that
 * instance's detail list, events, expiry and weight totals; all other fields keep their defaults.
 */
class AdInfo(info: AdInfo? = null) {
    var appId: String? = null
    /**
     * Absolute time in epoch milliseconds, compared against Date().time by isOverExpiration; left
     * at 0, the info counts as expired from the start.
     */
    private var expirationMsValue: Long = 0
    var serverTime: Long = 0
    var eventBodyCompression = 0
    var initializeCachedData = 0
    var bgColor = "ffffff"
    var transAnimOff = false
    /**
     * Wrapped as a synchronized list, but the sorts still clear and refill it in separate steps,
     * so another thread can see it empty or half filled in between.
     */
    var adInfoDetailArray = Collections.synchronizedList(ArrayList<AdInfoDetail>())
    var noWeightAdInfoDetailArray = Collections.synchronizedList(ArrayList<AdInfoDetail>())
    var adInfoEventMap = HashMap<String, AdInfoEvent>()
    var rotationInterval = 60
    var adInfoConfig: AdInfoConfig = AdInfoConfig()
    var alternate = ""
    var debugForceStop = 0
    var testModeForceStop = 0
    var useInfoApi = 0

    fun setExpirationMs(expirationMs: Long) {
        expirationMsValue = expirationMs
    }

    var cycleTime: Long = 30
    var bannerKind = -1
    /**
     * Overwritten by the parsed next_load_interval, and again by the config's own value whenever
     * loadMode is 2.
     */
    var nextLoadInterval: Int = 60 * 60
    var deliveryWeightMode: DeliveryWeightMode = DeliveryWeightMode.WATERFALL
    /**
     * hybridWaterFall and hybridRatio are relative weights, not percentages;
     * deliveryWeightModeForHybrid draws between them.
     */
    var hybridWaterFall: Long = 100
    var hybridRatio: Long = 0
    var infoFallbackDuration: Int = 3600
    var infoId:String = ""

    /**
     * Sum of all detail weights per locale key, built by calcWeightTotal. The sorts use it only to
     * check whether the region's code is present.
     */
    private var weightTotals = HashMap<String, Int>()

    /**
     * These properties read adInfoConfig at call time, so they follow a config that
     * AdInfoConfig.getAdInfoConfig replaces after this object is built.
     */
    val adnwTimeout get() = adInfoConfig.adnwTimeout
    val availabilityCheck get() = adInfoConfig.availabilityCheck
    val checkAdView get() = adInfoConfig.checkAdView
    val checkExpiredInterval get() = adInfoConfig.checkExpiredInterval
    val checkPixelCount get() = adInfoConfig.checkPixelCount
    val customMaxKeyLength get() = adInfoConfig.customMaxKeyLength
    val customMaxKeyNum get() = adInfoConfig.customMaxKeyNum
    val customMaxValueLength get() = adInfoConfig.customMaxValueLength
    val eventLevel get() = adInfoConfig.eventLevel
    val generateMissingCallback get() = adInfoConfig.generateMissingCallback
    val initInterval get() = adInfoConfig.initInterval
    val loadFailedRetryInterval get() = adInfoConfig.loadFailedRetryInterval
    val loadFailedRetryMode get() = adInfoConfig.loadFailedRetryMode
    val loadInterval get() = adInfoConfig.loadInterval
    val loadMode get() = adInfoConfig.loadMode
    val passiveNextLoadInterval get() = adInfoConfig.nextLoadInterval
    val playErrorCheckCount get() = adInfoConfig.playErrorCheckCount
    val playErrorCheckInterval get() = adInfoConfig.playErrorCheckInterval
    val playErrorSuspendTime get() = adInfoConfig.playErrorSuspendTime
    val playedPointInterval get() = adInfoConfig.playedPointInterval
    val preInitNum get() = adInfoConfig.preInitNum
    val prepareMaxNum get() = adInfoConfig.lowSpeedInitNum
    val sendRetryInfo get() = adInfoConfig.sendRetryInfo
    val threshold get() = adInfoConfig.threshold
    /**
     * A null key from the config becomes an empty string, so callers never receive null here.
     */
    val topPriorityLoadingAdNetworkKey get() = adInfoConfig.topPriorityLoadingAdNetworkKey ?: ""
    val uiHierarchyCloseTiming get() = adInfoConfig.uiHierarchyCloseTiming
    val vimpDisplayTime get() = adInfoConfig.vimpDisplayTime
    val vimpPixelRate get() = adInfoConfig.vimpPixelRate
    val vimpTimerInterval get() = adInfoConfig.vimpTimerInterval

    /**
     * A new draw is made on every read. With hybridWaterFall 70 and hybridRatio 30, nextInt(100)
     * gives 0..99 and values 0..29 pick RANDOM, about 30% of reads. With the defaults 100 and 0,
     * no draw is below 0, so WATERFALL is always chosen.
     */
    val deliveryWeightModeForHybrid: DeliveryWeightMode
        get() = if (Random().nextInt((hybridWaterFall + hybridRatio).toInt())
            < hybridRatio
        ) {
            DeliveryWeightMode.RANDOM
        } else {
            DeliveryWeightMode.WATERFALL
        }

    /**
     * Uses the device clock, not serverTime, so a wrong device clock shifts the moment this turns
     * true.
     */
    val isOverExpiration: Boolean
        get() {
            return Date().time >= expirationMsValue
        }

    /**
     * indexOf returns -1 for a key missing from the order list, so missing keys sort ahead of
     * every listed key. For order ["b","a"], details a, c, b come out as c, b, a.
     */
    private fun compareByOrderList(orderWorkerKeyListInGetInfo: List<String>, detail1: AdInfoDetail, detail2:AdInfoDetail):Int {
        val adnkey1 = detail1.adNetworkKey
        val adnkey2 = detail2.adNetworkKey
        val idx1 = orderWorkerKeyListInGetInfo.indexOf(adnkey1)
        val idx2 = orderWorkerKeyListInGetInfo.indexOf(adnkey2)
        return if(idx1 > idx2) { 1 }
        else if(idx1 == idx2) { 0 }
        else { -1 }
    }

    /**
     * Sorts by descending weight for the locale. A detail without a weight for it goes after one
     * that has one; two without weights compare as equal.
     */
    private fun compareByLocaleWeight(checkLocale: String, detail1: AdInfoDetail, detail2:AdInfoDetail):Int {
        val weight1 = detail1.weight?.get(checkLocale)
        val weight2 = detail2.weight?.get(checkLocale)
        if(null == weight1 || null == weight2) {
            return if (null != weight2) { 1 }
            else if (null != weight1) { -1 }
            else { 0 }
        }
        if(weight1 == weight2) {
            return 0
        }
        else if(weight1 > weight2) {
            return -1
        }
        return 1
    }

    /**
     * Adds every detail's per-locale weights into weightTotals without clearing it first, so each
     * further call adds the same weights again. Details with no weight map are skipped.
     */
    fun calcWeightTotal() {
        for(detail in adInfoDetailArray) {
            detail.weight?.run {
                for(locale in this.keys) {
                    try {
                        this[locale]?.let { weight ->
                            val total = weight + (weightTotals[locale] ?: 0)
                            weightTotals[locale] = total
                        }
                    }
                    catch(e:Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Splits the details by the delivery mode each one has for the chosen locale. WATERFALL
     * entries keep their current order, and RANDOM entries are put in order by a weighted random
     * draw. One draw of deliveryWeightModeForHybrid then decides which group comes first. Entries
     * whose mode for the locale is neither of these are not put back into the list.
     */
    fun sortOnHybrid() {
        try {
            // Falls back to "en" when calcWeightTotal found no weights under the region's code,
            // including when it has not run yet.
            var loc = Util.countryCodeFromRegion
            if (!weightTotals.containsKey(loc)) {
                loc = "en"
            }
            // Drawn once before the list is rebuilt, so a single call uses one mode for the whole
            // order.
            val mode = deliveryWeightModeForHybrid

            // Both groups are taken from adInfoDetailArray itself, and they must be complete
            // before the clear below, because distribution is the same list object.
            val filteredList = ArrayList<AdInfoDetail>()
            var distribution = this.adInfoDetailArray
            for (detail in distribution) {
                if (detail.deliveryWeightMode[loc] == DeliveryWeightMode.WATERFALL) {
                    filteredList.add(detail)
                }
            }
            // 配信方式がrandomの設定になっているadnwのみを対象にする
            var targetList = distribution.filter {it.deliveryWeightMode[loc] == DeliveryWeightMode.RANDOM}

            // The converted list replaces the waterfall group only when it has entries; an empty
            // result leaves the filtered entries as they were.
            val convertedList = Util.convertSameAdNetworkWeight(filteredList)
            if (convertedList.size > 0) {
                filteredList.clear()
                filteredList.addAll(convertedList)
            }

            // A RANDOM detail with no weight for the locale is never added to the selector, so it
            // drops out of the rebuilt list.
            val selector = RandomWeightSelector()

            targetList.forEach {
                it.weight?.get(loc)?.let { weight ->
                    selector.add(it.adNetworkKey, weight, it)
                 }
            }

            // Reads each detail back from its userdata; an empty selector gives an empty list.
            targetList = selector.takeIf { it.getEntityCount() > 0 }?.sortedList()?.mapNotNull { it.userdata as? AdInfoDetail } ?: listOf()


            // Clearing happens inside the try, so an exception from the addAll calls below would
            // leave the list only partly refilled.
            adInfoDetailArray.clear()
            if (mode == DeliveryWeightMode.WATERFALL) {
                adInfoDetailArray.addAll(filteredList)
                adInfoDetailArray.addAll(targetList)
            }
            else {
                adInfoDetailArray.addAll(targetList)
                adInfoDetailArray.addAll(filteredList)
            }
        }
        catch(e: JSONException) {
            //do nothing
        }
    }

    /**
     * On a test device with a non-empty order list for the app, the list sets the order and the
     * weights are not used. Otherwise details are ordered by descending weight for the region, or
     * for "en". sortedWith is stable, so equal weights keep their existing order.
     */
    fun sortOnWeighting(appId: String?) {
        try {
            if(AdfurikunSdk.isTestDevice()) {
                AdfurikunSdk.getOrderAdNetworkList(appId)?.let { orderList ->
                    if (!orderList.isEmpty()) {
                        // The sorted copy is built before clearing, so a failing comparison leaves
                        // adInfoDetailArray as it was, and the catch below swallows the error.
                        val sortedList = adInfoDetailArray.sortedWith { detail1, detail2 ->
                            compareByOrderList(orderList, detail1, detail2)
                        }
                        adInfoDetailArray.clear()
                        adInfoDetailArray.addAll(sortedList)

                        LogUtil.i("adfurikun","---------------------------------------------------------")
                        LogUtil.i("adfurikun","Test Mode Order "+AdfurikunSdk.getAdTypeName(bannerKind)+" adfurikun_appkey : " + appId)
                        for (detail in adInfoDetailArray) {
                            LogUtil.i("adfurikun","adnetwork_key : " + detail.adNetworkKey)
                        }
                        LogUtil.i("adfurikun","---------------------------------------------------------")

                        // Returning here skips the weight sort completely, so the test order is
                        // the final order.
                        return
                    }
                }
            }

            var loc = Util.countryCodeFromRegion
            if (!weightTotals.containsKey(loc)) {
                loc = "en"
            }
            val sortedList = adInfoDetailArray.sortedWith { detail1, detail2 ->
                compareByLocaleWeight(loc, detail1, detail2)
            }
            adInfoDetailArray.clear()
            adInfoDetailArray.addAll(sortedList)
        }
        catch(e: Exception) {
            //do nothing
        }
    }

    /**
     * Copies only expiry, cycleTime, bannerKind, bgColor, transAnimOff, the detail list, the event
     * map and the weight totals; appId, adInfoConfig, the hybrid values and the other fields are
     * not copied. The new list holds the same AdInfoDetail objects, so changes to a detail show in
     * both instances.
     */
    fun toCopy(adInfo: AdInfo) {
        expirationMsValue = adInfo.expirationMsValue
        cycleTime = adInfo.cycleTime
        bannerKind = adInfo.bannerKind
        bgColor = adInfo.bgColor
        transAnimOff = adInfo.transAnimOff
        adInfoDetailArray.clear()
        adInfoDetailArray.addAll(adInfo.adInfoDetailArray)
        adInfoEventMap = HashMap<String, AdInfoEvent>()
        adInfoEventMap.putAll(adInfo.adInfoEventMap)
        // An empty source map leaves this instance's own totals in place instead of clearing them.
        if (adInfo.weightTotals.isNotEmpty()) {
            weightTotals.clear()
            weightTotals.putAll(adInfo.weightTotals)
        }
    }

    /**
     * Sits after every property initializer because Kotlin runs initializers in declaration order;
     * placed earlier, toCopy would see adInfoDetailArray and weightTotals still unset.
     */
    init {
        info?.let {
            toCopy(it)
        }
    }

    companion object {

        /**
         * Returns null for null or blank text, for text that is not a JSON object, and for any
         * JSONException that escapes a single key. The error case is logged and reported as a
         * severe error event first. Unknown keys are ignored, and keys are handled in whatever
         * order the JSON iterator gives.
         */
        fun convertAdInfo(appId: String, adInfoString: String?, isCache: Boolean): AdInfo? {
            if (adInfoString == null || adInfoString.isBlank()) {
                return null
            }
            val adInfo = AdInfo()
            adInfo.appId = appId
            try {
                val json = JSONObject(adInfoString)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Most scalar keys catch their own JSONException and fall back to a default.
                    // banner_kind, config, settings and events do not, so a wrong type in one of
                    // them discards the whole result.
                    when (key) {
                        "banner_kind" -> {
                            adInfo.bannerKind = json.getInt(key)
                            LogUtil.i("adfurikun", "banner_kind[" + adInfo.bannerKind + "]")
                        }
                        "next_load_interval" -> {
                            // A value below 60 is ignored and the current value kept. For example,
                            // 30 leaves the default 3600, while 120 is stored.
                            val interval = try {
                                json.getInt(key)
                            } catch (e: JSONException) {
                                60 * 60
                            }
                            // 最小は60秒
                            if (60 <= interval) {
                                adInfo.nextLoadInterval = interval
                            }
                            LogUtil.i("adfurikun", "next_load_interval[" + adInfo.nextLoadInterval + "]")
                        }
                        "alternate" -> {
                            val alternate = try {
                                json.getString(key) ?: ""
                            } catch (e: JSONException) {
                                ""
                            }
                            adInfo.alternate = alternate
                            LogUtil.i("adfurikun", "alternate[" + adInfo.alternate + "]")
                        }
                        "config" -> {
                            val config = json.getString("config")
                            AdInfoConfig.getAdInfoConfig(adInfo, config)
                            LogUtil.i("adfurikun", "config[" + adInfo.adInfoConfig + "]")
                        }
                        "settings" -> {
                            val settings = json.getString(key)
                            // The isCache flag is passed on, and AdInfoDetail fills
                            // adInfoDetailArray on this object rather than returning a list.
                            AdInfoDetail.getAdInfoDetail(appId, adInfo, settings, isCache)
                        }
                        "events" -> {
                            val events = json.getString(key)
                            AdInfoEvent.getAdInfoEvent(appId, adInfo, events)
                        }
                        "cycle_time" -> {
                            val cycleTime = try {
                                json.getLong(key)
                            } catch (e: JSONException) {
                                30.toLong()
                            }

                            adInfo.cycleTime = cycleTime
                            LogUtil.i("adfurikun", "cycle_time[" + adInfo.cycleTime + "]")
                        }
                        "server_time" -> {
                            val serverTime = try {
                                json.getLong(key)
                            } catch (e: JSONException) {
                                System.currentTimeMillis()
                            }
                            adInfo.serverTime = serverTime
                            LogUtil.i("adfurikun", "server_time[" + adInfo.serverTime + "]")
                        }
                        "initialize_cached_data" -> {
                            try {
                                // Any exception leaves the default 0 in place, so a malformed
                                // value does not abort the parse.
                                adInfo.initializeCachedData = Util.convertJSONBooleanToInt(json.get(key), 0, 1, 0)
                            } catch(e: Exception) {
                                // do nothing
                            }
                            LogUtil.i("adfurikun", "initialize_cached_data[" + adInfo.initializeCachedData + "]")
                        }
                        "ta_off" -> {
                            val transAnimOff = try {
                                json.getInt(key) == 1
                            } catch (e: JSONException) {
                                false
                            }
                            adInfo.transAnimOff = transAnimOff
                            LogUtil.i("adfurikun", "ta_off[" + adInfo.transAnimOff + "]")
                        }
                        "hybrid_weight_waterfall" -> {
                            // Not checked for range; this value and hybrid_weight_ratio are added
                            // together later and used as the bound of the random draw.
                            val hybridWaterFall = try {
                                json.getLong(key)
                            } catch (e: JSONException) {
                                100.toLong()
                            }
                            adInfo.hybridWaterFall = hybridWaterFall
                            LogUtil.i("adfurikun", "hybrid_water_fall[" + adInfo.hybridWaterFall + "]")
                        }
                        "hybrid_weight_ratio" -> {
                            val hybridRatio = try {
                                json.getLong(key)
                            } catch (e: JSONException) {
                                0.toLong()
                            }
                            adInfo.hybridRatio = hybridRatio
                            LogUtil.i("adfurikun", "hybrid_ratio[" + adInfo.hybridRatio + "]")
                        }
                        "delivery_weight_mode" -> {
                            // A value that is not an int falls back to WATERFALL's code before
                            // fromInt maps it.
                            val modeInt = try {
                                json.getInt(key)
                            } catch (e: JSONException) {
                                DeliveryWeightMode.WATERFALL.value
                            }
                            adInfo.deliveryWeightMode = DeliveryWeightMode.fromInt(modeInt)
                            LogUtil.i("adfurikun", "delivery_weight_mode[" + adInfo.deliveryWeightMode.name + "]")
                        }
                        "rotation_interval" -> {
                            val rotationInterval = try {
                                json.getInt(key)
                            } catch (e: JSONException) {
                                60
                            }
                            adInfo.rotationInterval = rotationInterval
                            LogUtil.i("adfurikun", "rotation_interval[" + adInfo.rotationInterval + "]")
                        }
                        "bg_color" -> {
                            val bgColor = try {
                                json.getString(key) ?: "ffffff"
                            } catch (e: JSONException) {
                                "ffffff"
                            }
                            adInfo.bgColor = bgColor
                            LogUtil.i("adfurikun", "bg_color[" + adInfo.bgColor + "]")
                        }
                        "use_info_api" -> {
                            // optInt returns 0 for a value that is not a number instead of
                            // throwing, so use_info_api, test_mode_force_stop and debug_force_stop
                            // never abort the parse.
                            adInfo.useInfoApi = json.optInt("use_info_api")
                            LogUtil.i("adfurikun", "useInfoApi[" + adInfo.useInfoApi + "]")
                        }
                        "test_mode_force_stop" -> {
                            adInfo.testModeForceStop = json.optInt("test_mode_force_stop")
                            LogUtil.i("adfurikun", "testModeForceStop[" + adInfo.testModeForceStop + "]")
                        }
                        "debug_force_stop" -> {
                            adInfo.debugForceStop = json.optInt("debug_force_stop")
                            LogUtil.i("adfurikun", "debug_force_stop[" + adInfo.debugForceStop + "]")
                        }
                        "info_fallback_duration" -> {
                            adInfo.infoFallbackDuration = json.optInt("info_fallback_duration")
                            // A missing, zero or negative duration becomes 3600.
                            if(adInfo.infoFallbackDuration <= 0) {
                                adInfo.infoFallbackDuration = 3600
                            }
                            LogUtil.i("adfurikun", "infoFallbackDuration[" + adInfo.infoFallbackDuration + "]")
                        }
                        "event_body_compression" -> {
                            // Read only from a fresh response, never from cached text; any value
                            // other than 1, or a value that is not an int, gives 0.
                            if(!isCache) {
                                val compression = try {
                                    if (json.getInt(key) == 1) 1 else 0
                                } catch (e: JSONException) {
                                    0
                                }
                                adInfo.eventBodyCompression = compression
                            }
                        }
                        "info_id" -> {
                            adInfo.infoId = json.optString("info_id", "")
                        }
                    }
                    // ロードモード2のときは設定側の間隔を使う
                    if (2 == adInfo.loadMode) {
                        // Runs after every key, so once config sets loadMode to 2 the config's
                        // interval wins no matter which comes first, config or next_load_interval.
                        adInfo.nextLoadInterval = adInfo.passiveNextLoadInterval
                    }
                }
            } catch (je: JSONException) {
                LogUtil.e("adfurikun", "JSONException")
                LogUtil.e("adfurikun", je)
                AdfurikunEventTracker.sendSevereError(null, je.localizedMessage, null, appId, null, null)
                return null
            }
            return adInfo
        }

    }
}
