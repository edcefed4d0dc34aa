package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 読み込んだバナー広告の情報
 */
class AdfurikunBannerAdInfo(worker: NativeAdWorker?, adnw: String, adId: String?) : AdfurikunNativeAdInfo(worker, adnw, adId)
