// Stand-in for the maio SDK's version object.
package jp.obvanex.sdk.android.v2

class Version private constructor(private val major: Int, private val minor: Int, private val patch: Int) {
    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        private val instance = Version(2, 0, 0)

        @JvmStatic
        fun getInstance(): Version = instance
    }
}
