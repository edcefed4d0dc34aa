package jp.tjkapp.adfurikunsdk.moviereward

/**
 * アプリ起動広告の再生時にリスナーへ渡すデータ
 */
class AppOpenAdData(val appId: String?, val adnetworkKey: String, val adNetworkName: String)
