// Stand-in for the maio SDK's error codes (ErrorCode).
package jp.obvanex.sdk.android.v2.errorcode

public enum class ErrorCode(public val value: Int) {
    unsupportedOsVer(1),
    noNetwork(2),
    nullBannerSize(3),
    zoneNotFound(4),
}
