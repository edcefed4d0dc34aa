// Stand-in for the maio SDK's ad request (zone id and test flag).
package jp.obvanex.sdk.android.v2.request

class MaioRequest(val zoneId: String, val testMode: Boolean)
