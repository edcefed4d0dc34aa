/*
 * Names three HTTP status codes by their integer values.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 情報取得APIの応答で扱うHTTPステータス
 */
enum class HttpStatusCode(val value: Int) {
    OK(200),
    BAD_REQUEST(400),
    SC_REQUEST_TIMEOUT(408)
}
