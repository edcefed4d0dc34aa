/*
 * Parses each element of the delivery info "settings" array into one AdInfoDetail. Each detail is
 * sorted into AdInfo's weighted or unweighted list by its per-locale weights. A detail keeps the
 * raw "param" object, which convertParamToBundle later turns into a Bundle for the ad network SDK.
 * The timestamp fields stay 0 until other code sets them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 配信情報の"settings"の一件: 一つのアドネットワークの設定と、その広告の計測時刻
 */
class AdInfoDetail(val adNetworkKey: String) {
    var appId: String? = null
    var userAdId: String? = null
    /** 地域("ja"/"en")ごとの重み */
    var weight: MutableMap<String, Int>? = null
    /** 地域ごとの配信方式 */
    var deliveryWeightMode: Map<String, DeliveryWeightMode> = emptyMap()
    /**
     * getAdInfoDetail replaces this object whole. An element without "param" gets an empty object,
     * which yields an empty Bundle.
     */
    private var param: JSONObject = JSONObject()

    var startLookupTime: Long = 0
    var startReadyTime: Long = 0
    var startImpressionTime: Long = 0
    var startFinishTime: Long = 0
    var startRenderTime: Long = 0
    var impressionAfterLookupTime: Long = 0

    /** アドネットワークSDKに渡すパラメータ(値は文字列、配列は文字列のリスト) */
    fun convertParamToBundle(): Bundle? {
        // Never returns null despite the nullable type; an empty param gives an empty Bundle.
        val bundle = Bundle()
        val keys = param.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // 配列(地域ごとの素材のURL等)は文字列のリストで渡す
            val array = param.optJSONArray(key)
            if (array != null) {
                // Each element goes through optString, so numbers become their text form; for
                // example [1, "a"] becomes ["1", "a"].
                bundle.putStringArrayList(key, ArrayList((0 until array.length()).map { array.optString(it) }))
            } else {
                // Values that are not arrays, including nested objects and numbers, are stored as
                // their string form.
                bundle.putString(key, param.optString(key))
            }
        }
        return bundle
    }

    companion object {
        /**
         * settingsの配列を読み、重みのある詳細をadInfo.adInfoDetailArrayへ、どの地域も重み0の詳細を
         * adInfo.noWeightAdInfoDetailArrayへ入れる。adnetwork_keyの無い要素は読み飛ばす
         */
        @Throws(JSONException::class)
        fun getAdInfoDetail(appId: String, adInfo: AdInfo, settings: String, isCache: Boolean) {
            val array = JSONArray(settings)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val key = item.optString("adnetwork_key")
                // Elements that are not objects, or have no non-blank adnetwork_key, are skipped
                // silently. Two elements with the same key are both added.
                if (key.isBlank()) continue
                val detail = AdInfoDetail(key)
                detail.appId = appId
                detail.userAdId = item.optString("user_ad_id").ifBlank { null }
                // readMap returns an empty map, not null, when "weight" is missing, so the check
                // below finds no positive value.
                detail.weight = readMap(item.optJSONObject("weight")) { it }
                detail.deliveryWeightMode = readMap(item.optJSONObject("delivery_weight_mode")) { DeliveryWeightMode.fromInt(it) }
                detail.param = item.optJSONObject("param") ?: JSONObject()
                // A detail counts as weighted when at least one locale has a weight above 0. For
                // example {"ja":0,"en":3} is weighted, while {"ja":0} or {} goes to the no-weight
                // list.
                if (detail.weight?.values?.any { it > 0 } == true) {
                    adInfo.adInfoDetailArray.add(detail)
                } else {
                    adInfo.noWeightAdInfoDetailArray.add(detail)
                }
                LogUtil.i("adfurikun", "settings[$key]${if (isCache) " (cache)" else ""} weight${detail.weight}")
            }
        }

        private fun <T> readMap(json: JSONObject?, convert: (Int) -> T): HashMap<String, T> {
            val map = HashMap<String, T>()
            json ?: return map
            val keys = json.keys()
            while (keys.hasNext()) {
                val locale = keys.next()
                // optInt yields 0 for a non-numeric value, so a bad entry becomes weight 0. For
                // delivery_weight_mode, that 0 is passed through DeliveryWeightMode.fromInt.
                map[locale] = convert(json.optInt(locale))
            }
            return map
        }
    }
}
