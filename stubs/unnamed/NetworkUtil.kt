// Stand-in for the maio SDK's network check (unnamed.NetworkUtil).
package unnamed

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkUtil {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
