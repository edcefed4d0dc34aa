package jp.tjkapp.adfurikunsdk.moviereward

/**
 * ネイティブ広告のワーカー
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {
    companion object {
        /**
         * アドネットワークキーに対応するネイティブ広告ワーカーのクラス名。対応していない時、またはSDKのクラスが
         * 無い時(isLibraryEnableCheckがtrueの時だけ調べる)は空
         */
        fun getEnableNativeAdWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String {
            val (name, className) = when (adNetworkKey) {
                "6010", "6180", "6181", "6182", "6183", "6184" -> "AmoAd" to "com.amoad.AMoAdNativeViewManager"
                "6008", "6018", "6070", "6071", "6072", "6073", "6074", "6075", "6076", "6077", "6078", "6079"
                    -> "FiveCustom" to "com.five_corp.ad.FiveAd"
                "9998", "9999" -> "9998" to ""
                else -> "" to ""
            }
            if (name.isBlank()) return ""
            if (isLibraryEnableCheck && !isEnable(adNetworkKey, className)) return ""
            return "${NativeAdWorker::class.java.`package`?.name}.NativeAdWorker_$name"
        }
    }
}
