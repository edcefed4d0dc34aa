// Stand-in for the maio SDK's banner size (MaioBannerSize).
package jp.obvanex.sdk.android.v2.banner

public class MaioBannerSize private constructor(public val width: Int, public val height: Int) {

    public companion object {
        // Reads a size written as "<width>x<height>" in dp, e.g. "320x50"; anything else gives null.
        public fun fromString(s: String): MaioBannerSize? {
            val parts = s.trim().lowercase().split('x')
            if (parts.size != 2) return null
            val width = parts[0].trim().toIntOrNull() ?: return null
            val height = parts[1].trim().toIntOrNull() ?: return null
            if (width <= 0 || height <= 0) return null
            return MaioBannerSize(width, height)
        }
    }
}
