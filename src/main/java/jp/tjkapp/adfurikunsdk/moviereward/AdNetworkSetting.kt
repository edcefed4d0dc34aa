/*
 * Checks per-network parameter bundles and pushes the app's privacy and debug choices into each ad
 * network SDK. isCheckParams looks up the string keys defined at the bottom of the object and runs
 * each through isAdNetworkParamsValid, so a network counts as configured only when every key it
 * needs holds real text. Each set* method reads the shared flags on AdfurikunMovieOptions
 * (child-directed, Google Families policy, per-network consent) and forwards only values that are
 * set, leaving SDK defaults alone when a flag is null. Most calls sit in a try block that discards
 * the exception, so a failing SDK call does not stop the caller. getAdMobVersion reports the AdMob
 * version through reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.five_corp.ad.FiveAdConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.system.a_2
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ironsourceads.IronSourceAds
import com.vungle.ads.VunglePrivacySettings

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; every method reads the global options at call time, so those options
 * must be set before the matching set* call for them to reach the SDK.
 */
object AdNetworkSetting {

    /**
     * Rejects null, empty and whitespace-only values and also the literal text "null"; for example
     * " " and "null" fail, while "123" passes.
     */
    fun isAdNetworkParamsValid(text: String?): Boolean {
        return text != null && text.isNotBlank() && text != "null"
    }

