/*
 * Holds process-wide ad settings and works out user consent for each ad network. Consent comes
 * from an explicit SDK flag or from IAB TCF values in the current activity's default
 * SharedPreferences. hasUserConsentAdNetwork checks hasUserConsentInSDK first, then requires every
 * purpose consent to be '1', then looks the network up in vendorIds (vendor consent bit string) or
 * addtlConsentIds (Additional Consent string). umpAllowListStr and umpDenyListStr run that check
 * over both maps and join the IDs that came out true or false; networks that give null land in
 * neither list. Reads return null or false while no activity is current.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.preference.PreferenceManager
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdNetwork.AdNetwork
import java.util.Collections

object AdfurikunMovieOptions {
    // 各広告ネットワークのID
    private val vendorIds = mapOf(
        AdNetwork.FYBER to 262,
        AdNetwork.INMOBI to 333,
        AdNetwork.VUNGLE to 667,
        AdNetwork.ADMOB to 755,
        AdNetwork.MINTEGRAL to 867,
        AdNetwork.PANGLE to 986
    )

    // Additional Consent Mode Provider のID
    private val addtlConsentIds = mapOf(
        AdNetwork.APPLOVIN to 1301,
        AdNetwork.IRONSOURCE to 2878,
        AdNetwork.UNITY_ADS to 3234
    )

    var isGoogleFamiliesPolicy: Boolean? = null
    var isChildDirected: Boolean? = null
    var soundStatus = AdfurikunSdk.Sound.OTHER
    /**
     * 0 means unset; setNativeLoadingConcurrent writes the count only while it is still 0.
     */
    var nativeLoadingConcurrentCount = 0
    var isNativeLoadingConcurrentWait = false
    var nativeLoadingConcurrentWaitInterval: Long = 500
    var isEnableStartupCache = false
    // 有効期限に関係なく起動時キャッシュを利用するアプリID
    val startupCacheRegardlessOfExpiringList: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    var disableAdNetworkInfoCache = false
    var region: AdfurikunSdk.Region = AdfurikunSdk.Region.DEVICE
    var userIsMinor: Boolean? = null
    /**
     * When non-null, it overrides every TCF lookup in hasUserConsent and hasUserConsentAdNetwork.
     */
    var hasUserConsentInSDK: Boolean? = null

    /**
     * Returns true if the ID is in the consented section, false if it is only in the disclosed
     * section, otherwise null. Example: "2~1301.3234~dv.2878" gives consented [1301, 3234] and
     * disclosed [2878], so ID 2878 gives false.
     */
    private fun getAddtlConsentStatus(adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean? {
        var hasConsent: Boolean? = null
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            val idIndex = addtlConsentIds[adNetwork]
            if (idIndex != null) {
                val pref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val addtlConsent = pref.getString("IABTCF_AddtlConsent", "")?.split("~")
                // Fewer than three '~' sections, as with the empty default, leaves the result
                // null.
                if (addtlConsent != null && addtlConsent.count() >= 3) {
                    val consentIds = addtlConsent[1].split(".")
                    val noConsentIds = addtlConsent[2].removePrefix("dv.").split(".")
                    if (consentIds.contains(idIndex.toString())) {
                        hasConsent = true
                    } else if (noConsentIds.contains(idIndex.toString())) {
                        hasConsent = false
                    }
                }
            }
        }
        return hasConsent
    }

    /**
     * Returns true only when every character is '1' and false on any other character. It returns
     * null when the key is missing or empty, or when no activity is current.
     */
    private fun getPurposeConsentStatus(): Boolean? {
        val activity = AdfurikunSdk.getCurrentActivity()
        activity?.let{
            val preferences = PreferenceManager.getDefaultSharedPreferences(it.applicationContext)
            val purposeConsents = preferences.getString("IABTCF_PurposeConsents", "")
            if (!purposeConsents.isNullOrEmpty()) {
                LogUtil.d("adfurikun", String.format("initConsentStatus: [IABTCF_PurposeConsents] %s", purposeConsents))
                for (c in purposeConsents) {
                    if (c != '1') {
                        return false
                    }
                }
                return true
            }
        }
        return null
    }

    /**
     * Reads the character at 1-based position idIndex; for example, ID 262 checks index 261, so
     * the string must be at least 262 long. A shorter or missing string counts as no consent.
     */
    private fun hasVendorConsent(adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean {
        var hasConsent = false
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            val idIndex = vendorIds[adNetwork]
            if (idIndex != null) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val vendorConsent = preferences.getString("IABTCF_VendorConsents", "")
                if (!vendorConsent.isNullOrEmpty() && vendorConsent.length >= idIndex) {
                    hasConsent = vendorConsent[idIndex - 1] == '1'
                }
            }
        }
        return hasConsent
    }

    val hasUserConsent: Boolean?
        get() {
            if (hasUserConsentInSDK != null) {
                return hasUserConsentInSDK
            }
            return getPurposeConsentStatus()
        }

    fun hasUserConsentAdNetwork(adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean? {
        if (hasUserConsentInSDK != null) {
            return hasUserConsentInSDK
        }

        val purposeConsentStatus = getPurposeConsentStatus()
        // Unless all purposes are consented, per-network consent stays null, so the network
        // appears in neither UMP list.
        if (purposeConsentStatus != true) {
            return null
        }

        // Vendor-list networks always give true or false. Additional Consent networks give null
        // when their ID is in neither section.
        when(adNetwork) {
            AdNetwork.FYBER, AdNetwork.INMOBI, AdNetwork.VUNGLE, AdNetwork.ADMOB, AdNetwork.MINTEGRAL, AdNetwork.PANGLE -> {
                return hasVendorConsent(adNetwork)
            }
            AdNetwork.APPLOVIN, AdNetwork.IRONSOURCE, AdNetwork.UNITY_ADS -> {
                return getAddtlConsentStatus(adNetwork)
            }
            else -> {}
        }
        return null
    }

    /**
     * Comma-joined IDs of networks whose consent is true, with vendor IDs first, for example
     * "262,755". Each call re-reads preferences once per network.
     */
    val umpAllowListStr: String
        get() {
            val allowIds = mutableListOf<Int>()
            vendorIds.forEach {
                if (hasUserConsentAdNetwork(it.key) == true) {
                    allowIds.add(it.value)
                }
            }
            addtlConsentIds.forEach {
                if (hasUserConsentAdNetwork(it.key) == true) {
                    allowIds.add(it.value)
                }
            }
            return allowIds.joinToString(",")
        }

    /**
     * Mirror of umpAllowListStr for false; when hasUserConsentInSDK is false, every ID from both
     * maps appears here.
     */
    val umpDenyListStr: String
        get() {
            val denyIds = mutableListOf<Int>()
            vendorIds.forEach {
                if (hasUserConsentAdNetwork(it.key) == false) {
                    denyIds.add(it.value)
                }
            }
            addtlConsentIds.forEach {
                if (hasUserConsentAdNetwork(it.key) == false) {
                    denyIds.add(it.value)
                }
            }
            return denyIds.joinToString(",")
        }

    /**
     * A null or blank ID never matches.
     */
    fun isStartupCacheRegardlessOfExpiring(appId: String?): Boolean {
        if (appId.isNullOrBlank()) {
            return false
        }
        return startupCacheRegardlessOfExpiringList.contains(appId)
    }

    /**
     * The count is set only once, while it is still 0; the wait flag and interval are overwritten
     * on every call.
     */
    fun setNativeLoadingConcurrent(count: Int, wait: Boolean, interval: Long) {
        if(nativeLoadingConcurrentCount == 0){
            nativeLoadingConcurrentCount = count
        }
        isNativeLoadingConcurrentWait = wait
        nativeLoadingConcurrentWaitInterval = interval
    }
}
