/*
 * Chooses and builds the banner worker for an ad network key by reflection. createWorker sends
 * keys beginning with 1, 8 or 9 to the shared BannerWorker_Banner class, and asks
 * getEnableBannerWorkerName for a network-specific class name for all other keys. Both paths load
 * the class by name and call its one-String constructor with the key. Any failure ends as a logged
 * error and a null result.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.lang.reflect.Constructor

abstract class BannerWorker: NativeAdWorker() {
    companion object {

        /**
         * Returns null for an unmapped or disabled key, for any exception raised while loading or
         * constructing the class, and when the new object is not a NativeAdWorker.
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                // Keys starting with 1, 8 or 9 all use the generic banner worker
                val workerName = "${BannerWorker::class.java.`package`?.name}.BannerWorker_Banner"
                // Only the first character is checked, so "8000" and "1" both take the generic
                // path below.
                if (!adNetworkKey.startsWith("1") && !adNetworkKey.startsWith("8") && !adNetworkKey.startsWith("9")) {
                    val workerName = getEnableBannerWorkerName(adNetworkKey)
                    // A blank name covers both an unknown key and a network whose library check
                    // failed, so both give the same "sdk not found" log.
                    if (workerName.isBlank()) {
                        LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }
                    LogUtil.d("adfurikun", "BannerWorker_ workerName[$workerName]")
                    val clazz = Class.forName(workerName)
                    // Each worker class must declare a public constructor taking just the key;
                    // without it this throws and the catch below returns null.
                    val constructor: Constructor<*> = clazz.getConstructor(String::class.java)
                    return constructor.newInstance(adNetworkKey) as? NativeAdWorker
                }
                LogUtil.d("adfurikun","workerName[$workerName]")
                val clazz = Class.forName(workerName)
                val constructor: Constructor<*> = clazz.getConstructor(String::class.java)
                return constructor.newInstance(adNetworkKey) as? NativeAdWorker
            } catch (e: Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                return null
            }
        }

        /**
         * For example, "6011" gives "<package>.BannerWorker_AppLovin" when the AppLovin check
         * passes, and "" when it fails.
         */
        fun getEnableBannerWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String {
            // Worker name suffix and the SDK class that must be present
            val (name, className) = when(adNetworkKey) {
                "6000" -> arrayOf("AppLovin", "com.applovin.sdk.AppLovinSdk")
                "6019", "6060", "6220" -> arrayOf("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                "6001" -> arrayOf("UnityAds", "com.unity3d.ads.UnityAds")
                "6006", "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208"
                    -> arrayOf("Vungle", "com.vungle.ads.VungleAds")
                "6011", "6012", "6013", "6014", "6015", "6210", "6211", "6212", "6213"
                    -> arrayOf("AppLovin", "com.applovin.sdk.AppLovinSdk")
                "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038"
                    -> arrayOf("UnityAds", "com.unity3d.ads.UnityAds")
                "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149"
                    -> arrayOf("Fyber", "com.fyber.inneractive.sdk.external.InneractiveAdManager")
                "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119"
                    -> arrayOf("IronSource", "com.ironsource.mediationsdk.IronSource")
                "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129"
                    -> arrayOf("Mintegral", "com.mbridge.msdk.mbbanner.view.MBBannerWebView")
                "6017", "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098"
                    -> arrayOf("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199"
                    -> arrayOf("InMobi", "com.inmobi.sdk.InMobiSdk")
                else -> arrayOf("", "")
            }
            // Passing false skips this check, so the name is built from the key mapping alone.
            if (isLibraryEnableCheck && !AdNetworkWorkerCommon.isEnable(adNetworkKey, className)) {
                return ""
            }
            // Unknown keys reach this line with both values blank, so they return "" whether or
            // not the check ran.
            if (name.isBlank()) return ""
            return "${BannerWorker::class.java.`package`?.name}.BannerWorker_$name"
        }
    }

}
