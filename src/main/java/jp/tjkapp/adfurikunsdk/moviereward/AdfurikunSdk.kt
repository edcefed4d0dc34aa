/*
 * Process-wide singleton for what every ad object shares: the application context, a weak
 * reference to the current Activity, a main-thread Handler, the ConnectivityManager, app and
 * device info, the advertising ID, and mMovieMap of ad objects by appId. Until init runs, most
 * getters return null. init may run repeatedly and refreshes these fields, but crash handling is
 * set up only on the first call. It also maps ad type numbers to names and decides test mode.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * SDK全体で共有する情報
 */
object AdfurikunSdk {
    enum class Sound { ENABLE, DISABLE, OTHER }

    enum class Region { DEVICE, JAPAN, FOREIGN }

    private const val SDK_VERSION = "4.3.0"

    private var appContext: Context? = null
    /**
     * Weak, so a destroyed Activity can be collected, after which getCurrentActivity returns null.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var mainThreadHandler: Handler? = null
    var connectivityManager: ConnectivityManager? = null
        private set

    /** 広告枠IDごとの広告インスタンス */
    val mMovieMap: MutableMap<String, AdfurikunMovie> = ConcurrentHashMap()

    private var appInfo: AppInfo? = null
    private var deviceInfo: DeviceInfo? = null
    /**
     * Volatile because fetchAdvertisingInfoAsync writes it on a background thread while other
     * threads read it.
     */
    @Volatile private var advertisingId: String = ""
    /**
     * Starts true, so the ID stays hidden until a fetch reports that tracking is allowed.
     */
    @Volatile private var limitAdTracking = true
    /**
     * Any nonzero value from setTestModeForceStop turns test mode off.
     */
    private var testModeForceStop = 0

    /**
     * SDKの初期化。Applicationから一度呼び出す
     */
    @JvmStatic
    fun init(context: Context?) {
        context ?: return
        // Checked before appContext is overwritten, so only the first call installs the crash
        // handler and sends the saved crash log.
        val firstInit = appContext == null
        // The application context is kept rather than the Activity passed in, so this long-lived
        // object holds no screen.
        val app = context.applicationContext ?: context
        appContext = app
        // Recreated on each call, always bound to the main looper.
        mainThreadHandler = Handler(Looper.getMainLooper())
        connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        appInfo = AppInfo(app)
        deviceInfo = DeviceInfo(app)
        if (firstInit) {
            AdfurikunCrashReportHandler.install()
            AdfurikunEventTracker.sendCrashLog()
        }
    }

    /**
     * アプリからではなくActivityから初期化する(MAXのアダプタなど)。そのActivityを現在のActivityにする
     */
    fun initLocal(activity: Activity?) {
        activity ?: return
        // init keeps the activity's application context. The activity itself then becomes the
        // current one.
        init(activity)
        setActivity(activity)
    }

    fun getVersion(): String = SDK_VERSION

    fun getAppContext(): Context? = appContext

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun setActivity(activity: Activity) {
        // Replaces any previous activity.
        currentActivity = WeakReference(activity)
    }

    fun getMainThreadHandler(): Handler? = mainThreadHandler

    fun isConnected(): Boolean = Util.isConnected(connectivityManager)

    /**
     * 広告IDを別スレッドで取得する。Google Play開発者サービスの広告IDライブラリが無い時は取得しない
     */
    fun fetchAdvertisingInfoAsync() {
        val context = appContext ?: return
        // Runs off the main thread because getAdvertisingIdInfo blocks. Reflection keeps the
        // identifier library optional.
        Thread {
            try {
                // If the class is absent, the exception lands in the catch below, leaving the ID
                // empty and tracking limited.
                val clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                val info = clazz.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
                if (info != null) {
                    advertisingId = info.javaClass.getMethod("getId").invoke(info)?.toString() ?: ""
                    // A missing or non-Boolean answer counts as limited.
                    limitAdTracking = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as? Boolean ?: true
                }
            } catch (e: Exception) {
                LogUtil.d("adfurikun", "advertising id is not available: $e")
            }
        }.start()
    }

    fun getLimitAdTracking(): Boolean = limitAdTracking

    /** 広告追跡が制限されている時は空文字 */
    fun getAdvertisingIdByLimitAdTracking(): String? = if (limitAdTracking) "" else advertisingId

