package jp.tjkapp.adfurikunsdk.moviereward

/**
 * イベントで送るエラー情報
 *
 * @param errorType エラー種別
 * @param errorCode エラーコード(-1は無し)
 * @param errorMessage エラーメッセージ
 * @param statusCode HTTPステータス等(-1は無し)
 */
class EventErrorInfo(
    val errorType: String? = null,
    val errorCode: Int = -1,
    val errorMessage: String? = null,
    val statusCode: Int = -1
) {
    /**
     * 送信用のメッセージ。ステータスがあれば前に付け、UTF-8で2048バイトまでに切る
     */
    fun convertErrorMessage(): String {
        val message = errorMessage ?: ""
        // With statusCode 404 and no message this gives "status:404"; trim drops the trailing
        // space.
        val text = if (statusCode > -1) "status:$statusCode $message".trim() else message
        // The cut counts UTF-8 bytes, not characters, so multibyte text keeps fewer characters.
        return Util.cutMaxStringFromBytesSize(text, Charsets.UTF_8, 2048)
    }
}
