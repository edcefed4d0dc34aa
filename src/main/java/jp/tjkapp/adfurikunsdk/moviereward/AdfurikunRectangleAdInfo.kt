package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 読み込んだレクタングル広告の情報
 */
class AdfurikunRectangleAdInfo(worker: NativeAdWorker?, adnw: String, adId: String?, fiveParts: FiveParts? = null) : AdfurikunNativeAdInfo(worker, adnw, adId, fiveParts)
