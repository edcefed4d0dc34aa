package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 各ADNWのエラー情報
 *
 * @param adNetworkKey ADNWキー
 * @param errorCode ADNWのエラーコード
 * @param errorMessage ADNWのエラーメッセージ
 */
class AdNetworkError(
    val adNetworkKey: String,
    val errorCode: Int? = null,
    val errorMessage: String? = null
) {
    /**
     * A code or message that was not given prints as "null".
     */
    override fun toString(): String = "AdNetworkError(adNetworkKey=$adNetworkKey, errorCode=$errorCode, errorMessage=$errorMessage)"
}
