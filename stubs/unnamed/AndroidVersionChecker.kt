// Stand-in for the maio SDK's Android version check (unnamed.AndroidVersionChecker).
package unnamed

import android.os.Build

internal object AndroidVersionChecker {
    // Android 6.0 (API 23) and later: NetworkUtil's check needs ConnectivityManager.getActiveNetwork.
    fun isAndroidVersionSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