    /**
     * Returns true only when the bundle is non-null and every key the given network requires holds
     * a valid string. A null bundle, a network not listed in the when, or any exception while
     * reading all yield false. Bundle.getString returns null for a missing key or one stored with
     * a non-String type, so such entries fail the check. Mintegral is the strictest and needs four
     * keys.
     */
    fun isCheckParams(options: Bundle?, adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean {
        try {
            if (options != null) {
                return when (adNetwork) {
                    AdfurikunAdNetwork.AdNetwork.APPLOVIN -> isAdNetworkParamsValid(options.getString(KEY_ZONE_ID))
                    AdfurikunAdNetwork.AdNetwork.UNITY_ADS -> {
                        isAdNetworkParamsValid(options.getString(KEY_GAME_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.MAIO -> {
                        isAdNetworkParamsValid(options.getString(KEY_MEDIA_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_SPOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.VUNGLE -> {
                        isAdNetworkParamsValid(options.getString(KEY_APPLICATION_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_REFERENCE_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.FIVE -> {
                        isAdNetworkParamsValid(options.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_SLOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.AMOAD -> isAdNetworkParamsValid(options.getString(KEY_SID))
                    AdfurikunAdNetwork.AdNetwork.PANGLE -> {
                        // Pangle reads KEY_APPID ("appid"), not KEY_APP_ID ("app_id") as Five,
                        // Mintegral and Fyber do, so the bundle must use this spelling.
                        isAdNetworkParamsValid(options.getString(KEY_APPID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_AD_SLOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.ADMOB -> isAdNetworkParamsValid(options.getString(KEY_AD_UNIT_ID))
                    AdfurikunAdNetwork.AdNetwork.IRONSOURCE -> {
                        isAdNetworkParamsValid(options.getString(KEY_APP_KEY)) &&
                                isAdNetworkParamsValid(options.getString(KEY_INSTANCE_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.MINTEGRAL -> {
                        isAdNetworkParamsValid(options.getString(KEY_APP_KEY)) &&
                                isAdNetworkParamsValid(options.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_UNIT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.FYBER -> {
                        isAdNetworkParamsValid(options.getString(KEY_APP_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.INMOBI -> {
                        isAdNetworkParamsValid(options.getString(KEY_ACCOUNT_ID)) &&
                                isAdNetworkParamsValid(options.getString(KEY_PLACEMENT_ID))
                    }
                    else -> false
                }
            }
        } catch (ignored: Exception) {}
        // Reached when options is null or reading it threw.
        return false
    }

    /**
     * Consent is forwarded only when the option is non-null, so unanswered consent leaves
     * AppLovin's own setting in place. The creative debugger and verbose logging follow
     * isTestMode, and null settings skip those two calls.
     */
    @JvmStatic
    fun setAppLovin(sdk: AppLovinSdk, isTestMode: Boolean) {
        try {
            val hasVendorConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.APPLOVIN)
            if (hasVendorConsent != null) {
                AppLovinPrivacySettings.setHasUserConsent(hasVendorConsent)
            }
            sdk.settings?.setCreativeDebuggerEnabled(isTestMode)
            sdk.settings?.setVerboseLogging(isTestMode)
        } catch (ignored: Exception) {}
    }

    /**
     * Only NoSuchMethodError is caught around the metadata, so other exceptions reach the caller.
     * setDebugMode sits after the try, so it still runs when the metadata step was cut short.
     */
    @JvmStatic
    fun setUnityAds(context: Context, isTestMode: Boolean) {
        try {
            val metaData = MediationMetaData(context)
            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy ?: false
            // An unset families policy counts as false here, so privacy.mode is "app" only when
            // the policy is explicitly true, otherwise "none".
            val policyPrivacyMode = if (isGoogleFamilies) "app" else "none"
            metaData.set("privacy.mode", policyPrivacyMode)

            // True only for child-directed apps without the families policy: childDirected=true
            // with families=null gives true, while childDirected=true with families=true gives
            // false.
            val isChildDirected = (AdfurikunMovieOptions.isChildDirected == true && !isGoogleFamilies)
            metaData["user.nonbehavioral"] = isChildDirected

            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.UNITY_ADS)
            if (hasGDPRConsent != null) {
                metaData["gdpr.consent"] = hasGDPRConsent
            }
            // The keys set above take effect only after this commit.
            metaData.commit()
        } catch (ignored: java.lang.NoSuchMethodError) {}
        UnityAds.setDebugMode(isTestMode)
    }

    /**
     * COPPA status is set only when child-directed is known, and consent maps true to 1 and false
     * to 0. A null value for either leaves that status on the a_2 instance untouched.
     */
    @JvmStatic
    fun setMintegral(context: Context, sdk: a_2) {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            if (isChildDirected != null) {
                sdk.setCoppaStatus(context, isChildDirected)
            }
            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
            if (hasGDPRConsent != null) {
                sdk.setConsentStatus(context, if (hasGDPRConsent) 1 else 0)
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Starts from the current global request configuration and writes it back at the end, so
     * fields not touched here keep their values. The child-directed tag can be written in up to
     * three passes, and later passes overwrite earlier ones in the builder.
     */
    @JvmStatic
    fun setAdMob() {
        try {
            val requestConfiguration = com.google.android.gms.ads.MobileAds.getRequestConfiguration().toBuilder()

            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            // The setter runs inside the condition, so a known flag is applied there and the ==
            // null test only checks the builder it returns. A null flag instead sets UNSPECIFIED.
            if (isChildDirected == null || requestConfiguration.setTagForChildDirectedTreatment(if (isChildDirected) com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE) == null) {
                requestConfiguration.setTagForChildDirectedTreatment(com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            }

            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            // With a families policy set, an app not marked child-directed takes its tag from the
            // policy, and the rating becomes G for true or UNSPECIFIED for false. isRatingSet is
            // true when that setter returns a builder. Example: childDirected=null with
            // families=true gives tag TRUE and rating G, while childDirected=true keeps the TRUE
            // tag from the first pass.
            val isRatingSet = if (isGoogleFamilies != null) {
                val tagForChildDirected = if (isGoogleFamilies) com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                if (AdfurikunMovieOptions.isChildDirected != true) {
                    requestConfiguration.setTagForChildDirectedTreatment(tagForChildDirected)
                }
                requestConfiguration.setMaxAdContentRating(if (isGoogleFamilies) com.google.android.gms.ads.RequestConfiguration.MAX_AD_CONTENT_RATING_G else com.google.android.gms.ads.RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED) != null
            } else {
                false
            }
            // No families policy (or no builder returned): fall back to unspecified values
            if (!isRatingSet) {
                // Only a null child-directed flag is reset here, so an explicit true or false from
                // the first pass survives.
                if (AdfurikunMovieOptions.isChildDirected == null) {
                    requestConfiguration.setTagForChildDirectedTreatment(com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                }
                requestConfiguration.setMaxAdContentRating(com.google.android.gms.ads.RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
            }

            // None of the builder changes apply until the built configuration is set globally.
            com.google.android.gms.ads.MobileAds.setRequestConfiguration(requestConfiguration.build())
        } catch (ignored: Exception) {}
    }

    /**
     * Only true flags are sent: child-directed marks the audience as COPPA-applicable and the
     * families policy marks it as a child. False or null sends nothing, and nothing here reverses
     * an earlier call.
     */
    @JvmStatic
    fun setFyber() {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            if (isChildDirected == true) {
                InneractiveAdManager.currentAudienceAppliesToCoppa()
            }
            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (isGoogleFamilies == true) {
                InneractiveAdManager.currentAudienceIsAChild()
            }
            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.FYBER)
            // Unlike the other consent handling in this object, unknown consent clears any stored
            // GDPR data instead of leaving it as is.
            if (hasGDPRConsent != null) {
                InneractiveAdManager.setGdprConsent(hasGDPRConsent)
            } else {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Only the test flag is applied, and it is written into the config object the caller passed
     * in.
     */
    @JvmStatic
    fun setFive(config: FiveAdConfig, isTestMode: Boolean) {
        try {
            config.isTest = isTestMode
        } catch (ignored: Exception) {}
    }

    /**
     * COPPA status combines both flags. With a families policy set, a true child-directed flag
     * wins, otherwise the policy value is used. With no policy, the child-directed flag is used as
     * is. Example: childDirected=false with families=true sends true, while both null sends
     * nothing. GDPR status is sent together with AdfurikunSdk.getVersion().
     */
    @JvmStatic
    fun setVungle() {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            val isUSPrivacy = if (isGoogleFamilies != null) {
                if (isChildDirected == true) {
                    isChildDirected
                } else {
                    isGoogleFamilies
                }
            } else {
                isChildDirected
            }
            if (isUSPrivacy != null) {
                VunglePrivacySettings.setCOPPAStatus(isUSPrivacy)
            }

            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.VUNGLE)
            if (hasGDPRConsent != null) {
                VunglePrivacySettings.setGDPRStatus(hasGDPRConsent, AdfurikunSdk.getVersion())
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Child-directed maps inversely to setPAConsent (true to 0, false to 1), while GDPR consent
     * maps true to 1 and false to 0. Null flags leave the builder as it is, and debug logging
     * follows isTestMode.
     */
    @JvmStatic
    fun setPangle(config: PAGConfig.Builder, isTestMode: Boolean) {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            if (isChildDirected != null) {
                config.setPAConsent(if (isChildDirected) 0 else 1)
            }

            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.PANGLE)
            if (hasGDPRConsent != null) {
                config.setGDPRConsent(if (hasGDPRConsent) 1 else 0)
            }

            //デバッグログの表示
            config.debugLog(isTestMode)
        } catch (ignored: Exception) {}
    }

    /**
     * The age restriction follows the same rule as setVungle's COPPA status: with a policy set, a
     * true child-directed flag wins, else the policy value is used. With no policy, child-directed
     * is used directly.
     */
    @JvmStatic
    fun setInMobi(isTestMode: Boolean) {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            val isAgeRestricted = if (isGoogleFamilies != null) {
                if (isChildDirected == true) {
                    isChildDirected
                } else {
                    isGoogleFamilies
                }
            } else {
                isChildDirected
            }
            if (isAgeRestricted != null) {
                InMobiSdk.setIsAgeRestricted(isAgeRestricted)
            }

            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.INMOBI)
            if (hasGDPRConsent != null) {
                // Consent is sent as a JSON object holding the boolean availability flag and
                // "gdpr" as "1" or "0". A JSONException is printed and the update skipped, but the
                // log level below is still set.
                val consent = JSONObject()
                try {
                    consent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, hasGDPRConsent)
                    consent.put("gdpr", if (hasGDPRConsent) "1" else "0")
                    InMobiSdk.updateGDPRConsent(consent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // DEBUG in test mode, NONE otherwise.
            InMobiSdk.setLogLevel(if (isTestMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
        } catch (ignored: Exception) {}
    }

    /**
     * Metadata values are the strings "true" or "false". A set families policy also drives
     * is_deviceid_optout and overwrites is_child_directed unless child-directed is true. For
     * example, childDirected=false with families=true ends with is_child_directed "true".
     */
    @JvmStatic
    fun setIronSource() {
        try {
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            if (isChildDirected != null) {
                IronSourceAds.setMetaData("is_child_directed", isChildDirected.toString())
            }

            val isGoogleFamilies = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if (isGoogleFamilies != null) {
                IronSourceAds.setMetaData("is_deviceid_optout", isGoogleFamilies.toString())

                if (AdfurikunMovieOptions.isChildDirected != true) {
                    IronSourceAds.setMetaData("is_child_directed", isGoogleFamilies.toString())
                }
            }

            val hasGDPRConsent = AdfurikunMovieOptions.hasUserConsentAdNetwork(AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
            if (hasGDPRConsent != null) {
                IronSourceAds.setConsent(hasGDPRConsent)
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Turns the AMoAd logger on in test mode and off otherwise.
     */
    @JvmStatic
    fun setAmoAd(isTestMode: Boolean) {
        try {
            com.amoad.AMoAdLogger.getInstance().setEnabled(isTestMode)
        } catch (ignored: Exception) {}
    }

    /**
     * Calls the static MobileAds.getVersion through reflection with a null receiver, so this
     * compiles and runs without a direct AdMob call. It returns "unknown" when the class is
     * missing, the call throws, or it returns null.
     */
    fun getAdMobVersion(): String {
        var version = "unknown"
        try {
            val clazz = Class.forName("com.google.android.gms.ads.MobileAds")
            val versionInfo = clazz.getMethod("getVersion").invoke(null)
            if (versionInfo != null) {
                version = versionInfo.toString()
            }
        } catch (ignored: java.lang.Exception) {}
        return version
    }

    /**
     * Read by the AppLovin check.
     */
    const val KEY_ZONE_ID = "zone_id"

    // Unity Ads related
    const val KEY_GAME_ID = "game_id"

    // maio related
    const val KEY_MEDIA_ID = "media_id"
    /**
     * Paired with KEY_MEDIA_ID; both must be valid for maio.
     */
    const val KEY_SPOT_ID = "spot_id"

    // Vungle related
    const val KEY_APPLICATION_ID = "application_id"

    /**
     * Paired with KEY_APPLICATION_ID; both must be valid for Vungle.
     */
    const val KEY_PLACEMENT_REFERENCE_ID = "placement_reference_id"

    // FiveAd related
    const val KEY_APP_ID = "app_id"
    const val KEY_SLOT_ID = "slot_id"

    // AMoAd related
    const val KEY_SID = "sid"

    // Pangle
    const val KEY_AD_SLOT_ID = "ad_slot_id"

    // AdMob related
    const val KEY_AD_UNIT_ID = "ad_unit_id"

    // IronSource
    const val KEY_APP_KEY = "app_key"
    /**
     * Required by IronSource together with KEY_APP_KEY, which the Mintegral check also reads.
     */
    const val KEY_INSTANCE_ID = "instance_id"

    // Mintegral
    const val KEY_PLACEMENT_ID = "placement_id"
    /**
     * Required only by the Mintegral check, alongside KEY_APP_KEY, KEY_APP_ID and
     * KEY_PLACEMENT_ID.
     */
    const val KEY_UNIT_ID = "unit_id"
    const val KEY_BANNER_TYPE = "banner_type"
    const val KEY_PACKAGE_NAME = "package_name"

    const val KEY_AD_SPOT_ID = "adspot_id"
    /**
     * Pangle's application key as read by isCheckParams; it differs from KEY_APP_ID, which Five,
     * Mintegral and Fyber use.
     */
    const val KEY_APPID = "appid"
    const val KEY_API_KEY = "api_key"

    // InMobi related
    const val KEY_ACCOUNT_ID = "account_id"
    const val KEY_FRAME_ID = "frame_id"
    const val KEY_TAG = "tag"

    const val KEY_FROM_ROOT = "from_root"
}
