package jp.tjkapp.adfurikunsdk.moviereward

/**
 * リワード再生時にリスナーへ渡すデータ
 *
 * @param adfurikunAppId 広告枠ID
 */
class MovieRewardData(val adfurikunAppId: String?)
