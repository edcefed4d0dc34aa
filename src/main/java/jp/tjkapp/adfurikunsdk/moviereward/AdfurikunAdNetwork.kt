/*
 * Enumerates the ad networks the SDK can mediate, nested in a holder class.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 対応アドネットワーク
 */
class AdfurikunAdNetwork {
    enum class AdNetwork {
        APPLOVIN, UNITY_ADS, MAIO, VUNGLE, FIVE, AMOAD, PANGLE, ADMOB, IRONSOURCE, MINTEGRAL, FYBER, INMOBI
    }
}
