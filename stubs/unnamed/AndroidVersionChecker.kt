// Stand-in for the maio SDK's Android version check (unnamed.AndroidVersionChecker).
package unnamed

import android.os.Build

internal object AndroidVersionChecker {
    // Android 5.0 (API 21) and later, the oldest the app's androidx libraries run on.
    fun isAndroidVersionSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
