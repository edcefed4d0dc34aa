/*
 * Stateless helpers shared across the SDK: quiet closing of streams and readers, URL and Base64
 * string coding, JSON from a string map, a network check, SHA-1 and SHA-256 hex digests,
 * dp-to-pixel conversion, screen metrics and Base64 image decoding. Most helpers turn null, blank
 * or failing input into an empty string, null, false or a default object instead of throwing, so
 * callers test for those values rather than catching exceptions.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object GlossomAdsUtils {

    /**
     * Null is allowed, and a failure while closing is printed and swallowed, so this can sit in a
     * finally block without hiding an earlier error; the other close overloads follow the same
     * rule.
     */
    @JvmStatic
    fun close(out: FileOutputStream?) {
        try {
            out?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun close(inputStream: InputStream?) {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun close(out: OutputStream?) {
        try {
            out?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun close(reader: Reader?) {
        try {
            reader?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Lowercase hex, two characters per byte (high nibble first)
    private fun toHexString(data: ByteArray): String {
        val sb = StringBuilder()
        for (d in data) {
            // For byte 0xAB (-85 as a signed byte) the high nibble gives 10, appended as 'a'; the
            // second pass uses the low nibble 11, giving 'b', so the byte becomes "ab". The and
            // 0xf mask keeps sign extension out of the high nibble.
            var n = (d.toInt() ushr 4) and 0xf
            for (i in 0..1) {
                if (n < 0 || n >= 10) {
                    sb.append((n + 'a'.code - 10).toChar())
                } else {
                    sb.append((n + '0'.code).toChar())
                }

                n = (d.toInt() and 0xf).toByte().toInt()
            }
        }
        return sb.toString()
    }

    @JvmStatic
    fun decode(value: String?): String {
        // Null, empty and whitespace-only input return an empty string, as does a failing decode,
        // so an empty result does not tell these cases apart.
        return if (value.isNullOrBlank()) {
            ""
        } else
            try {
                URLDecoder.decode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                ""
            }

    }

    @JvmStatic
    fun decode64(value: String?): String {
        return if (value.isNullOrBlank()) {
            ""
        } else
            try {
                // NO_WRAP expects encoded text without line breaks; any decoding error yields an
                // empty string.
                String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: Exception) {
                ""
            }

    }

    @JvmStatic
    fun encode(value: String?): String {
        return if (value.isNullOrBlank()) {
            ""
        } else
            try {
                URLEncoder.encode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                ""
            }

    }

    @JvmStatic
    fun getJsonString(params: HashMap<String, String>?): String {
        // A null or empty map gives an empty string rather than "{}".
        if (params.isNullOrEmpty()) {
            return ""
        }

        try {
            val json = JSONObject()
            for (key in params.keys) {
                // Every value is put as a string, so the result is a flat JSON object; any failure
                // is logged and an empty string returned.
                json.put(key, params[key])
            }
            return json.toString()
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "*****error is " + e.message)
            return ""
        }

    }

    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        context ?: return false
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // From Android Q the active network counts only if it has a Wi-Fi, cellular, Ethernet or
        // VPN transport, so a network with none of these reports false; older versions use the
        // deprecated NetworkInfo connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } else {
            @Suppress("DEPRECATION") val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }
    }


    @JvmStatic
    fun printStackTrace(e: Exception): String {
        val w = StringWriter()
        val p = PrintWriter(w)
        e.printStackTrace(p)
        // Flushing before reading makes sure all trace text has reached the StringWriter.
        p.flush()
        val ret = w.toString()
        p.close()

        return ret
    }


    fun convertDpToPixel(context: Context, dp: Int): Float {
        // With density 2.0, 16 dp gives 32.0 pixels; the value is not rounded.
        return dp.toFloat() * context.resources.displayMetrics.density
    }

    /**
     * The digest is 20 bytes, so the result is 40 hex characters; if the algorithm or charset is
     * unavailable the error is printed and an empty string returned.
     */
    fun convertToSHA1(text: String): String {
        try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-1")
            val textBytes: ByteArray = text.toByteArray(charset("UTF-8"))
            md.update(textBytes, 0, textBytes.size)
            val sha1code: ByteArray = md.digest()
            return toHexString(sha1code)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Same flow as convertToSHA1 with a 32-byte digest, giving 64 hex characters.
     */
    fun convertToSHA256(text: String): String {
        try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            val textBytes: ByteArray = text.toByteArray(charset("UTF-8"))
            md.update(textBytes, 0, textBytes.size)
            val sha256code: ByteArray = md.digest()
            return toHexString(sha256code)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return ""
    }

    fun decodeBase64(input: String?): Bitmap? {
        if (input.isNullOrBlank()) {
            return null
        }
        val decodedBytes = Base64.decode(input, Base64.DEFAULT)
        val bitmapOption = BitmapFactory.Options()
        // A mutable bitmap lets callers change the decoded pixels; BitmapFactory returns null when
        // the bytes are not a decodable image.
        bitmapOption.inMutable = true

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, bitmapOption)
    }

    fun getEventFileCount(startsWith: String): Int {
        // Counts the files FileUtil.findMatchingFiles returns for the given prefix and the ".q"
        // suffix.
        return FileUtil.findMatchingFiles(
            AdfurikunSdk.getAppContext(), startsWith, ".q"
        ).size
    }

    fun getScreenSize(context: Context?): DisplayMetrics {
        val displayMetrics = DisplayMetrics()

        try {
            // A null context or a failure reading the resources yields a new, unfilled
            // DisplayMetrics instead of throwing.
            if (context != null) {
                return context.resources.displayMetrics
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return displayMetrics
    }

    fun isEmptyCollection(list: Collection<*>?): Boolean {
        return list == null || list.isEmpty()
    }
}
