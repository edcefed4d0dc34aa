/*
 * Debug switches exposed to app code as static calls. They set shared flags and a per app id ad
 * network map, and they report actions through AdfurikunEventTracker.sendSevereError. The severe
 * flags record that an event was not sent at that moment: forceSendEvent sets one when no mediator
 * with adInfo existed, and setAdNetworkInformation sets the other when no severe event URL was
 * stored. forceStop resets all three flags and empties the map.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import androidx.annotation.Keep
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Keep
@Suppress("unused")
object AdfurikunDebugUtility {
    /**
     * Flags stay set until forceStop, or for a severe flag, a later forceSendEvent or
     * clearAdNetworkInformation respectively.
     */
    internal var isForceSendEvent = false
    internal var isForceSendEventSevere = false
    internal var isAdNetworkInformationSevere = false

    /**
     * Each app id's entry is replaced whole by setAdNetworkInformation and removed by
     * clearAdNetworkInformation or forceStop.
     */
    internal val adNetworkInfoMap = HashMap<String, HashMap<String, Int>>()

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    fun clearAdNetworkInformation(appId: String) {
        // Blank ids are ignored; clearing one id resets the shared severe flag even if other ids
        // still have entries.
        if (appId.isNotBlank()) {
            adNetworkInfoMap.remove(appId)
            isAdNetworkInformationSevere = false
        }
    }

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    fun forceSendEvent() {
        // Stays true in both branches; only forceStop turns it off.
        isForceSendEvent = true
        val mediator = AdfurikunEventTracker.latestMediator
        val adInfo = mediator?.mGetInfo?.adInfo
        // A null latestMediator, GetInfo or adInfo all take this branch, and no event is sent.
        if (adInfo == null) {
            isForceSendEventSevere = true
        } else {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventTracker.latestMediator, "force send event is on.")
        }
    }

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    fun forceStop() {
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        adNetworkInfoMap.clear()
    }

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    fun removeAllCaches() {
        FileUtil.clearCacheData()
        AdfurikunEventTracker.sendSevereError(null, "removeAllCaches called")
    }

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    @Throws(JSONException::class)
    fun resetFrequency() {
        FileUtil.removePlaybackFrequencyInfo()
        FileUtil.removeInHouseAdLastImpDate()
        // The event payload is a one-element array holding a key "message" object.
        val jsonArray = JSONArray()
        val jsonObject = JSONObject()
        jsonObject
            .put("key", "message")
            .put("value", "frequency is reset")
        jsonArray.put(jsonObject)
        AdfurikunEventTracker.sendSevereError(null, null, null, null, null, jsonArray)
    }

    @JvmStatic
    @JvmOverloads
    @Keep
    @Suppress("unused")
    fun setAdNetworkInformation(appId: String, adNetworkInformation: HashMap<String, Int>) {
        // A blank id or empty map leaves stored state unchanged.
        if (appId.isNotBlank() && adNetworkInformation.isNotEmpty()) {
            adNetworkInfoMap[appId] = adNetworkInformation
            // Without a stored severe event URL for this id, the flag is set instead of sending.
            if (FileUtil.getSevereEventUrl(appId).isNotBlank()) {
                isAdNetworkInformationSevere = false
                AdfurikunEventTracker.sendSevereError(null, "adnetwork information is set.", null, appId)
            } else {
                isAdNetworkInformationSevere = true
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun setAdNetworkInformationToPlugin(appId: String, adNetworkInformation: HashMap<String, String>) {
        try {
            if (appId.isNotBlank() && adNetworkInformation.isNotEmpty()) {
                // Each value goes through toInt. For {"a":"1","b":"x"} the second parse throws,
                // the catch below swallows it, and nothing is stored.
                val adNetworkInfoMap = HashMap<String, Int>()
                adNetworkInformation.forEach { (key, value) ->
                    adNetworkInfoMap[key] = value.toInt()
                }
                setAdNetworkInformation(appId, adNetworkInfoMap)
            }
        } catch (e: Exception) {
        }
    }
}