    fun getAdTypeName(adType: Int): String {
        // For example, 14 and 23 both give MovieInterstitial, and numbers not listed give Unknown.
        return when (adType) {
            12 -> "MovieReward"
            14, 23 -> "MovieInterstitial"
            15 -> "MovieNative"
            17 -> "Rectangle"
            21 -> "Banner"
            27 -> "AppOpenAd"
            else -> "Unknown"
        }
    }

    fun getAppInfo(): AppInfo? = appInfo

    fun getDeviceInfo(): DeviceInfo? = deviceInfo

    /** ゲームエンジン向けプラグインから使われた時の種類とバージョン。ネイティブのアプリでは無し */
    fun getPlatformType(): String? = null

    fun getPlatformVersion(): String? = null

    fun getPlatformEngineType(): String? = null

    fun getPlatformEngineVersion(): String? = null

    /** デバッグ可能なアプリを動かしている端末はテスト端末として扱う */
    fun isTestDevice(): Boolean =
        appContext?.applicationInfo?.let { (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 } ?: false

    /** テスト端末ではテスト広告を読み込む。サーバーから強制停止された時は除く */
    fun isAdNetworkTestMode(): Boolean = isTestDevice() && testModeForceStop == 0

    fun setTestModeForceStop(value: Int) {
        testModeForceStop = value
    }

    /**
     * テスト端末で読み込むアドネットワークの順番。デバッグ用に設定された配信情報の重みの大きい順
     */
    fun getOrderAdNetworkList(appId: String?): List<String>? =
        AdfurikunDebugUtility.adNetworkInfoMap[appId]?.entries?.sortedByDescending { it.value }?.map { it.key }

    /** 広告枠IDは英数字のみ */
    fun validateAppId(appId: String?): Boolean = !appId.isNullOrBlank() && Util.isValidText(appId, "[0-9A-Za-z]+")

    /**
     * Logs and sends a severe error when an appId belongs to another ad type. For example, adType
     * 12 with bannerKind 21 gives "is for Banner, not MovieReward".
     */
    fun validateAppIdError(appId: String, adType: Int, bannerKind: Int) {
        val message = "appId $appId is for ${getAdTypeName(bannerKind)}, not ${getAdTypeName(adType)}"
        LogUtil.severe(message)
        AdfurikunEventTracker.sendSevereError(null, message, null, appId)
    }

    /**
     * アプリの情報
     */
    class AppInfo(context: Context) {
        private val packageName: String = context.packageName
        /**
         * The display label is resolved once, at construction.
         */
        private val appName: String = context.applicationInfo?.loadLabel(context.packageManager)?.toString() ?: ""
        /**
         * A failed package lookup or a missing version name gives an empty string.
         */
        private val appVersionName: String = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }

        fun getPackageName(): String = packageName
        fun getAppName(): String = appName
        fun getAppVersionName(): String = appVersionName
    }

    /**
     * 端末の情報。値はイベント送信時に読む
     */
    class DeviceInfo(private val context: Context) {
        /** 4:スマートフォン 5:タブレット */
        fun getDeviceType(): Int {
            // Masks the size bits of screenLayout. LARGE and XLARGE count as tablet (5). SMALL,
            // NORMAL and undefined count as phone (4).
            val layout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return if (layout >= Configuration.SCREENLAYOUT_SIZE_LARGE) 5 else 4
        }

        fun getScreenSize(): DisplayMetrics? = GlossomAdsUtils.getScreenSize(context)

        /** 0:不明 2:Wi-Fi 3:モバイル */
        fun getConnectionType(): Int {
            // Uses the SDK-wide manager set by init, so before init the type is 0.
            val cm = connectivityManager ?: return 0
            // No active network, or no capabilities for it, gives 0.
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 0
            return when {
                // Wi-Fi is checked first, so a network with both transports reports 2.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                else -> 0
            }
        }

        /**
         * Country and language come from the default Locale, not from the SIM or network.
         */
        fun getCountry(): String = Locale.getDefault().country

        fun getLanguage(): String = Locale.getDefault().language

        /**
         * Empty when the telephony service is unavailable.
         */
        fun getCarrier(): String =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""

        /** 空き容量(MB) */
        fun getDiskspace(): Long = context.filesDir.usableSpace / (1024 * 1024)
    }
}
