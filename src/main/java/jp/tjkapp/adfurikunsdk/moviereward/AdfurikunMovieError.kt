/*
 * Describes a rewarded-ad failure. errorCode and errorMessage are derived once from the
 * MovieErrorType in init, and an optional list of per-network errors is carried alongside. Codes
 * fall into two ranges: 100 to 107 for load-side conditions and 1000 to 1002 for play-side ones.
 * Each message is an English summary, then a blank line, then guidance lines that start with "- ".
 * The class is immutable after construction.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * リワードの各種エラー情報を保持するデータクラス
 *
 * @param errorType リワードのエラータイプ
 * @param adNetworkErrorList (Optional) ADNWのエラー一覧
 * @param errorCode エラーコード。errorTypeからマッピングします
 * @param errorMessage エラーメッセージ
 */
class AdfurikunMovieError(
    val errorType: MovieErrorType,
    @Suppress("RedundantVisibilityModifier")
    public val adNetworkErrorList: List<AdNetworkError>?
) {
    /**
     * Used when no ad network errors are available; the list is then null.
     */
    constructor(errorType: MovieErrorType) : this(errorType, null)

    val errorCode: Int
    val errorMessage: String

    init {
        // Copied from the enum, so AD_NOT_READY gives 1000.
        errorCode = errorType.code
        errorMessage = buildErrorMessage(errorType)
    }

    private fun buildErrorMessage(movieErrorType: MovieErrorType) : String {
        // The when is an expression over the enum, so it must be exhaustive: a new MovieErrorType
        // fails to compile until it gets a message here.
        return when(movieErrorType) {
            MovieErrorType.OUT_OF_STOCK
                    -> "Ad request failed due to no inventory returned from the ADNW.\n\n- Please refer to the manual: https://docs.example/sdk-android/wiki/広告取得に失敗する場合\n- Ask the Adfurikun team to check the inventory status.\n- Implement a retry mechanism with a delay."
            MovieErrorType.NO_AD_NETWORK
                    -> "No available ADNW was configured for delivery.\n\n- Please refer to the manual: https://docs.example/sdk-android/wiki/広告取得に失敗する場合"
            MovieErrorType.INVALID_APP_ID
                    -> "Invalid App ID.\n\n- Please check your implementation."
            MovieErrorType.NETWORK_DISCONNECT
                    -> "Network connection is not available.\n\n- Please check your network connection."
            MovieErrorType.API_REQUEST_FAILURE
                    -> "Failed to fetch delivery configuration.\n\n- Please check the network connection on the device."
            MovieErrorType.ALREADY_LOADING
                    -> "Ad loading is already in progress.\n\n- Please check your implementation to ensure that a new load is triggered only after the success or failure callback is received."
            MovieErrorType.EXCEED_FREQUENCY
                    -> "AppOpenAd frequency has been exceeded.\n\n- Please try again after some time."
            MovieErrorType.SHORT_INTERVAL
                    -> "AppOpenAd interval has not been reached.\n\n- Please try again after some time."
            MovieErrorType.AD_NOT_READY
                    -> "Ad is not ready.\n\n- Please play it after it is ready."
            MovieErrorType.ALREADY_PLAYING
                    -> "Ad playing is already in progress.\n\n- Please play the ad, it is not currently playing."
            MovieErrorType.INTERNAL_ERROR
                    -> "Internal error occurred.\n\n- Please check AdNetworkError for more information."
        }
    }

    /**
     * リワードのエラータイプ
     *
     * @param code エラーコード
     */
    enum class MovieErrorType(val code: Int) {
        /**
         * 広告在庫無し
         */
        OUT_OF_STOCK(100),

        /**
         * 配信可能なADNWがない
         */
        NO_AD_NETWORK(101),

        /**
         * 不正な管理IDが指定された
         */
        INVALID_APP_ID(102),

        /**
         * ネットワークにつながらない
         */
        NETWORK_DISCONNECT(103),

        /**
         * 配信設定の取得に失敗
         */
        API_REQUEST_FAILURE(104),

        /**
         * ロード処理中に再ロードを試みた
         */
        ALREADY_LOADING(105),

        /**
         * フリークエンシー上限に達した
         */
        EXCEED_FREQUENCY(106),

        /**
         * インターバルに達していない
         */
        SHORT_INTERVAL(107),

        /**
         * 広告の準備が未完了
         */
        AD_NOT_READY(1000),

        /**
         * 広告を再生中に再度の再生リクエストが来た
         */
        ALREADY_PLAYING(1001),

        /**
         * 内部エラー
         */
        INTERNAL_ERROR(1002)
    }
}
