/*
 * Stateless helper functions for the ad SDK, all static members of a companion object:
 * pixel/density conversion, fitting video and native ad sizes to the screen or to 16:9 and 9:16
 * boxes, launching browser intents, inset padding, region-based language codes, event-level
 * filtering, weight ordering of ad entries, byte-limited string truncation, connectivity checks,
 * time stamps, class lookup, manifest metadata and regex matching. No state is kept here. Values
 * are read from AdfurikunMovieOptions.region, the default Locale,
 * AdfurikunEventTracker.currentEventLevel and AdfurikunSdk.getAppContext(). countryCodeFromRegion
 * chooses the weight key used by compareByWeightAndStartTime, which convertSameAdNetworkWeight
 * uses to order its list.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

class Util {
    companion object {
        /**
         *   convert DP to PX
         */
        @JvmStatic
        fun convertDpToPx(context: Context?, dp: Int) : Int {
            // A null context or missing metrics yields 0. The result is truncated, not rounded: 10
            // dp at density 2.75 gives 27.5, which becomes 27.
            val res = context?.resources
            val metrics = res?.displayMetrics
            return if (metrics != null) {
                (dp * metrics.density).toInt()
            } else {
                0
            }
        }

        /**
         *   convert PX to DP
         */
        @JvmStatic
        fun convertPxToDp(context: Context, px: Int) : Int {
            val res = context.resources
            val metrics = res.displayMetrics
            // Adding 0.5 before truncating rounds to nearest: 100 px at density 3 is 33.33, plus
            // 0.5 gives 33, and 101 px gives 34.
            return (px / metrics.density + 0.5).toInt()
        }

        /**
         * Comparator for descending weight. It returns 1 when target is lighter, so heavier
         * entries sort first: weights 5 and 3 give -1. A missing weight map or a missing key for
         * the current code counts as 0.
         */
        private fun compareByWeightAndStartTime(target: AdInfoDetail, next: AdInfoDetail): Int {
            val tWeight = target.weight?.get(countryCodeFromRegion) ?: 0
            val nWeight = next.weight?.get(countryCodeFromRegion) ?: 0
            return if (tWeight < nWeight) {
                1
            } else if (tWeight == nWeight) {
                // For equal weight the earlier start comes first.
                target.startImpressionTime.compareTo(next.startImpressionTime)
            } else {
                -1
            }
        }

        /**
         * Jsonで取得したbooleanType以上のintTypeを変換する
         * @param json JSONで取得した結果
         * @param falseValue false時の値
         * @param trueValue true時の値
         * @param defaultReturnNum 変換できない場合の値
         * return Int
         */
        fun convertJSONBooleanToInt(json: Any, falseValue: Int, trueValue: Int, defaultReturnNum: Int): Int {
            //例外が発生した場合に備え、defaultReturnNum値を返す
            try {
                // An Int is returned as is, even if it is neither falseValue nor trueValue. A
                // numeric String maps to trueValue only on an exact match, so "7" with trueValue 1
                // gives falseValue. A non-numeric String throws in toInt and falls to
                // defaultReturnNum.
                return when(json) {
                    is Int -> {
                        json
                    }
                    is String -> {
                        if (json.toInt() == trueValue) {
                            trueValue
                        } else {
                            falseValue
                        }
                    }
                    is Boolean -> {
                        if (json) {
                            trueValue
                        } else {
                            falseValue
                        }
                    }
                    else -> {
                        defaultReturnNum
                    }
                }
            } catch (e: Exception) {
                return defaultReturnNum
            }
        }

        /**
         * 画面サイズに収まるように動画プレイヤーのサイズを変換する
         */
        fun convertMoviePlayerSizeByScreen(displayWidth: Int, displayHeight: Int, moviePlayerWidth: Int, moviePlayerHeight: Int): Point {
            val point = Point()
            val displayW = displayWidth.toFloat()
            val displayH = displayHeight.toFloat()
            val playerW = moviePlayerWidth.toFloat()
            val playerH = moviePlayerHeight.toFloat()
            // Each scale is the factor that would make the player fill one screen axis. The
            // smaller factor is the one that keeps the whole player visible.
            val widthScale = displayW / playerW
            val heightScale = displayH / playerH
            // Trace with display 1080x1920 and player 1280x720: the display ratio 0.5625 is below
            // 1.78, so the else branch fits by width with scale 0.84375, giving 1080x607.
            if (displayW / displayH > playerW / playerH && widthScale > heightScale) {
                point.set((playerW * heightScale).toInt(), (heightScale * playerH).toInt())
            } else {
                point.set((playerW * widthScale).toInt(), (widthScale * playerH).toInt())
            }
            return point
        }

        /**
         *  外部ブラウザの起動
         *  @param uri 開く先のURL
         *  @return true: 開く
         *          false: 開かない
         */
        @JvmStatic
        fun openExternalBrowser(uri: Uri?): Boolean {
            if (uri == null) {
                return false
            }
            // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
            // application context rather than from an Activity.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = uri
            return try {
                AdfurikunSdk.getAppContext()?.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                LogUtil.e("adfurikun", e.message.toString())
                false
            }
        }

        /**
         *  外部ブラウザの起動
         *  @param url 開く先のURL
         *  @return true: 開く
         *          false: 開かない
         */
        @JvmStatic
        fun openExternalBrowser(url: String) : Boolean {
            // Uri.parse does not check the scheme. The string is passed on whatever it holds, so
            // the scheme check is separate in isValidExternalBrowserScheme.
            return Util.openExternalBrowser(Uri.parse(url))
        }

        /**
         * 外部ブラウザ起動時にスキームチェック
         * @param url 処理対象URL
         * @return true:startされる
         *         false:startされない
         */
        @JvmStatic
        fun isValidExternalBrowserScheme(url: String?): Boolean {
            return url?.startsWith("http://") == true || url?.startsWith("https://") == true || url?.startsWith("market://") == true
        }

        /**
         *  SystemBarSizeの取得
         *  一部ステータスバーなどと被ってしまう場合があるので、その対応
         */
        @JvmStatic
        fun setOnApplyWindowInsetsListener(view: View) {
            // On R and later the platform WindowInsets API is used, and on older versions the
            // AndroidX compat listener is used. Both branches replace the view's existing padding
            // with the system-bar insets. They return the insets unconsumed so child views still
            // receive them.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                view.setOnApplyWindowInsetsListener { v, insets ->
                    val typeMask = WindowInsets.Type.systemBars()
                    val barInsets = insets.getInsets(typeMask)
                    v.setPadding(
                        barInsets.left,
                        barInsets.top,
                        barInsets.right,
                        barInsets.bottom
                    )
                    insets
                }
            }else {
                ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                    val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    v.setPadding(
                        barInsets.left,
                        barInsets.top,
                        barInsets.right,
                        barInsets.bottom
                    )
                    insets
                }
            }
        }

        /**
         * 端末での国情報から日本or海外(固定で英語)の文字列を返す
         */
        @JvmStatic
        val countryCodeFromRegion: String
            get() {
                // An explicit JAPAN or FOREIGN region fixes the code. Any other region value falls
                // back to the device language.
                return when (AdfurikunMovieOptions.region) {
                    AdfurikunSdk.Region.JAPAN -> {
                        "ja"
                    }
                    AdfurikunSdk.Region.FOREIGN -> {
                        "en"
                    }
                    else -> {
                        currentCountryCode
                    }
                }
            }

        // Region が JAPAN, FOREIGN 以外の場合に使う文字列を端末の言語から取得する
        @JvmStatic
        val currentCountryCode: String
            get() {
                // Only the language is compared, not the country: a ja_JP or ja_US locale gives
                // "ja", and fr_FR gives "en".
                return if ("ja" == Locale.getDefault().language) {
                    "ja"
                } else {
                    "en"
                }
            }

        /**
        * ナビゲーションバー等を除いた画面サイズを取得する
        * contextがnullの場合は(0, 0)を返す
        * */
        fun getDisplaySize(context: Context?): Point {
            val point = Point()

            if (context != null) {
                // The service is cast unchecked to WindowManager.
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics = windowManager.currentWindowMetrics

                    // Insets are taken ignoring visibility, so a hidden navigation bar or cutout
                    // is still subtracted. For example, bounds of 1080x2400 with a 126 px bottom
                    // bar and an 80 px top cutout give 1080x2194.
                    val insets = windowMetrics.windowInsets
                        .getInsetsIgnoringVisibility(
                            WindowInsets.Type.navigationBars()
                                    or WindowInsets.Type.displayCutout()
                        )

                    val insetsWidth = insets.right + insets.left
                    val insetsHeight = insets.top + insets.bottom

                    val bounds = windowMetrics.bounds

                    point.set(
                        bounds.width() - insetsWidth,
                        bounds.height() - insetsHeight
                    )
                } else {
                    // On older versions Display.getSize already reports the size without system
                    // decorations such as the navigation bar.
                    windowManager.defaultDisplay.getSize(point)
                }
            }

            return point
        }

        /**
         * logLevel上で送信可能なタイプか確認する
         * @param type 送信イベントタイプ
         * @param eventLevel eventLogLevel値
         */
        fun isSendEventLevel(type: String, eventLevel: Int = AdfurikunEventTracker.currentEventLevel): Boolean {
            // Level 3 suppresses the widest set of event types (ten), level 2 suppresses five, and
            // any other level sends every type.
            if (eventLevel == 3) {
                return when(type) {
                    "is_prepared_false",
                    "application_state",
                    "played_point",
                    "image_reward_ui",
                    "image_reward_download",
                    "force_resume",
                    "adnetwork_sdk",
                    "event_send_error",
                    "resend_event",
                    "callback_error"-> {
                        false
                    }
                    else -> {
                        true
                    }
                }
            } else if (eventLevel == 2) {
                return when(type) {
                    "is_prepared_false",
                    "adnetwork_sdk",
                    "event_send_error",
                    "resend_event",
                    "callback_error"-> {
                        false
                    }
                    else -> {
                        true
                    }
                }
            } else {
                // EVENT_LEVEL_1 or 不正な値は全てtrueで処理
                return true
            }
        }


        /**
         * ネイティブ広告の縦横比の16:9に対する比率を返す
         */
        @JvmStatic
        fun getNativeAdRatioFromRelative(width: Int, height: Int): Float {
            if (width > 0 && height > 0) {
                // The result is the aspect ratio relative to 16:9: 1920x1080 gives 1.0, and
                // 1080x1080 gives 0.5625. Non-positive sizes give 1.
                return ((width.toFloat() / height.toFloat()) / (16f / 9f))
            }
            return 1f
        }

        /**
         * ネイティブ広告のサイズ比率を16:9に変換する
         * */
        @JvmStatic
        fun convertNativeAdSize16_9(width: Int, height: Int): IntArray {
            val result = IntArray(2)
            val sourceWidth = width.toFloat()
            val sourceHeight = height.toFloat()
            val ratio = sourceWidth / sourceHeight

            // Wider than 16:9 keeps the height and narrows the width. For 1600x600 (ratio 2.67),
            // destH equals the height, so the result is 1066x600. Otherwise the width is kept and
            // the height becomes width times 9/16: 800x600 gives 800x450.
            if(ratio > (16F / 9F)) {
                val destW = sourceWidth
                val destH = destW / ratio
                result[0] = (destH * (16F / 9F)).toInt()
                result[1] = height
            }else {
                val destH = sourceHeight
                result[0] = width
                result[1] = (destH / (16F / 9F) * ratio).toInt()
            }

            return result
        }

        /**
         * ネイティブ広告のサイズ比率を9:16に変換する
         * */
        @JvmStatic
        fun convertNativeAdSize9_16(width: Int, height: Int): IntArray {
            val result = IntArray(2)
            val sourceWidth = width.toFloat()
            val sourceHeight = height.toFloat()
            val ratio = sourceWidth / sourceHeight

            // Wider than 9:16 keeps the height and sets width to height times 9/16: 1080x1080
            // gives 607x1080. Taller sources keep the width and set height to width times 16/9:
            // 540x1920 gives 540x960.
            if(ratio > (9F / 16F)) {
                val destH = sourceHeight
                val destW = destH * (9F / 16F)
                result[0] = destW.toInt()
                result[1] = height
            }else {
                val destW = sourceWidth
                val destH = destW / (9F / 16F)
                result[0] = width
                result[1] = destH.toInt()
            }

            return result
        }

        /**
         * 現在の地域の重みの大きい順(同じ場合は表示開始時刻の早い順)に並べ替えたリストを返す
         */
        @JvmStatic
        fun convertSameAdNetworkWeight(targetList: List<AdInfoDetail>): ArrayList<AdInfoDetail> {
            // A new list is returned and the input is never modified. An empty input, or an
            // exception thrown while sorting, gives an empty list. sortedWith is stable, so
            // entries equal in weight and start time keep their input order.
            val resultList = ArrayList<AdInfoDetail>()
            try {
                if (targetList.size > 0) {
                    resultList.addAll(targetList.sortedWith( { target, next -> compareByWeightAndStartTime(target, next) }))
                }
            } catch (e: Exception) {
            }
            return resultList
        }

        /**
         * 画面の横幅を取得する
         */
        fun screenWidthSize(activity: Activity): Int {
            // The width comes from getDisplaySize, so on R and later the navigation bar and cutout
            // insets are already removed.
            return getDisplaySize(activity).x
        }

        /**
         * 表示領域のサイズからAdfurikunViewHolderを生成する
         * @param width 設置表示領域横幅
         * @param height 設置表示領域縦幅
         */
        @JvmStatic
        fun createViewHolder(context: Context?, width: Int, height: Int): AdfurikunViewHolder {
            val baseViewWidth: Int
            val baseViewHeight: Int
            if (context != null) {
                var viewWidth = width
                var viewHeight = height
                // Each non-positive dimension is defaulted on its own, to 160 dp wide and 90 dp
                // high. With no context, a fixed 480x270 pixels is used instead. Both defaults are
                // 16:9.
                if (viewWidth <= 0) {
                    viewWidth = GlossomAdsUtils.convertDpToPixel(context, 160).toInt()
                }
                if (viewHeight <= 0) {
                    viewHeight = GlossomAdsUtils.convertDpToPixel(context, 90).toInt()
                }
                baseViewWidth = viewWidth
                baseViewHeight = viewHeight
            } else {
                baseViewWidth = 480
                baseViewHeight = 270
            }
            return AdfurikunViewHolder(baseViewWidth, baseViewHeight)
        }

        /**
         *  Stringのバイト数を抽出
         *  @param target 対象文字列
         *  @param charset 変換対象文字列のCharset
         *  @param maxBytes 最大値
         */
        @JvmStatic
        fun cutMaxStringFromBytesSize(target: String, charset: Charset, maxBytes: Int): String {
            //StringのByte数を判定
            val byteString = target.toByteArray(charset)
            //上限以内の文字数の場合はそのまま返す
            if (byteString.size <= maxBytes) {
                return target
            }
            //上限値に当てはめて切り落とす
            val cutByteString = String(byteString, 0, maxBytes, charset)
            // Decoding cut bytes can end in a replacement character where a multibyte character
            // was split. The loop walks back from the end to the last index where the decoded char
            // equals the original one. For "あい" in UTF-8 (6 bytes) with maxBytes 4, index 1
            // mismatches, index 0 matches 'あ', and "あ" is returned. Only the tail is checked, and
            // the scan stops at the first match.
            var last = Math.min(target.length, cutByteString.length) - 1
            //有効文字数が位置関係以下の場合か、切り落とされる前の文字列の最後の文字が同じ場合
            while (last >= 0 && cutByteString[last] != target[last]) {
                --last
            }
            //切り取られた結果が同じ文字だった場合
            //0文字目以下ならばからの文字列を返す
            if (last < 0) {
                // When not even the first character survives the cut, as with a single 3-byte
                // character and maxBytes 2, the empty string is returned.
                return ""
            }
            //lastが0以上であるので、最後の文字を切り取る
            return cutByteString.substring(0, last + 1)

        }


        /**
         * 接続状態の確認。
         */
        @JvmStatic
        fun isConnected(connectivityManager: ConnectivityManager?): Boolean {
            if (connectivityManager == null) {
                return false
            }
            // On Q and later, a network counts as connected only if it has a Wi-Fi, cellular,
            // Ethernet or VPN transport, so other transports report false. Older versions use
            // NetworkInfo.isConnected, with a null info giving false.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                (capabilities != null &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)))
            } else {
                connectivityManager.activeNetworkInfo.let { it?.isConnected ?: false }
            }
        }



        @JvmStatic
        fun getConnectionState(connectivityManager: ConnectivityManager?): Int {
            if (connectivityManager == null) {
                // The function returns 0 only when the active network has a cellular transport. A
                // null manager, no active network, or any other transport all give 1.
                return 1
            }
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return if (capabilities!= null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 0
            else 1
        }



        /**
         *  現在のUNIX時間を返す.
         *
         *  @return time(s)
         */
        @JvmStatic
        fun getUNIXTime(): Int {
            // Milliseconds are divided down to whole seconds and then narrowed to Int.
            return (System.currentTimeMillis() / 1000).toInt()
        }

        /**
         * Returns the display date .
         *
         * @return Date format yyyyMMdd
         */
        @JvmStatic
        fun getFrequencyDate() : Int {
            try {
                // Formatting as yyyyMMdd and parsing to Int makes later days compare as larger
                // numbers. Any formatting or parsing failure returns 0.
                val df = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                val strDate = df.format(Date())
                return strDate.toInt()
            } catch (e : Exception) {
                return 0
            }
        }

        /**
         * Returns whether the target library class exists.
         *
         *
         * @return true:target class found or no name given. / false:target class not found.
         */
        @JvmStatic
        fun isExistLibrary(libraryName: String?): Boolean {
            try {
                // A null or empty name skips the lookup and returns true. Only
                // ClassNotFoundException is caught. Class.forName also initializes the class it
                // finds.
                if (libraryName != null && libraryName.isNotEmpty()) {
                    Class.forName(libraryName)
                }
            } catch (ex: ClassNotFoundException) {
                return false
            }

            return true
        }

        @JvmStatic
        fun getBundle(context: Context): Bundle? {
            try {
                // GET_META_DATA is needed for metaData to be filled. The value is still null when
                // the manifest declares no meta-data, and any exception also yields null.
                val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                return ai.metaData
            } catch (e: Exception) { }
            return null
        }

        @JvmStatic
        fun isValidText(text: String, pattern: String): Boolean {
            // The pattern is compiled on every call. matches() requires the whole text to match,
            // unlike find(). An invalid pattern throws PatternSyntaxException to the caller.
            val compiled = Pattern.compile(pattern)
            return compiled.matcher(text).matches()
        }
    }
}
