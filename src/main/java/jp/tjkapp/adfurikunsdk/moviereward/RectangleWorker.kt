/*
 * Rectangle worker names come from the banner lookup with the same key and library-check flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * レクタングル広告はバナー広告のワーカーが大きさを変えて出す
 */
class RectangleWorker {
    companion object {
        fun getEnableRectangleWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String =
            BannerWorker.getEnableBannerWorkerName(adNetworkKey, isLibraryEnableCheck)
    }
}
