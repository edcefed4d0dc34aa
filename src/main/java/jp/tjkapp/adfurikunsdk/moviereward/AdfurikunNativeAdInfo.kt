package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 読み込んだネイティブ広告の情報。読み込みに成功したワーカーがリスナーに渡す
 *
 * @param adWorker 読み込んだワーカー
 * @param adnw アドネットワークキー
 * @param adId アドネットワークでの広告(枠)のID
 * @param fiveParts Fiveの広告の部品(広告のビュー)。Five以外はnull
 */
open class AdfurikunNativeAdInfo(
    val adWorker: NativeAdWorker?,
    val adnw: String,
    val adId: String?,
    val fiveParts: FiveParts? = null
) {
    /** 広告の種類("Image"、"Movie"、分からない時は"Unknown") */
    var mediaTypeStatus: String = "Unknown"
}
