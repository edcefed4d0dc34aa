/*
 * Mutable holder that the loader's worker thread fills before the result is delivered.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * GlossomAdsLoaderの通信結果
 */
class GlossomAdsResponse(val requestUrl: String?) {
    var data: String? = null
    var responseCode: Int = 0
    var isSuccess: Boolean = false
    var isTimeout: Boolean = false
    var errorMessage: String? = null
}
