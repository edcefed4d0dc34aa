/*
 * Runs the app's web front end in a WebView and adds native features around it: a scaled bottom
 * navigation bar with blinking notice badges, an optional chat overlay in a second WebView, Play
 * in-app purchases and push registration. onCreate builds the views, then blocks on a background
 * chat-use check; on timeout it shows an error, otherwise it configures the main WebView and its
 * JavaScript bridge "app", connects billing and loads the first page. Network checks run on worker
 * threads and report through volatile state fields (0 not started, 1 running, 2 done) and the
 * shared connTimeOut flag, which the UI thread polls. A purchase goes from the bridge's
 * inappbilling through a confirmation dialog and the billing flow to checkPurchase, which posts
 * the receipt to the payment server and then consumes it; onConsumeResponse logs revenue and
 * reports the outcome. The stored uid and token come from a private SharedPreferences file read by
 * readUserData.
 */
package net.galrinia.greepachi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import biz.appvisor.push.android.sdk.AppVisorPush;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CSGPのActivity基本クラス
 * 
 */
public class CSGPActivityBase extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
		PurchasesUpdatedListener, ConsumeResponseListener {
	
	/**
	 * Request code for the Play services error dialog; results for it fall into onActivityResult's
	 * non-999 branch, which refreshes push and chat state.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;

	/**
	 * onCreate passes APPVISORPUSH_APPKEY_REAL to the push SDK when R.string.server equals "real",
	 * and APPVISORPUSH_APPKEY for any other value.
	 */
	protected static final String APPVISORPUSH_APPKEY = "YOUR_APPVISOR_APPKEY";
	protected static final String APPVISORPUSH_APPKEY_REAL = "YOUR_APPVISOR_APPKEY_REAL";
	
	/**
	 * Shared push SDK instance, fetched in onCreate and reused by setAppVisorPushCustom.
	 */
	protected AppVisorPush appVisorPush;
	
	/**
	 * Progress of initCheckRunnable: 0 before start, 1 while running, 2 once mInitCheckResult
	 * holds the answer. initCheckMain polls it from another thread, which is why it is volatile.
	 */
	protected volatile int mInitCheckState = 0;
	protected volatile VER_CHECK_RESULT mInitCheckResult = VER_CHECK_RESULT.OK;
    Activity _activity;
	/**
	 * Outcome of initCheck; initCheckMain shows a dialog for every value except OK, and TIMEOUT is
	 * handled through connTimeOut before the switch.
	 */
	enum VER_CHECK_RESULT {
		OK,
		VERSION_UP,
		MAINTENANCE,
		ERROR,
		TIMEOUT
	}
	private boolean isCreated = false;
	// 通知からのActivity起動時の指定URL
	protected String mPresetUrl = null;

	/**
	 * Same 0/1/2 protocol as mInitCheckState, written by ChatCheckRunnable and polled by onCreate,
	 * chatConnect, onActivityResult and the chat toggle.
	 */
	protected volatile int mChatCheckState = 0;
	/**
	 * Chat overlay containers, created in onCreate only when ChatUseChk is true: lo2 holds the
	 * chat WebView, lo2_f the toggle image, lo3 is a full-screen touch catcher and lo is their
	 * common parent. All stay null when chat is off.
	 */
	RelativeLayout lo2;
	RelativeLayout lo2_f;
	LinearLayout lo3;
	RelativeLayout lo;
	/**
	 * lp2 sizes the chat WebView inside lo2, and lp3 places both lo2 and lo2_f at the bottom of
	 * lo. Because one lp3 object is shared, changing its height resizes both containers together.
	 * The 300-pixel heights are replaced with scaled values before the first layout.
	 */
	RelativeLayout.LayoutParams lp2 =
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 300);
	RelativeLayout.LayoutParams lp2_f = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	RelativeLayout.LayoutParams lp3 =
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 300);
	private float firstTouchY = 0;
	/**
	 * Set by btn's touch listener when a press starts on the chat button, so lo3's listener can
	 * tell those presses from all others.
	 */
	private boolean isTouch = false;
	private long touchTime = 0;
	/**
	 * Chat panel state: 0 closed, 1 open. lo3's listener flips it on each release that reaches it,
	 * and error paths force it back to 0.
	 */
	private int mode = 0;
	WebView testView;
	ImageView btn;
	/**
	 * Screen width divided by 750, computed only when the chat overlay is built. On a
	 * 1080-pixel-wide screen it is 1.44, so the collapsed 40-unit bar is 57 pixels tall after
	 * truncation.
	 */
	float scale = 0;
	private int margin_base = 0;

	/**
	 * userdata is the raw JSON line from checkChatData and url its decrypted base_url with
	 * "&app=hall" appended, which testView loads. A null userdata is what makes chatConnect and
	 * the chat toggle fetch it again.
	 */
	String url = null;
	String userdata = null;
	/**
	 * isLoad turns true on the first finished chat page and gates both the 4-second load watchdog
	 * and lo3's touch handling; isFirst lets only the first finished page call chatConnect; isOpen
	 * records that the chat URL was loaded.
	 */
	boolean isError = false;
	boolean isOpen = false;
	boolean isLoad = false;
	boolean isTimeout = false;
	boolean isFirst = true;
	private View activityRootView;
	private boolean ChatUseChk = false;
	private boolean isKeyboard = false;
	/**
	 * Set when the launch intent carried cnrcd "end_appli"; onResume then appends "&end=1" to the
	 * preset post once and clears it.
	 */
	private boolean endApp = false;
	int changeAd = 0;

	private InputMethodManager inputMethodManager;

	private static final String TAG = "CSGP";
	/**
	 * Chat button size in 750-wide design units, scaled by scale; on a 1080-pixel-wide screen it
	 * becomes 216 × 57 pixels.
	 */
	private static final int BTN_SIZE_X = 150;
	private static final int BTN_SIZE_Y = 40;

    /**
     * Makes checkPermissions run only on the first onStart of this activity instance.
     */
    private boolean m_bPerM = false;

    /**
     * Chooses between the ProductDetails path (true) and the SkuDetails path (false). It is set
     * only when billing setup finishes, so the purchase helpers read a meaningful value only after
     * that.
     */
    protected boolean newPBL;
    /**
     * innApps lists the eight coin product ids as strings for the SkuDetails query; innApps2 holds
     * the same ids as INAPP Product entries for the ProductDetails query. Both are filled in
     * onCreate from the package name plus a resource suffix.
     */
    protected ArrayList<String> innApps;
    protected ArrayList<QueryProductDetailsParams.Product> innApps2;
    /**
     * Results of the two detail queries; each stays null until its own query succeeds, which the
     * lookup helpers and inappbilling check before use.
     */
    protected List<SkuDetails> mySkuDetailsList;
    protected List<ProductDetails> mMyInnApps;
    
	WebView mWebView;
	private ImageButton mBackButton;
	private ImageButton mDepositButton;
	private ImageButton mMenuButton;
	private ImageButton mReloadButton;
	
	// ボタン
	ImageButton topBtn;
	ImageButton mypageBtn;
	ImageButton gachaBtn;
	ImageButton hallBtn;
	ImageButton shopBtn;
	ImageButton rankBtn;
	ImageButton myrecoBtn;

	// お知らせ表示用
	protected ImageView sc21;
	protected ImageView sc22;
	protected ImageView sc23;
	protected ImageView sc24;
	protected ImageView sc25;
	protected ImageView sc26;
	protected ImageView sc27;
	
	// URL一時保持
	String topUrl;
	String mypageUrl;
	String myrecoUrl;
	String gachaUrl;
	String hallUrl;
	String shopUrl;
	String rankUrl;
	
	// メンテナンス日時
	protected String mMainteDateStart;
	/**
	 * Both hold the sdt and edt strings from the server's maintenance block, set by initCheck and
	 * parsed with the pattern yyyy-MM-dd HH:mm:ss in initCheckMain.
	 */
	protected String mMainteDateEnd;
	
	// 背景ビュー
	private ImageView mBg;

	// 動画広告の遷移先
	String sucssesret;
	/**
	 * Set by MoveAdEx and appended after url_shop_pachidoll plus "/" in onActivityResult for
	 * request 999: sucssesret on result code 1, errret on any code other than 1 and 2.
	 */
	String errret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, otherwise the platform
        // throws, so this comes before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		inputMethodManager =  (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created on the main thread, so showErrDialog can post dialogs from billing callbacks or
        // worker threads and have them shown on the UI thread.
        handler = new Handler();
        innApps = new ArrayList<>();
        innApps2 = new ArrayList<>();
		// Each coin product id is the package name, a dot and the R.string suffix; inappbilling
		// and onConsumeResponse rebuild ids in exactly this form when matching.
		QueryProductDetailsParams.Product pbl_cscoin100Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin100))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin100Product);
		QueryProductDetailsParams.Product pbl_cscoin300Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin300))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin300Product);
		QueryProductDetailsParams.Product pbl_cscoin500Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin500))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin500Product);
		QueryProductDetailsParams.Product pbl_cscoin1000Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin1000))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin1000Product);
		QueryProductDetailsParams.Product pbl_cscoin2000Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin2000))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin2000Product);
		QueryProductDetailsParams.Product pbl_cscoin3000Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin3000))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin3000Product);
		QueryProductDetailsParams.Product pbl_cscoin5000Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin5000))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin5000Product);
		QueryProductDetailsParams.Product pbl_cscoin10000Product =
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(getPackageName() + "." + getString(R.string.inapp_cscoin10000))
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		innApps2.add(pbl_cscoin10000Product);
		// The same eight ids again, in the same order, as plain strings for the older SkuDetails
		// query.
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin100));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin300));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin500));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin1000));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin2000));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin3000));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin5000));
		innApps.add(getPackageName() + "." + getString(R.string.inapp_cscoin10000));
			
        // Inner listeners, runnables and bridge methods use _activity to build dialogs and call
        // runOnUiThread.
        _activity = this;

		// URLの取得
		topUrl = getString(R.string.url_top) + "index.php";
		mypageUrl = getString(R.string.url_mypage);
		gachaUrl = getString(R.string.url_gacha);
		hallUrl = getString(R.string.url_hall);
		shopUrl = getString(R.string.url_shop);
		rankUrl = getString(R.string.url_ranking);
		myrecoUrl = getString(R.string.url_myreco);
		
		// レイアウト
		setContentView(R.layout.csgp_main);

		// 下部ナビ配置調整
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
					Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
					// Returning the insets instead of consuming them leaves them available to
					// child views.
					return windowInsets;
				}
			});
		}

		mWebView = findViewById(R.id.webView1);
		
		// AppVisorPushの初期化
		appVisorPush = AppVisorPush.sharedInstance();
		String appkey;
		if (getString(R.string.server).equals("real")) {
			appkey = APPVISORPUSH_APPKEY_REAL;
		} else {
			appkey = APPVISORPUSH_APPKEY;
		}
		appVisorPush.setAppInfor(getApplicationContext(), appkey);
		appVisorPush.setNotificationChannel(getString(R.string.app_name),
									"グリパチからのお知らせ");
		appVisorPush.startPush("YOUR_SENDER_ID", R.drawable.ic_launcher, R.drawable.icon, NotificationIntentActivityBase.class, getString(R.string.app_name));
		appVisorPush.trackPushWithActivity(this);
		appVisorPush.requestNotificationPermission(this);

		// 起動確認
		if(appVisorPush.checkIfStartByAppVisorPush(this)) {
			Bundle b = appVisorPush.getBundleFromAppVisorPush(this);
			if(b != null) {
				String w = b.getString("w");
				if (w != null) {
					mWebView.loadUrl(getString(R.string.url_top) + w);
				}
			}
		}
		setAppVisorPushCustom();
		
		// With a debugger already attached, execution pauses here until the debugger has finished
		// attaching.
		if ( Debug.isDebuggerConnected() )
		{
			// デバッガ上	
			Debug.waitForDebugger();
		}

		 // 「戻る」ボタン
        mBackButton = findViewById(R.id.imageButtonBack);
        // A fresh WebView has no history, so the button starts disabled; onPageFinished refreshes
        // it after every load.
        mBackButton.setEnabled(mWebView.canGoBack());
        mBackButton.setOnClickListener(new View.OnClickListener() {
      
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
        });
        // The shared onTouch darkens the button while pressed and returns false, so the click
        // listener above still fires.
        mBackButton.setOnTouchListener(this);
        
        // 「リロード」ボタン
        mReloadButton = findViewById(R.id.imageButtonReload);
        mReloadButton.setOnClickListener(new View.OnClickListener() {
      
                @Override
                public void onClick(View v) {
                    mWebView.reload();
                }
        });
        mReloadButton.setOnTouchListener(this);
        
        // 「入金」ボタン
        mDepositButton = findViewById(R.id.imageButtonDeposit);
        mDepositButton.setOnClickListener(new View.OnClickListener() {
      
                @Override
                public void onClick(View v) {
                    String targetUrl = getString(R.string.url_coin);
                    mWebView.loadUrl(targetUrl);
                }
        });
        mDepositButton.setOnTouchListener(this);
        
        // 「メニュー」ボタン
        mMenuButton = findViewById(R.id.imageButtonMenu);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            
                @Override
                public void onClick(View v) {
                    String targetUrl = getString(R.string.url_menu);
                    mWebView.loadUrl(targetUrl);
                }
        });
        mMenuButton.setOnTouchListener(this);
        
        // 背景画像
        mBg = findViewById(R.id.bottomcustombackground);
        
        // ナビゲーションボタン
		topBtn = findViewById(R.id.navinormalbutton1);
		topBtn.setOnClickListener(this);
		topBtn.setOnTouchListener(this);
		
		mypageBtn = findViewById(R.id.navinormalbutton2);
		mypageBtn.setOnClickListener(this);
		mypageBtn.setOnTouchListener(this);
		
		gachaBtn = findViewById(R.id.navinormalbutton3);
		gachaBtn.setOnClickListener(this);
		gachaBtn.setOnTouchListener(this);
		
		hallBtn = findViewById(R.id.navinormalbutton4);
		hallBtn.setOnClickListener(this);
		hallBtn.setOnTouchListener(this);
		
		shopBtn = findViewById(R.id.navinormalbutton5);
		shopBtn.setOnClickListener(this);
		shopBtn.setOnTouchListener(this);
		
		rankBtn = findViewById(R.id.navinormalbutton6);
		rankBtn.setOnClickListener(this);
		rankBtn.setOnTouchListener(this);
		
		myrecoBtn = findViewById(R.id.navinormalbutton7);
		myrecoBtn.setOnClickListener(this);
		myrecoBtn.setOnTouchListener(this);

		// Badges start fully transparent; the blink timer and changeInfo decide their alpha
		// afterwards.
		sc21 = findViewById(R.id.sc21);
		sc21.setAlpha((float) 0.0);
		sc22 = findViewById(R.id.sc22);
		sc22.setAlpha((float) 0.0);
		sc23 = findViewById(R.id.sc23);
		sc23.setAlpha((float) 0.0);
		sc24 = findViewById(R.id.sc24);
		sc24.setAlpha((float) 0.0);
		sc25 = findViewById(R.id.sc25);
		sc25.setAlpha((float) 0.0);
		sc26 = findViewById(R.id.sc26);
		sc26.setAlpha((float) 0.0);
		sc27 = findViewById(R.id.sc27);
		sc27.setAlpha((float) 0.0);

		DisplayMetrics metric = new DisplayMetrics();
		Display disp = getWindowManager().getDefaultDisplay();
		disp.getMetrics(metric);
		
		// 基準幅750に対する倍率
		float navScale = metric.widthPixels / 750.0F;
		
		// Sizes are design units times navScale. On a 1080-pixel-wide display navScale is 1.44, so
		// the background is 1080 × 172, a normal button 146 × 172 and the wider hall button 198 ×
		// 172. Six 102-unit buttons plus the 138-unit one add up to the 750-unit design width, so
		// the row spans the screen apart from truncation.
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				(int)(navScale * 750.0F),
				(int)(navScale * 120.0F));
	    mBg.setLayoutParams(lparam);
		
		LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		topBtn.setLayoutParams(lpa);

		LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		mypageBtn.setLayoutParams(lpb);

		LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		gachaBtn.setLayoutParams(lpc);

		LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(
				(int)(navScale * 138.0F),
				(int)(navScale * 120.0F));
		hallBtn.setLayoutParams(lpd);

		LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		shopBtn.setLayoutParams(lpe);

		LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		rankBtn.setLayoutParams(lpf);

		LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		myrecoBtn.setLayoutParams(lpg);

		// Each badge gets the size of the button it sits over, including the wider hall slot for
		// sc24.
		LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc21.setLayoutParams(lp21);
		LinearLayout.LayoutParams lp22 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc22.setLayoutParams(lp22);
		LinearLayout.LayoutParams lp23 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc23.setLayoutParams(lp23);
		LinearLayout.LayoutParams lp24 = new LinearLayout.LayoutParams(
				(int)(navScale * 138.0F),
				(int)(navScale * 120.0F));
		sc24.setLayoutParams(lp24);
		LinearLayout.LayoutParams lp25 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc25.setLayoutParams(lp25);
		LinearLayout.LayoutParams lp26 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc26.setLayoutParams(lp26);
		LinearLayout.LayoutParams lp27 = new LinearLayout.LayoutParams(
				(int)(navScale * 102.0F),
				(int)(navScale * 120.0F));
		sc27.setLayoutParams(lp27);
		

		// お知らせの点滅処理
		mInfoTimer = new Timer(true);
		// A daemon Timer fires every 500 ms after a 100 ms delay. Its thread may not touch views,
		// so each tick posts to mInfoTimerHandler, created on the main thread. Badges whose flag
		// is 1 alternate between shown and hidden, the rest are forced hidden, giving a flagged
		// badge a one-second blink cycle.
		mInfoTimer.schedule(new TimerTask() {
			public void run() {
				mInfoTimerHandler.post(new Runnable() {
					public void run() {
						if(mTopinfo==1) {
							if(mInfoToggle) {
								sc21.setAlpha((float) 1.0);
							}else{
								sc21.setAlpha((float) 0.0);
							}
						}else{
							sc21.setAlpha((float) 0.0);
						}
						if(mMypageInfo==1) {
							if(mInfoToggle) {
								sc22.setAlpha((float) 1.0);
							}else{
								sc22.setAlpha((float) 0.0);
							}
						}else{
							sc22.setAlpha((float) 0.0);
						}
						if(mMyrecoInfo==1) {
							if(mInfoToggle) {
								sc27.setAlpha((float) 1.0);
							}else{
								sc27.setAlpha((float) 0.0);
							}
						}else{
							sc27.setAlpha((float) 0.0);
						}
						if(mGachaInfo==1) {
							if(mInfoToggle) {
								sc23.setAlpha((float) 1.0);
							}else{
								sc23.setAlpha((float) 0.0);
							}
						}else{
							sc23.setAlpha((float) 0.0);
						}
						if(mHallInfo==1) {
							if(mInfoToggle) {
								sc24.setAlpha((float) 1.0);
							}else{
								sc24.setAlpha((float) 0.0);
							}
						}else{
							sc24.setAlpha((float) 0.0);
						}
						if(mShopInfo==1) {
							if(mInfoToggle) {
								sc25.setAlpha((float) 1.0);
							}else{
								sc25.setAlpha((float) 0.0);
							}
						}else{
							sc25.setAlpha((float) 0.0);
						}
						if(mRankingInfo==1) {
							if(mInfoToggle) {
								sc26.setAlpha((float) 1.0);
							}else{
								sc26.setAlpha((float) 0.0);
							}
						}else{
							sc26.setAlpha((float) 0.0);
						}

						// mInfoToggle flips once per tick, after every badge is updated, so all
						// blinking badges stay in phase.
						if(mInfoToggle) {
							mInfoToggle = false;
						}else{
							mInfoToggle = true;
						}
						
					}
				});
			}
		}, 100, 500);

		// The second setCacheMode replaces the first, so pages load with LOAD_NO_CACHE.
		WebSettings setting = mWebView.getSettings();
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Third-party cookies are allowed for this WebView; newer Android releases turn them off
		// by default.
		CookieManager.getInstance().setAcceptThirdPartyCookies (mWebView, true);
		
        // パーミッションチェックフラグ
        m_bPerM = false;
		
        // GooglePlayが利用可能か確認する
        checkGooglePlayServicesAvailable();
        
		Intent intent = getIntent();
		// 通知からのActivity起動チェック
		String status = intent.getStringExtra("pushRun");
		if(status!=null) {
			if(status.equals("1")) {
			}
		}
		mPresetUrl = null;
		
		// Chatチェック
		int i=0;
		(new Thread(new ChatCheckRunnable())).start();
		while ( (mChatCheckState==0) || (mChatCheckState==1) ) {
			try {
				Thread.sleep(10);
				if (connTimeOut == true) {
					break;
				}
				if (i>=100) {
					connTimeOut = true;
					break;
				}
				i++;
			} catch(InterruptedException e) {}
			}
		// The dialog finishes the activity on OK; connTimeOut is cleared so later checks start
		// from false.
		if (connTimeOut == true) {
			showErrDialog("通信エラー", "通信が切断されました。\n通信状況を確認して再起動をお試しください。", true);
			connTimeOut = false;
		} else {

			mWebView.getSettings().setJavaScriptEnabled(true);
			
			// WebViewのユーザーエージェントをシステムプロパティに設定
			System.setProperty("http.agent", mWebView.getSettings().getUserAgentString());

			/**
			 * ============================================
			 * WebViewのJavaScriptから "app" オブジェクトとして呼び出せるようにする
			 * ============================================
			 */
			AppJsIntentCallback callback = new AppJsIntentCallback();
			// Every @JavascriptInterface method of AppJsIntentCallback becomes callable from pages
			// loaded here, and the WebView invokes them on its own background thread, not the UI
			// thread.
			mWebView.addJavascriptInterface(callback, "app");

			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			
			// 表示するWebViewに自分のWebViewClientを設定しておく
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.d("", url);
				}

			    @Override
			    public void onPageFinished(WebView view, String url) {
			        super.onPageFinished(view, url);
			        // Keeps the Back button's enabled state in step with the history after every
			        // completed load.
			        mBackButton.setEnabled(mWebView.canGoBack());
			    }

				// This overload is the one called on API 24 and later; the String overload below
				// serves older versions, where every http or https URL stays inside the WebView.
				@Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
					if (url.startsWith("mailto:")){
						//メール送信
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(intent);
						return true;	// trueを返すとWebView自身ではURLの読み込みが行われない

					} else if (url.contains("gf-rewards.com") && url.contains("eb=true")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
						
                    } else if (url.startsWith("greereward")) {
                        String https_url = "https://" + url.split("://")[1];
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(https_url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Only the game server's pages stay in this WebView, which holds the "app" bridge; others open outside
                        if (Uri.parse(getString(R.string.url_top)).getHost().equals(request.getUrl().getHost())) {
                            return false;	// trueを返すとWebView自身ではURLの読み込みが行われない
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                        return true;
                    } else {
						// Schemes other than mailto, the reward scheme, http and https are blocked
						// with a centered toast.
						Toast toast;
						toast = Toast.makeText( CSGPActivityBase.this, "正しくないページを表示しようとしました", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return true;
					}
                }

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url.startsWith("mailto:")){
						//メール送信
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(intent);
						return true;	// trueを返すとWebView自身ではURLの読み込みが行われない
	                } else if (url.startsWith("greereward")) {
	                    String https_url = "https://" + url.split("://")[1];
	                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(https_url));
	                    startActivity(intent);
	                    return true;
					} else if (url.startsWith("http:") || url.startsWith("https:")) {
						return  false;

					} else {
						Toast toast;
						toast = Toast.makeText( CSGPActivityBase.this, "正しくないページを表示しようとしました", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return true;
					}
				}

	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                // Load errors get no handling beyond what the WebView does itself.
	                return;
	            }
			});
			//WebChromeClient
			mWebView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onShowFileChooser(WebView _view, final ValueCallback<Uri[]> _filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
					// ファイルチューザーを立ち上げる処理をonShowFileChooserのoverrideで記述する

					// アルバムから画像・動画を一点選択する
					mFilePathCallback = _filePathCallback;//メンバ変数に吸わせて
					pickMedia.launch(new PickVisualMediaRequest.Builder()
									.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
									.build()
					);//最後に立ち上げる

					return true;
				}
			});
			
			// 課金のコンテキスト取得
	        billingClient = BillingClient.newBuilder(this)
	        		.setListener(this)
	        		.enablePendingPurchases()
	        		.build();
	        if (billingClient == null) {
				showErrDialog(
						"PBLエラー:01",
						"ご購入情報の取得ができませんでした。\n再起動していただきますようお願い致します。",
						true);
				return;
	        }
			// 接続開始
			billingClient.startConnection(new BillingClientStateListener() {
				// Setup completes asynchronously on this listener. Purchase results from the
				// billing flow go to onPurchasesUpdated, because the activity was registered as
				// the client's listener.
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						// The BillingClient is ready. You can query purchases here.
						if (billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // newPBL is true only when the feature string passed to
                            // isFeatureSupported is reported as supported; any other response
                            // takes the older SkuDetails path below.
                            newPBL = true;
							//商品詳細の取得
							QueryProductDetailsParams queryProductDetailsParams =
									QueryProductDetailsParams.newBuilder()
											.setProductList(innApps2)
											.build();
                            Log.d("","購入可能リスト取得");
							billingClient.queryProductDetailsAsync(queryProductDetailsParams,
									new ProductDetailsResponseListener() {
										public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
											int responseCode = billingResult.getResponseCode();
											// Response code 0 is OK. The loop only reads each
											// entry's id and price; mMyInnApps keeps the list for
											// inappbilling and getProductDetails.
											if (responseCode == 0) {
												mMyInnApps = productDetailsList;
												if (mMyInnApps != null) {
													for (ProductDetails product : mMyInnApps) {
														String sku = product.getProductId();
														String price = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
													}
												}
											} else {
												// A failed product query logs the code and shows a
												// dialog that finishes the activity on OK.
												showResponseCode(responseCode);
												showErrDialog(
														"PBLエラー:03",
														"課金情報の取得ができませんでした。\n再起動していただきますようお願い致します。",
														true);
											}
										}
									}
							);
							// 未消費課金チェック
							Log.d("CSGP", "未消費課金チェック");
							// Owned INAPP purchases, which for consumable coins means ones not yet
							// consumed, go through checkPurchase again so they are reported to the
							// server and consumed. Each is wrapped in try/catch so one failing
							// entry does not stop the rest.
							billingClient.queryPurchasesAsync(
									QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
									new PurchasesResponseListener() {
										QueryProductDetailsParams queryProductDetailsParams =
												QueryProductDetailsParams.newBuilder()
														.setProductList(innApps2)
														.build();
										@Override
										public void onQueryPurchasesResponse(
												BillingResult billingResult,
												List<Purchase> list) {
											int responseCode = billingResult.getResponseCode();
											if (responseCode == 0) {
												for (Purchase purchase : list) {
													try {
														checkPurchase(purchase);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											} else {
												showResponseCode(responseCode);
												showErrDialog(
														"PBLエラー:04",
														"ご購入情報の取得ができませんでした。\n再起動していただきますようお願い致します。",
														true);
											}
										}
									});
                        } else {
                            // The older path checks owned purchases only after the SKU query
                            // succeeds with a non-null list; a failed SKU query shows no dialog
                            // and skips that check.
                            newPBL = false;
				        	/*
				        	 * SkuDetailの取得
				        	 */
				        	ArrayList<String> skuList = new ArrayList<>();
							skuList.addAll(innApps);
							SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
							params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
							billingClient.querySkuDetailsAsync(params.build(), 
									new SkuDetailsResponseListener() {
								@Override
								public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										mySkuDetailsList = skuDetailsList;
										if (mySkuDetailsList != null) {
											for (SkuDetails skuDetails : mySkuDetailsList) {
												String sku = skuDetails.getSku();
												String price = skuDetails.getPrice();
											}
					
								    		/*
											 * 未消費課金のチェック
											 */
											billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
													new PurchasesResponseListener() {
												@Override
												public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
													if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
														for (Purchase purchase : list) {
															try {
																checkPurchase(purchase);
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												}
											});
										} // if (mySkuDetailsList != null)
									}
								}
							});
				        }
					} else {
						// Setup failure shows a dialog that finishes the activity on OK.
						showErrDialog(
								"PBLエラー:02",
								"ご購入情報の取得ができませんでした。\n再起動していただきますようお願い致します。",
								true);
					}
				}
				@Override
				public void onBillingServiceDisconnected() {
				}
			});
			// 指定URL取得
			String cnrcd = intent.getStringExtra("cnrcd");
			// Replacing the intent drops its extras, so goUrlByCnrcd and later reads of getIntent
			// no longer see cnrcd.
			setIntent(new Intent());
			// Most cnrcd values only set mPresetUrl, which onResume posts with the stored
			// credentials since onResume follows onCreate. "top" or a missing extra posts to
			// topUrl right here, and any other value loads nothing in this block.
			if (cnrcd != null) {
	            if(cnrcd.equals("shop")) {
	                mPresetUrl = getString(R.string.url_shop);
	        			           
	            }else if(cnrcd.equals("shop_pachidoll")) {
	                mPresetUrl = getString(R.string.url_shop_pachidoll) + "/myz/pd_plus/disp";
	            	
	            }else if(cnrcd.equals("shop_option")) {
	                mPresetUrl = getString(R.string.url_shop_option);
	            	
	            }else if(cnrcd.equals("gacha")) {
	                mPresetUrl = getString(R.string.url_gacha);
	            	
	            }else if(cnrcd.equals("end_appli")) {
	                mPresetUrl = getString(R.string.url_end_appli);
	                endApp = true;
	            	
                }else if(cnrcd.equals("help")) {
                    mPresetUrl = getString(R.string.url_appliinfo);
 
	            }else if(cnrcd.equals("adpdoll")) {
	                mPresetUrl = getString(R.string.url_adfuri);
	            	
	            }else if(cnrcd.equals("top")) {
	            	// Form body for the credential post: COMID is the stored uid and COMTOKEN the
	            	// stored token, each "" when absent.
	            	String postData = "COMID=" + readUserData("uid") + "&COMTOKEN=" + readUserData("token");
					mWebView.postUrl(topUrl, postData.getBytes());
				}
	        }else{
				String postData = "COMID=" + readUserData("uid") + "&COMTOKEN=" + readUserData("token");
				mWebView.postUrl(topUrl, postData.getBytes());
	        }

			// The chat overlay is built only when checkChatUse succeeded during the wait above.
			if (ChatUseChk) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				scale = metrics.widthPixels / 750.0F;
				testView = new WebView(this);
				testView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
				testView.loadUrl("about:blank");
				testView.getSettings().setJavaScriptEnabled(true);
				testView.setVisibility(View.GONE);
				// testView's client drives the chat state: a load watchdog, app-event links from
				// the chat page, load errors and the first finished load.
				testView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						isError = false;
						isTimeout = false;
						// If no chat page has finished within 4000 ms of a start, the panel is
						// hidden and closed, the error and timeout flags are set and a dialog is
						// shown. isLoad is never set back to false, so after the first successful
						// load this watchdog does nothing.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isLoad == false) {
									testView.setVisibility(View.GONE);
									isError = true;
									isTimeout = true;
									mode = 0;
									_activity.runOnUiThread(new Runnable() {
										public void run() {
											AlertDialog alertDialog = new AlertDialog.Builder(_activity)
													.setTitle("サーバーエラー")
													.setMessage("チャットサーバーへの接続に失敗しました。")
													.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													})
													.show();
										}
									});
									testView.stopLoading();
								}
							}
						}, 4000);
					}

					@Override
					public void onLoadResource(WebView view, String url) {

					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("app-event://inappevent")) {
							String str[] = url.split("\\?");
							if (str.length == 2) {
								if (str[1].indexOf("eventName=openUserInfo") >= 0) {
									mWebView.loadUrl(getString(R.string.url_top) + "tool/appevent?" + str[1]);
									testView.stopLoading();
									testView.setVisibility(View.INVISIBLE);
									mode = 0;
									isOpen = false;
									lp2.height = (int) (scale * 40);
									lp3.height = (int) (scale * 40);
									btn.setBackgroundResource(R.drawable.chat_start);
								}
							}
							return true;
						} else if (url.startsWith("app-event://unread")) {
							// An unread notice only matters while the panel is closed: the button
							// shows its unread image and, if no blink timer exists, one starts,
							// alternating the two images every 500 ms while mode stays 0. Opening
							// the panel cancels it.
							if (mode == 0) {
								btn.setBackgroundResource(R.drawable.chat_start_unread);
								// 点灯処理
								if (mChatTimer == null) {
									mChatTimer = new Timer(true);
									mChatTimer.schedule(new TimerTask() {
										public void run() {
											mChatTimerHandler.post(new Runnable() {
												public void run() {
													if (mode == 0) {
														if (mChatToggle) {
															btn.setBackgroundResource(R.drawable.chat_start_unread);
														} else {
															btn.setBackgroundResource(R.drawable.chat_start);
														}
														if (mChatToggle) {
															mChatToggle = false;
														} else {
															mChatToggle = true;
														}
													}
												}
											});
										}
									}, 100, 500);
								}
							}
							return true;
						} else {
							// Returning false lets testView load every other URL itself.
							return false;
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// A reported load error hides testView, marks the chat closed with mode 0
						// and shows a connection dialog on the UI thread.
						testView.setVisibility(View.GONE);
						isError = true;
						mode = 0;
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog alertDialog = new AlertDialog.Builder(_activity)
										.setTitle("通信エラー")
										.setMessage("チャットへの接続に失敗しました。電波状態の良い場所で再度お試しください。")
										.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										})
										.show();
							}
						});
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// isFirst turns false before chatConnect runs; this matters because
						// ChatCheckRunnable fetches chat data only when isFirst is false.
						// checkChatUse clears mRunConnect unless the server answered "2", so only
						// in that case does the first load connect by itself.
						isLoad = true;

						if (isFirst == true) {
							isFirst = false;
							if (mRunConnect == true) {
								chatConnect();
							}
						}
					}
				});
				testView.getSettings().setSupportMultipleWindows(true);
				testView.setBackgroundColor(0);
				//キーボード制御できるように追加
				activityRootView = ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
				final Rect activityRootRect = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(activityRootRect);
				testView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// isKeyboard alternates on each layout pass: one pass resizes testView to
						// the visible frame height, and the next, typically caused by that
						// setLayoutParams call, is skipped, so the resize does not keep
						// retriggering itself.
						if (isKeyboard == true) {
							isKeyboard = false;
						} else {
							isKeyboard = true;
							final Rect windowVisibleDisplayFrame = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
							final ViewGroup.LayoutParams layoutParams = testView.getLayoutParams();
							// ステータスバーさえも除いた領域の高さにレイアウトを更新する
							layoutParams.height = windowVisibleDisplayFrame.height();
							testView.setLayoutParams(layoutParams);
							testView.requestLayout();
						}
					}
				});

				RelativeLayout.LayoutParams lp0 =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);

				// LoLayout sets margin_base to 0 whenever the visible frame ends above the display
				// bottom, as while the soft keyboard is up; margin_base is read only once, for
				// lp3.bottomMargin during this setup.
				class LoLayout extends RelativeLayout {
					public LoLayout(Context context) {
						super(context);
					}

					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						Rect rect = new Rect();
						getWindowVisibleDisplayFrame(rect);

						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						if (dm.heightPixels > rect.bottom) {
							margin_base = 0;
						}
					}
				}

				lo = new LoLayout(this);
				lo2_f = new RelativeLayout(this);
				lo2 = new RelativeLayout(this);
				lo3 = new LinearLayout(this);
				// titlebar用
				btn = new ImageView(this);
				btn.setBackgroundResource(R.drawable.chat_start);
				// The button is BTN_SIZE_X × BTN_SIZE_Y design units times scale, for example 216
				// × 57 pixels at scale 1.44.
				lp2_f = new RelativeLayout.LayoutParams(
						(int) (scale * BTN_SIZE_X),
						(int) (scale * BTN_SIZE_Y));

				lo2.addView(testView, lp2);
				lo2_f.addView(btn, lp2_f);

				lo2.setPadding(1, 1, 1, 1);
				// The button sits at the right edge of its bottom-aligned bar, and lp3 pins both
				// bars to the bottom of lo.
				lp2_f.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// This margin only applies until onWindowFocusChanged replaces it with the bottom
				// navigation's measured height.
				lp3.bottomMargin = margin_base;

				Rect rect = new Rect();
				Window window = this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				// The collapsed height is 40 design units, 57 pixels at scale 1.44; lo3's handler
				// opens the panel to almost the full overlay height.
				lp2.height = (int) (scale * (40));
				lp3.height = (int) (scale * (40));
				// Later children draw on top: the chat panel first, the full-screen touch catcher
				// lo3 above it, the button container last. lo2 and lo2_f share lp3 and so always
				// have the same height.
				lo.addView(lo2, lp3);
				lo.addView(lo3, lp0);
				lo.addView(lo2_f, lp3);

                // Fetches chat credentials and the unread count in the background, so the button
                // can show unread state before the panel is first opened.
                new Thread(new GetChatAccount()).start();
				
				// lo3 covers the whole screen. Until the chat page has loaded, every touch is
				// consumed here. After that the return value follows isTouch, set by btn's
				// listener on press: a press begun on the button is claimed so its later events,
				// including the release, come here, while other touches fall through to the
				// content underneath.
				lo3.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (isLoad == false) {
							return true;
						}

						switch (event.getAction()) { //スワイプ判定
							case MotionEvent.ACTION_DOWN:
								touchTime = event.getDownTime();
								Log.d("moveWindow", "base down:" + touchTime);
								if (isTouch) {
									if (mode == 0) {
										btn.setBackgroundResource(R.drawable.chat_start_tap);
									} else if (mode == 1) {
										btn.setBackgroundResource(R.drawable.chat_close_tap);
										// Closing also hides the soft keyboard.
										inputMethodManager.hideSoftInputFromWindow(lo3.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									}
								}
								break;

							case MotionEvent.ACTION_MOVE:
								Log.d("moveWindow", "base move:" + event.getY());
								break;

							case MotionEvent.ACTION_UP:
								Log.d("moveWindow", "base up:" + event.getEventTime());
								// The release clears isTouch and flips mode between 0 and 1 with
								// (mode + 1) % 2; the branches below then close or open the panel.
								isTouch = false;
								// チャットの開閉を切り替える
								mode = (mode + 1) % 2;
								Log.d("moveWindow", "change mode");
								if (mode == 0) {
									if (testView.getVisibility() != View.GONE) {
										testView.setVisibility(View.INVISIBLE);
										lp2.height = (int) (scale * (40));
										lp3.height = (int) (scale * (40));
										btn.setBackgroundResource(R.drawable.chat_start);
									}
								} else if (mode == 1) {
									// The panel needs loading when it was never shown (GONE) or
									// was hidden without a loaded chat URL; otherwise it is simply
									// made visible again.
									if (testView.getVisibility() == View.GONE || (testView.getVisibility() == View.INVISIBLE && !isOpen)) {
										// 初回のみ実行
										if (userdata == null) {
											// The first opening fetches chat data synchronously:
											// the check thread starts and the UI thread polls
											// every 100 ms until state 2. isFirst is already false
											// here, so the runnable also calls checkChatData.
											mChatCheckState = 0;
											(new Thread(new ChatCheckRunnable())).start();
											while ((mChatCheckState == 0) || (mChatCheckState == 1)) {
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
												}
											}
											if (userdata != null) {
												try {
													JSONObject apiURL = new JSONObject(userdata);
													url = apiURL.getString("base_url");
													// base_url arrives encrypted with chatKey;
													// "&app=hall" is appended after decryption, so the
													// decrypted URL is expected to carry a query string
													// already.
													url = decryptAES(chatKey, url);
													url += "&app=hall";
												} catch (Exception e) {
												}
												testView.loadUrl(url);
												isOpen = true;
												testView.setVisibility(View.INVISIBLE);
												mode = 1;
												testView.setVisibility(View.VISIBLE);
												// The open height is the overlay height minus 44 dp;
												// on a density-3.0 screen with a 2000-pixel overlay
												// that is 2000 − 132 = 1868 pixels.
												lp2.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
												lp3.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
												// Opening cancels the unread blink timer and nulls
												// it, so a later unread notice can start a new one.
												if (mChatTimer != null) {
													mChatTimer.cancel();
													mChatTimer = null;
												}
												btn.setBackgroundResource(R.drawable.chat_close);
											} else {
												testView.setVisibility(View.GONE);
												isError = true;
												mode = 0;
												_activity.runOnUiThread(new Runnable() {
													public void run() {
														AlertDialog alertDialog = new AlertDialog.Builder(_activity)
																.setTitle("通信エラー")
																.setMessage("チャットへの接続に失敗しました。電波状態の良い場所で再度お試しください。")
																.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																	}
																})
																.show();
													}
												});
											}
										} else {
											testView.setVisibility(View.INVISIBLE);
											mode = 1;
											testView.setVisibility(View.VISIBLE);
											lp2.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
											lp3.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
											if (mChatTimer != null) {
												mChatTimer.cancel();
												mChatTimer = null;
											}
											btn.setBackgroundResource(R.drawable.chat_close);
										}
									} else {
										testView.setVisibility(View.INVISIBLE);
										mode = 1;
										testView.setVisibility(View.VISIBLE);
										lp2.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
										lp3.height = lo.getHeight() - (int) (getResources().getDisplayMetrics().density * 44);
										if (mChatTimer != null) {
											mChatTimer.cancel();
											mChatTimer = null;
										}
										btn.setBackgroundResource(R.drawable.chat_close);
									}
								}

								// Both containers are laid out again because lp2 and the shared
								// lp3 were changed in place.
								lo2.requestLayout();
								lo2_f.requestLayout();
								break;
						}

						if (isTouch) {
							return true;
						} else {
							return false;
						}
					}
				}); // lo3.setOnTouchListener
				// Records the press in isTouch and firstTouchY, then returns false so the event
				// continues to lo3 beneath, which does the toggling.
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) { //スワイプ判定
							case MotionEvent.ACTION_DOWN:
								firstTouchY = event.getY();
								Log.d("moveWindow", "firstTouchY:" + firstTouchY);
								isTouch = true;
								break;
							case MotionEvent.ACTION_UP:
								isTouch = false;
								break;
						}
						return false;
					}
				});

				// The overlay is added over the main layout, filling the window.
				addContentView(lo, lp0);
				
			}
		}
	}

	public boolean checkPermissions() {
		// As written nothing is added to the list, so the method returns true without asking. Any
		// entries added would be requested under code 0 and answered in
		// onRequestPermissionsResult.
		ArrayList<String> requestList = new ArrayList<>();

		if (requestList.isEmpty()) {
			return true;
		} else {
			String[] requests = requestList.toArray(new String[0]);
			buildPermissionsRequest(requests);
			return false;
		}
	}
	
	public void buildPermissionsRequest(String[] requestList){
		// Request code 0 identifies this request; grant results return to
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(_activity, requestList, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any denied permission other than POST_NOTIFICATIONS leads to a non-cancelable dialog
		// whose only button finishes the activity; denying notifications alone is accepted.
		// grantResults is indexed in step with permissions.
		boolean AllowPerm = true;
    	// 通知以外のパーミッションが拒否されていないか確認
    	for(int i=0;i<permissions.length;i++){
    		if(grantResults[i] != PackageManager.PERMISSION_GRANTED
					&& !permissions[i].equals("android.permission.POST_NOTIFICATIONS")) {
    			AllowPerm = false;
    		}
    	}
    	if(!AllowPerm) {
    		//ユーザーが拒否したとき
    		new AlertDialog.Builder(CSGPActivityBase.this)
            .setTitle("パーミッションエラー")
            .setMessage("各種パーミッションの設定が拒否されました。\nアプリのご利用には各種パーミッションの設定が有効である必要があります。")
            .setPositiveButton("終了",new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		CSGPActivityBase.this.finish();
            	}
            })
            .setCancelable(false)
            .show();
    	}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The bottom bar's height is known only after layout, so each focus change lifts the chat
		// overlay by that height; lo is null when chat is off.
		FrameLayout frame = findViewById(R.id.bootombarBase);
		lp3.bottomMargin = frame.getHeight();
		if (lo != null) lo.requestLayout();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
    protected void onStart() {
		super.onStart();
        if (!m_bPerM) {
            // 初回時のみパーミッションチェック
            m_bPerM = true;
        	checkPermissions();
        }
    }
	
	@Override
	public void onResume() {
		// Each resume rechecks Play services, posts a pending preset URL once, and refreshes the
		// unread count on a worker thread while the chat exists and its panel is closed.
		super.onResume();		// 親クラスのonResume()の呼び出し

		// GooglePlayの確認
		checkGooglePlayServicesAvailable();
		
		// 通知・再ログインからのActivity起動時は指定URLに飛ぶ
		if(mPresetUrl!=null) {
			// The preset page gets the same COMID/COMTOKEN post as the top page and is cleared
			// afterwards, so later resumes keep whatever page is showing.
			String postdata="COMID=" + readUserData("uid") + "&COMTOKEN=" + readUserData("token");
			// 終了時のみ
			if(endApp) {
				// The end flag is sent once, then endApp is cleared.
				postdata += "&end=1";
				endApp = false;
			}
			mWebView.postUrl(mPresetUrl, postdata.getBytes());
			mPresetUrl = null;
		}
		// ChatUnreadチェック
		if(mode==0 && ChatUseChk==true) {
			(new Thread(new GetUnread())).start();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();	// 親クラスのonPause()の呼び出し
	}

	@Override
	protected void onRestart() {
		super.onRestart();	// 親クラスのonRestart()の呼び出し
	}

	@Override
	protected void onStop() {
		super.onStop();		// 親クラスのonStop()の呼び出し
	}

	private void checkGooglePlayServicesAvailable() {
		// GoogleAPI汎用Util
	    GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();

	    // 利用可能かどうかを取得する(成功:0, 失敗:0以外)
	    int statusCode = googleApi.isGooglePlayServicesAvailable(this);
	    // A resolvable problem shows the Play services fix dialog under
	    // REQUEST_GOOGLE_PLAY_SERVICES; an unresolvable one finishes the activity. The check runs
	    // in onCreate and on every resume, so the dialog can reappear.
	    if (statusCode != ConnectionResult.SUCCESS) {
	        // 解決可能なエラーかどうかを判別する
	        if (googleApi.isUserResolvableError(statusCode)) {
	            // 解決可能な場合はエラーダイアログを表示する
	            if (googleApi.isUserResolvableError(statusCode)) {
	                googleApi.getErrorDialog(this, statusCode, REQUEST_GOOGLE_PLAY_SERVICES)
	                         .show();
	            }
	        } else {
	            // 解決不能なエラーの場合、非対応なデバイスとみなし、処理を終了する。
	            finish();
	        }
	    }
	}

	/**
	 * Viewクリック共通イベント
     * 本メソッドが実行されるのはボタンなどのコンポーネントのみであり
     * WebViewが実行することはない。WebViewでクリックイベントが
     * 発生した場合はWebViewが持っているWebViewClientのメソッドを
     * 実行する。
	 */
	@Override
	public void onClick(View view) {
		// Viewと結びついたURLを取得する。
		if(view==topBtn) {
			// The clicked view is matched by identity against the seven navigation buttons and its
			// URL loaded with a plain GET, unlike the credential post used for topUrl at startup.
			mWebView.loadUrl(topUrl);
		}
		if(view==mypageBtn) {
			mWebView.loadUrl(mypageUrl);
		}
		if(view==gachaBtn) {
			mWebView.loadUrl(gachaUrl);
		}
		if(view==hallBtn) {
			mWebView.loadUrl(hallUrl);
		}
		if(view==shopBtn) {
			mWebView.loadUrl(shopUrl);
		}
		if(view==rankBtn) {
			mWebView.loadUrl(rankUrl);
		}
		if(view==myrecoBtn) {
			mWebView.loadUrl(myrecoUrl);
		}
	}

	/*
	 * Viewタッチイベント
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A translucent black filter, alpha 100 of 255, darkens the image while pressed; returning
		// false keeps click handling working.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			((ImageView)view).setColorFilter(null);
		}
		return false;
	}
	
	/**
	 * 指定URLへの遷移
	 */
	protected void goUrlByCnrcd() {
		// Handles a subset of the cnrcd values that onCreate knows and loads the page with a GET,
		// without credentials; the intent's extras are dropped first.
		String url = null;
		String status = getIntent().getStringExtra("cnrcd");
		setIntent(new Intent());
		if(status!=null) {
			if(status.equals("shop")) {
                url = getString(R.string.url_shop);
			}else if(status.equals("gacha")) {
				url = getString(R.string.url_gacha);
			}else if(status.equals("end_appli")) {
				url = getString(R.string.url_end_appli);
            }else if(status.equals("help")) {
                url = getString(R.string.url_appliinfo);
			}
		}
		if (url!=null ) {
			// アプリへ遷移
			mWebView.loadUrl(url);
		}

    }

	/**
	 * ActivityResultコールバック
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 999 comes from MoveAdEx. Result 1 loads sucssesret under url_shop_pachidoll,
		// result 2 shows a dialog that finishes the activity, and any other result, cancel (0)
		// included, loads errret.
		if (requestCode == 999 ) {
			if (resultCode == 1 ) {
				String successUrl =  getString(R.string.url_shop_pachidoll) + "/" + sucssesret;
				// アプリへ遷移
				mWebView.loadUrl(successUrl);
			}else if (resultCode == 2) {
                showErrDialog("通信エラー", 
                		"通信が切断されました。\n通信状況を確認して再起動をお試しください。",
                		true);
            }else{
            	String errorUrl =  getString(R.string.url_shop_pachidoll) + "/" + errret;
				// アプリへ遷移
				mWebView.loadUrl(errorUrl);
            }
		}else{
			// Every other request code, such as the Play services dialog, re-registers the push
			// user property and reruns the chat check, blocking the UI thread in 100 ms sleeps
			// until it finishes.
			setAppVisorPushCustom();
			// With isFirst back to true, the next finished chat page calls chatConnect again when
			// mRunConnect allows it.
			isFirst = true;
	        /*
			 * Chat諸々チェック
			 */
			mChatCheckState = 0;
			(new Thread(new ChatCheckRunnable())).start();
			while ( (mChatCheckState==0) || (mChatCheckState==1) ) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {}
			}

			if (testView == null) {
				return;
			}
			if (ChatUseChk) {
				// A chat WebView still on about:blank, or with no URL, is reloaded with
				// about:blank and has its settings applied again.
				if (testView.getUrl() == null || testView.getUrl().equals("about:blank")) {
					testView.loadUrl("about:blank");
				}
				testView.getSettings().setJavaScriptEnabled(true);
				testView.getSettings().setSupportMultipleWindows(true);
				testView.setBackgroundColor(0);
			}
		}
	}
	
	protected void setAppVisorPushCustom()
	{
        // The stored uid is set as a user property in group 1 and synchronized with the push
        // service.
        String uid = readUserData("uid");
        if(uid !=""){
        	appVisorPush.setUserPropertyWithGroup(uid, 1);
			appVisorPush.synchronizeUserProperties();
        }
	}

	@Override
	public void onDestroy()
	{
		// After billing is disconnected the whole process is killed, so timers, threads and static
		// state end together with this activity.
		super.onDestroy();
		if (billingClient != null) {
			billingClient.endConnection();
		}
		android.os.Process.killProcess( android.os.Process.myPid() );
	}

	private int getVisibilityReserved(View view) {
		// Returns the opposite visibility: VISIBLE gives GONE, while INVISIBLE or GONE gives
		// VISIBLE.
		return view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
	}
	
	protected void privatePush(String Title, String Mess, String Tick, String adID) {
		// Creating the private_push channel each time is allowed on Android and updates an
		// existing one. Notification id 0 is reused, so each private push replaces the previous
		// one.
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		manager.createNotificationChannel(new NotificationChannelCompat.Builder("private_push", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.app_name)).build());
		manager.notify(0, new NotificationCompat.Builder(this, "private_push").setSmallIcon(R.drawable.ic_push)
				.setContentTitle(Title).setContentText(Mess).setTicker(Tick).build());
	}; 
	protected void setNCMBGuid()
	{
	}
	
    private String findAppPackage(Intent intent) {
        // Returns the first resolving activity's package whose name starts with
        // app_package_name_base plus a dot, or null; the query's order decides which one wins when
        // several match.
        String base = getString(R.string.app_package_name_base) + ".";
        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            if (pkg != null && pkg.startsWith(base)) {
                return pkg;
            }
        }
        return null;
    }

    protected boolean isExistsApp(String packagename) {
        PackageManager pm = this.getPackageManager();
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which becomes false.
        try {
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } finally {
            pm = null;
        }
    }

	/**
	 * 動画広告の訴求
	 *
	 */
	protected void MoveAdEx(String sau, String eau, String sucssesret, String errret, String adid) {
		// Stores the two result paths for onActivityResult, then opens MovieReward with the sau,
		// eau and adid extras under request code 999.
		this.sucssesret = sucssesret;
		this.errret = errret;
		Intent intent = new Intent(_activity, MovieReward.class);
		intent.putExtra("sau", sau);
		intent.putExtra("eau", eau);
		intent.putExtra("adid", adid);
		startActivityForResult(intent, 999);
	}

    /*
     * ChatAPI用パラメータ取得
     */
    protected void getChatAccount() {
    	// Runs on a worker thread and needs chatKey from checkChatUse; null chat data ends
    	// quietly. api_url is decrypted and "/api/v3/unread" appended, giving the endpoint
    	// getUnread posts to, and the count is fetched right away. A parse or decrypt failure
    	// stops silently at that point.
    	String chatdata = checkChatData();
    	if ( chatdata == null ) {
    		return;
    	} 
    	try {
			JSONObject apiURL = new JSONObject(chatdata);
            chatID = apiURL.getString("username");
            chatPW = apiURL.getString("password");
            chatAPI = apiURL.getString("api_url");
            chatAPI = decryptAES(chatKey, chatAPI);
            chatAPI += "/api/v3/unread";
            getUnread();
		} catch (Exception e) {
		}
    }
    
    String chatID;
    String chatPW;
    String chatAPI;
	public void getUnread () {
        // JSONObject.quote escapes and quotes each credential, so the body is a valid JSON object.
        // Only the first response line is read and "total" taken from it; network or parse
        // failures leave the count at 0.
        String json = "{\"username\":" + JSONObject.quote(chatID) + ",\"password\":" + JSONObject.quote(chatPW) + "}";
        String line = null;
        HttpURLConnection connection = null;
        BufferedReader bufferedReader = null;
        int unreadCnt = 0;
        try {
	        connection = (HttpURLConnection)(new URL(chatAPI).openConnection());
	        connection.setDoOutput(true);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Accept", "application/json");
	        connection.setRequestProperty("Content-Type", "application/json");
	        OutputStream os = connection.getOutputStream();
	        PrintStream ps = new PrintStream(os);
	        ps.print(json);
	        ps.close();
	        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        line =  bufferedReader.readLine();
        } catch (Exception e) {
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e2) { }
        }

    	try {
			if ( line != null ) {
				JSONObject chatAPI2 = new JSONObject(line);
				unreadCnt = chatAPI2.getInt("total");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only a positive count while the panel is closed marks the button.
		if(unreadCnt > 0 && mode == 0) {
			// getUnread runs on a worker thread, so the button is changed on the UI thread
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					btn.setBackgroundResource(R.drawable.chat_start_unread);
				}
			});
			// 点灯処理
			if(mChatTimer==null){
				// One blink timer is shared with the unread handler in testView's client; the null
				// check keeps a second one from starting.
				mChatTimer = new Timer(true);
					mChatTimer.schedule(new TimerTask() {
					public void run() {
						mChatTimerHandler.post(new Runnable() {
							public void run() {
								if (mode == 0) {
									if (mChatToggle) {
										btn.setBackgroundResource(R.drawable.chat_start_unread);
									} else {
										btn.setBackgroundResource(R.drawable.chat_start);
									}
									if (mChatToggle) {
										mChatToggle = false;
									} else {
										mChatToggle = true;
									}
								}
							}
						});
					}
				}, 100, 500);
			}
		}
	}

	/**
	 * Sets state 1, then, after the first load and only while chat is enabled, refetches chat data
	 * into userdata; a socket timeout there ends with state 2 and leaves ChatUseChk unchanged.
	 * Otherwise ChatUseChk is refreshed. State 2 is written last, after every field the run
	 * writes, so a poller that sees 2 also sees those values.
	 */
	class ChatCheckRunnable implements Runnable {
		@Override
		public void run() {
			mChatCheckState = 1;
			if (!isFirst && ChatUseChk) {
				userdata = checkChatData();
				if (connTimeOut) {
					mChatCheckState = 2;
					return;
				}
			}
			ChatUseChk = checkChatUse();
			mChatCheckState = 2;
		}
	}
	class GetChatAccount implements Runnable {
		public void run() {
			getChatAccount();
		}
	}
	class GetUnread implements Runnable {
		public void run() {
			getUnread();
		}
	}

    /**
     * Writes mInitCheckResult before state 2, so initCheckMain, which polls the state, reads the
     * final result.
     */
    class  initCheckRunnable implements Runnable {

		@Override
		public void run() {
			// バージョンチェック用
			mInitCheckState = 1;
			mInitCheckResult = initCheck();
			mInitCheckState = 2;
		}
    }
	
	/**
	 * ユーザーデータ更新
	 */
	public void setUserData( String Jdata ) {
		// Bridge calls arrive on a background thread; moving to the UI thread lets changeInfo
		// change the badge views.
		final String jsonData = Jdata;
		_activity.runOnUiThread(new Runnable(){
			public void run() {
				changeInfo(jsonData);
	            return;
			}
		});
	}

	/*
	 * サブクラスから呼び出し用
	 */
	public boolean changeInfo( String Jdata ) {
		// Each known key updates one badge: 0 hides it and clears its flag, any other integer
		// shows it and sets the flag to 1 so the blink timer keeps toggling it. For
		// {"top":1,"shop":0} the top badge starts blinking and the shop badge goes dark, while
		// absent keys keep their state. The key "utsu" drives the hall badge sc24.
		boolean ret_state = true;
		int infoFlag = 0;
    	try {
			JSONObject obj = new JSONObject(Jdata);
			
			if (obj.has("top")) {
				infoFlag = obj.getInt("top");
				if (infoFlag==0) {
					sc21.setAlpha((float) 0.0);
					mTopinfo = 0;
				}else{
					sc21.setAlpha((float) 1.0);
					mTopinfo = 1;
				}
			}
			if (obj.has("mypage")) {
				infoFlag = obj.getInt("mypage");
				if (infoFlag==0) {
					sc22.setAlpha((float) 0.0);
					mMypageInfo = 0;
				}else{
					sc22.setAlpha((float) 1.0);
					mMypageInfo = 1;
				}
			}
			if (obj.has("myreco")) {
				infoFlag = obj.getInt("myreco");
				if (infoFlag==0) {
					sc27.setAlpha((float) 0.0);
					mMyrecoInfo = 0;
				}else{
					sc27.setAlpha((float) 1.0);
					mMyrecoInfo = 1;
				}
			}
			if (obj.has("gacha")) {
				infoFlag = obj.getInt("gacha");
				if (infoFlag==0) {
					sc23.setAlpha((float) 0.0);
					mGachaInfo = 0;
				}else{
					sc23.setAlpha((float) 1.0);
					mGachaInfo = 1;
				}
			}
			if (obj.has("utsu")) {
				infoFlag = obj.getInt("utsu");
				if (infoFlag==0) {
					sc24.setAlpha((float) 0.0);
					mHallInfo = 0;
				}else{
					sc24.setAlpha((float) 1.0);
					mHallInfo = 1;
				}
			}
			if (obj.has("shop")) {
				infoFlag = obj.getInt("shop");
				if (infoFlag==0) {
					sc25.setAlpha((float) 0.0);
					mShopInfo = 0;
				}else{
					sc25.setAlpha((float) 1.0);
					mShopInfo = 1;
				}
			}
			if (obj.has("rank")) {
				infoFlag = obj.getInt("rank");
				if (infoFlag==0) {
					sc26.setAlpha((float) 0.0);
					mRankingInfo = 0;
				}else{
					sc26.setAlpha((float) 1.0);
					mRankingInfo = 1;
				}
			}
		}catch ( Exception e )  {
			// Malformed JSON or a non-integer value returns false; keys handled before the failure
			// stay applied.
			ret_state = false;
		}
		return ret_state;
	}

	/**
	 * JavaScriptインターフェース
	 */
	
	final class AppJsIntentCallback {

        /**
         * The URI of the latest playApp call, read later by the delayed launch runnable.
         */
        String s_sUri;
       /**
         * アプリダウンロード
         *
         * @param uri
         */
        @JavascriptInterface
        public void downloadApp(String uri) {
            // Opens the given URI with ACTION_VIEW as a new task, which is needed when starting an
            // activity outside the normal activity flow.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // 新しくタスクを開始
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * AppDownload後、アプリ開始
         *
         * @param uri
         */
        @JavascriptInterface
        public void playApp(final String uri) {
            // Looks for an installed package under the app base name that handles the URI; with
            // none found the call does nothing.
            s_sUri = uri;
            final String appPackage = findAppPackage(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            if (appPackage == null) {
                return;
            }
            // From Android 10 the target is started directly, with the stored token, the uid as
            // requestor_id, and the server and API host as extras, and this activity finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(s_sUri));
			intent.setPackage(appPackage);
			// 新しくタスクを開始
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String pgloginid = readUserData("uid");
			// 認証情報
			intent.putExtra( "token",readUserData("token") );
			intent.putExtra( "token_secret","TOKEN_SECRET_PLACEHOLDER" );
			intent.putExtra( "requestor_id",pgloginid );
			intent.putExtra( "server",getString(R.string.server) );
			intent.putExtra( "host",getString(R.string.api_url) );
			startActivity(intent);
			finish();
			}else {
            // On older versions the task moves to the background and background processes are
            // killed for the URI text before the first ":", passed as a package name; 750 ms later
            // the same intent as above is started and this activity finishes. A toast shows
            // meanwhile.
            moveTaskToBack(true);
            ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            String[] packageData = s_sUri.split(":", 0);
            if (manager != null && packageData[0] != null && packageData[0] != ""){
                manager.killBackgroundProcesses(packageData[0]);
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(s_sUri));
                    intent.setPackage(appPackage);
                    // 新しくタスクを開始
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String pgloginid = readUserData("uid");
                    // 認証情報
                    intent.putExtra( "token",readUserData("token") );
                    intent.putExtra( "token_secret","TOKEN_SECRET_PLACEHOLDER" );
                    intent.putExtra( "requestor_id",pgloginid );
                    intent.putExtra( "server",getString(R.string.server) );
                    intent.putExtra( "host",getString(R.string.api_url) );
                    startActivity(intent);
                    finish();
                    return;
                }
            }, 750);
            String text = "[GP]アプリ起動中";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(CSGPActivityBase.this, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
		}
        }
        
        /**
         * アプリのインストール有無を付与してURLを表示
         *
         */
        @JavascriptInterface
        public void startApp(final String urlStr, String appStr) {
        	// spdl is 1 when app_package_name_base + "." + appStr is not installed and 0 when it
        	// is.
        	String query=null;
        	String appdir = getString(R.string.app_package_name_base);
        	if(!(isExistsApp( appdir + "." + appStr)) ){
        		query = "spdl=1";
        	}else {
        		query = "spdl=0";
        	}
			// A URL ending in "&" or "?" gets the query as is, one already containing "?" gets
			// "&", any other gets "?". So page?a=1 becomes page?a=1&spdl=0 and page becomes
			// page?spdl=1.
			String tailchar = String.valueOf(urlStr.charAt(urlStr.length()-1));
			if (!	(tailchar.equals("&")) && !(tailchar.equals("?"))) {
				Pattern ptn = Pattern.compile("\\?");
				Matcher m = ptn.matcher(urlStr);
				if (m.find()) {
					query = "&".concat(query);
				}else{
					query = "?".concat(query);
				}
			}
        	final String geturl = urlStr+query;
            // WebView methods must be called on the UI thread, and bridge calls arrive on another
            // thread.
            _activity.runOnUiThread(new Runnable(){
               public void run() {
					WebView webView = findViewById(R.id.webView1);
					webView.loadUrl(geturl);
               }
			});
		}

		/**
		 * 動画広告の訴求
		 *
		 */
        @JavascriptInterface
		public void startMoveAd(String sau, String eau, String sucssesret, String errret, String adid) {
        	MoveAdEx(sau, eau, sucssesret, errret, adid); 
		}	

/**
 * プッシュ通知送信
 */
        @JavascriptInterface
		public void privatePush(String Title, String Mess, String Tick, String adID) {
			CSGPActivityBase.this.privatePush( Title, Mess, Tick, adID);
		}	
		
        @JavascriptInterface
		public void setUserInfo( String Jdata ) {
			setUserData( Jdata );
		}

        /**
         * http/httpsのURLを外部ブラウザで開く
         */
        @JavascriptInterface
        public void sjump(String s_url, String title) {
            // Only http and https URLs are opened, in an external viewer; a missing handler is
            // ignored.
            String url = s_url;

            if (!(url.startsWith("http:") || url.startsWith("https:")))return;

            // 直接ブラウザ起動
            Uri uri = Uri.parse(s_url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
            _activity.startActivity(i);
            } catch (ActivityNotFoundException ane) {
            }

        }

        /**
         * InAPP課金 購入確認
         *
         */
        @JavascriptInterface
        public void inappbilling(String sku) {
            // The page passes only the suffix; the full id is rebuilt as in onCreate and matched
            // against the loaded ProductDetails. Before that query returns, on the SkuDetails path
            // where mMyInnApps stays null, or for an unknown id, nothing happens.
            String productId = getPackageName() + "." + sku;
            if (mMyInnApps == null) {
                return;
            }
            for (ProductDetails details : mMyInnApps) {
                if (productId.equals(details.getProductId())) {
                    confirmPurchase(details);
                    break;
                }
            }
        }

        /**
         * ログイン画面呼び出し
         */
        @JavascriptInterface
        public void login() {
			// Starts GreePachiActivity on top without finishing this one.
			Intent intent = new Intent(getApplicationContext(),
					net.galrinia.greepachi.GreePachiActivity.class);
			startActivity(intent);
	       
        }

        /**
         * 退会処理
         */
        @JavascriptInterface
        public void withdraw() {
        	// Clears every stored preference value, uid and token included, then opens the login
        	// screen.
        	deleteUserData();
        	login();
        	
        }
        
        /**
         * アプリバージョンチェック
         * 
         */
        @JavascriptInterface
        public void checkVersion() {
        	// The bridge runs on its own thread: the check and its dialogs belong on the UI thread
        	_activity.runOnUiThread(new Runnable() {
        		public void run() {
        			initCheckMain();
        		}
        	});
        }

		 /**
		  * 汎用イベント通知
		  *
		  * @param type イベント名
		  * @param para key=value&key=value形式のパラメータ
		  */
        @JavascriptInterface
        public void eventTraking(String type, String para) {
        	// Splits para on "&" and each pair on "=", keeping the first two parts; "level=3&mode"
        	// gives {level: "3", mode: ""}, and a repeated key keeps its last value.
        	String[] hstr = para.split("\\&",0);
            Map<String, Object> eventValue = new HashMap<String, Object>();
        	for(int i=0; i<hstr.length; i++) {
        		String[] hstr2 = hstr[i].split("\\=",0);
        		eventValue.put(hstr2[0], hstr2.length > 1 ? hstr2[1] : "");
        	}
			// The attribution library's success and error callbacks are ignored.
			AppsFlyerLib.getInstance().logEvent(getApplicationContext(), type, eventValue, new AppsFlyerRequestListener() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onError(int errCode, String msg) {
				}
			});
        }
	}

    /**
     * バージョンチェック
     * 
     */
	void initCheckMain() {
        // Runs on the UI thread and blocks it, polling every 10 ms, until initCheckRunnable
        // reports state 2 or connTimeOut is raised; the request's own 1 s connect and 3 s read
        // timeouts bound the wait.
        mInitCheckState = 0;
        
        mInitCheckResult = VER_CHECK_RESULT.OK;
        
		(new Thread(new initCheckRunnable())).start();

		// ステートが0か1の間は待機
		while ( (mInitCheckState==0) || (mInitCheckState==1) ) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {}
			if (connTimeOut == true) {
				break;
			}
		}
		// A timeout shows a dialog whose OK finishes the activity; the flag is cleared afterwards.
		if (connTimeOut == true) {
			//ダイアログの生成
			new AlertDialog.Builder(CSGPActivityBase.this)
					.setTitle( "通信エラー" )
					.setMessage("通信が切断されました。\n通信状況を確認して再起動をお試しください。" )
					.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick( DialogInterface dialog, int which)
	    					{
	    						CSGPActivityBase.this.finish();
	    					}
	    					} )
	    			.show();
			connTimeOut = false;
		} else {
				
			// 結果評価
		
			switch (mInitCheckResult) {
			case OK:
				break;
			// The non-cancelable dialog finishes the activity and opens url_greepachi_market with
			// ACTION_VIEW.
			case VERSION_UP:
				//ダイアログの生成
				new AlertDialog.Builder(CSGPActivityBase.this)
						.setTitle(  getString(R.string.dialog_ver_new_title) )
				        .setMessage( getString(R.string.dialog_ver_new_message) )
				        .setPositiveButton(
				        		getString(R.string.dialog_ver_new_button_ok),
				        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which) {
										CSGPActivityBase.this.finish();
										Uri uri = Uri.parse(getString(R.string.url_greepachi_market));
		            	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            	                startActivity(intent);
									}
						} )
						.setCancelable(false)
						.show();
				break;
			case MAINTENANCE:
				//ダイアログの生成
				// メンテナンス日時をローカライズ
				String st="";
				String et="";
				// Server times in yyyy-MM-dd HH:mm:ss are shown unpadded as M月d日 H時m分, so a time
				// of 09:05:00 becomes 9時5分. A parse failure leaves the affected string empty in
				// the message; retry runs the whole check again.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = sdf.parse(mMainteDateStart);
					SimpleDateFormat sdf2 = new SimpleDateFormat("M月d日 H時m分",Locale.US);
					st = sdf2.format(date);
					
					date = sdf.parse(mMainteDateEnd);
					SimpleDateFormat sdf3 = new SimpleDateFormat("M月d日 H時m分",Locale.US);
					et = sdf3.format(date);
				} catch (ParseException e) {
				}
				
				new AlertDialog.Builder(CSGPActivityBase.this)
						.setTitle(  getString(R.string.dialog_ver_chkfaild_title) )
				        .setMessage( String.format( getString(R.string.dialog_maintenance_message),st,et ) )
				        .setPositiveButton(
				        		getString(R.string.dialog_init_chkfaild_button_retry),
				        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which) {
										initCheckMain();
									}
						} )
						.show();
				break;
			// Any failed or unexpected reply offers a retry that reruns initCheckMain.
			case ERROR:
				//ダイアログの生成
				new AlertDialog.Builder(CSGPActivityBase.this)
						.setTitle(  getString(R.string.dialog_ver_chkfaild_title) )
				        .setMessage( getString(R.string.dialog_init_chkfaild_message) )
				        .setPositiveButton(
				        		getString(R.string.dialog_init_chkfaild_button_retry),
				        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which) {
										initCheckMain();
									}
						} )
						.show();
				break;
			default:
				break;
			} // switch (mInitCheckResult)
		} // (connTimeOut == true)
	}

	/**
	 * ネットワークを使っての各種チェック
	 * @return 結果、０はサーバー利用可、１はアプリ更新必要、２はメンテナンス,3はエラー,4はタイムアウト
	 */
	protected VER_CHECK_RESULT initCheck() {
		
		// Runs on a worker thread: a GET to url_init_check, reading one line. Only ret "0" counts;
		// then a positive TitleActivity.compareVersion(server appversion, installed version) gives
		// VERSION_UP, otherwise ment "1" gives MAINTENANCE, with mparam itself a JSON string
		// holding sdt and edt. Any other ret, no reply or bad JSON give ERROR.
		BufferedReader bufferedReader = null;
		HttpURLConnection connection = null;
		String line = null;
        
        try {
			connection = (HttpURLConnection)(new URL(getString(R.string.url_init_check)).openConnection());

			connection.setConnectTimeout( 1000 );
			connection.setReadTimeout( 3000 );
	        connection.setRequestMethod("GET");
	        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        line =  bufferedReader.readLine();
     
        } catch (SocketTimeoutException e) {
			// Only socket timeouts raise the shared flag; other failures leave line null and lead
			// to ERROR. connTimeOut is cleared only by callers, so a flag still set from an
			// earlier request also returns TIMEOUT.
			connTimeOut = true;
        } catch (Exception e) {
			//通信失敗の時
			Log.e("initCheck","e:" + e );
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e2) { }
        }
        
		if (connTimeOut == true) {
			return VER_CHECK_RESULT.TIMEOUT;
		}

		if ( line == null ) {
			return VER_CHECK_RESULT.ERROR;
		}
		
		try {
			JSONObject jsonRoot = new JSONObject(line);
			String stat = jsonRoot.getString("ret");
			if(stat.equals("0")){
				// バージョンチェック
				if ( TitleActivity.compareVersion( jsonRoot.getString("appversion"), getAppVersionName() ) > 0) {
					return VER_CHECK_RESULT.VERSION_UP;
				} else {
					if ( (jsonRoot.getString("ment").equals("1") )) {
						String mparam = jsonRoot.getString("mparam");
						JSONObject mainte=new JSONObject(mparam);
						mMainteDateStart = mainte.getString("sdt");
						mMainteDateEnd = mainte.getString("edt");
						return VER_CHECK_RESULT.MAINTENANCE;
					} else {
						return VER_CHECK_RESULT.OK;
					}
			    }
			}
		    return VER_CHECK_RESULT.ERROR;
		} catch (Exception e) {
			e.printStackTrace();
		    return VER_CHECK_RESULT.ERROR;
		}
	}
	/**
	 * 通信エラーフラッグ
	 */
	private volatile boolean connTimeOut = false;
	
    /**
     *  アプリケーションのバージョン名を返す.
     *  @return				: AppVersionName.
     */
    public String getAppVersionName(){
    	// バージョン取得
    	PackageManager pm = this.getPackageManager();
        // Returns the installed versionName, or "" if the package info cannot be read.
        String pkgName = this.getPackageName();
        PackageInfo pi;
        String ver="";
		try {
			pi = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
	        ver = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
        return ver;
        
    }
	
    /**
	 * 
	 * @param key
	 * @param text
	 * @param iv
	 * @return
	 */
	public static String encryptAES(String key, String text, byte[] iv) {
		// Right-pads the text with spaces to a multiple of 16 characters: 20 characters get 12
		// spaces, 32 get none. PKCS5 padding is added on top, so a 32-character input encrypts to
		// 48 bytes.
		String te = text + (text.length()%16==0?"":"                ".substring(text.length()%16));
		// The key is the string's raw bytes, so its length must be 16, 24 or 32 bytes for AES.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		byte[] encrypted=null;
		try {
			Cipher cipher;
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					skeySpec, new IvParameterSpec(iv));
			encrypted = cipher.doFinal(te.getBytes());
		} catch (Exception e) {
		     return null;
		}
		// Base64 without line wrapping, with + and / replaced by - and _; any failure returns
		// null.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP).replace("+", "-").replace("/", "_").replaceAll("\r","").replaceAll("\n","");
	}
	 
	/**
	 * decrypt
	 * 
	 * @param key
	 * @param encrypted
	 * @return
	 */
	public static String decryptAES(String key, String encrypted) {
		// Decodes standard Base64 and decrypts with AES in ECB mode without an IV; a failed
		// decryption returns null, and the plaintext bytes become a String in the platform default
		// charset.
		byte[] encrypted2 = Base64.decode(encrypted, Base64.NO_WRAP);
		SecretKeySpec skeySpec = new SecretKeySpec( key.getBytes(), "AES") ;
		byte[] original=null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			original = cipher.doFinal(encrypted2);
		} catch (Exception e) {
             return null;
		}
		
		return new String(original);
	}
	
	/**
	 * Chat利用チェック
	 * 
	 * @return
	 */
	public boolean checkChatUse () { 
		// Runs on a worker thread: a GET to url_chat_use_check with the app version appended,
		// reading one JSON line. param_op gives the mode; a null chatuse forces "0", otherwise its
		// value becomes chatKey for the chat encryption. A socket timeout returns false with
		// connTimeOut raised.
		BufferedReader bufferedReader = null;
		HttpURLConnection connection = null;
		String line = null;
		String ret = null;
		try {
			String appver = getAppVersionName();
			connection = (HttpURLConnection)(new URL(getString(R.string.url_chat_use_check) + appver).openConnection());
			connection.setConnectTimeout( 1000 );
			connection.setReadTimeout( 3000 );
            connection.setRequestMethod("GET");
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line =  bufferedReader.readLine();
		} catch ( SocketTimeoutException e ) {
            connTimeOut = true;
		} catch ( Exception e ) {} 
		finally {
			try {
				if (bufferedReader != null) bufferedReader.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e2) { }
		}
        if (connTimeOut == true) {
        	return false;
        }

		if ( line != null ) {
			try {
				JSONObject chatuse = new JSONObject(line);
				// ステータスチェック
				ret = chatuse.getString("param_op");
				if (chatuse.isNull("chatuse")) {
					ret = "0";
				}else{
					chatKey = chatuse.getString("chatuse");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		if ( ret != null ) {
			// So "2" returns true and keeps automatic connection, "1" returns true without it, and
			// "0", any other value or no reply returns false.
			if ( ret.equals("1") || ret.equals("2") ) {
				if ( !ret.equals("2") ) {
					mRunConnect = false;
				}
				return true;
			}
		}
		mRunConnect = false;
		return false;
	}	
	/**
	 * Set by checkChatUse and used as the AES key for the chat request and for decrypting chat
	 * URLs; null until the server supplies it.
	 */
	String chatKey = null;
	/**
	 * Chat用アカウント情報の取得
	 * 
	 * @return
	 */
	protected String checkChatData() {
		// Builds a GET URL from url_chat_oauth, "$0", GPGzip.bin2hex of the IV and the
		// CBC-encrypted JSON of the token, an empty token_secret and the uid as requestor_id. It
		// needs chatKey; while that is null the exception is caught and null is returned.
		BufferedReader bufferedReader = null;
		HttpURLConnection connection = null;
		String line = null;
		try {
			String url = getString(R.string.url_chat_oauth);

			JSONObject oauthData = new JSONObject();
			try {
				String mypageuid = readUserData("uid");
				oauthData.put("token", readUserData("token"));
				oauthData.put("token_secret", "");
				oauthData.put("requestor_id", mypageuid);
			} catch (Exception e) {
				Log.e("oauthdata", "Error:" + e.toString());
			}

			// Initialising a cipher for encryption without an IV makes the provider pick a random
			// one, which getIV reads back for encryptAES and for the URL.
			SecretKeySpec skeySpec = new SecretKeySpec(chatKey.getBytes(), "AES");
			byte[] iv = null;
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				iv = cipher.getIV();
			} catch (Exception e) {
			}
			url += "$0" + GPGzip.bin2hex(iv) + encryptAES(chatKey, oauthData.toString(), iv);

			connection = (HttpURLConnection) (new URL(url).openConnection());
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(3000);
			String uid = readUserData("uid");
			String token = readUserData("token");

			// x-secureKey is the lowercase hex SHA-1 of chatKey, a comma and the uid. Each signed
			// byte is lifted into 0..255 and values below 16 get a leading zero, so -1 becomes ff
			// and 10 becomes 0a, giving 40 characters.
			String secureKeyStr = chatKey + "," + uid;
			byte[] secureKey = secureKeyStr.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] secureKeyEnc = md.digest(secureKey);
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < secureKeyEnc.length; i++) {
				int b = secureKeyEnc[i] + (secureKeyEnc[i] < 0 ? 256 : 0);
				if (b < 16) {
					hexString.append("0");
				}
				hexString.append(Integer.toString(b, 16));
			}
			connection.setRequestProperty("x-secureKey", hexString.toString());

			connection.setRequestMethod("GET");
			bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			line = bufferedReader.readLine();
		} catch ( SocketTimeoutException e ) {
            connTimeOut = true;
		} catch ( Exception e ) {
			Log.e("checkChatData", "e:" + e );
		}
		finally {
			try {
				if ( bufferedReader != null ) bufferedReader.close();
				if ( connection != null ) connection.disconnect();
			} catch (Exception e2) { }
		}
		// Returns the first response line, or null on any failure.
		return line;
	}

	/*
	 * Chatアクセス処理 
	 */
	public void chatConnect() {
		// 初回のみ実行
		if(userdata==null) {
			// Called from testView's first finished page. With userdata unset it reruns the chat
			// check, blocking in 100 ms sleeps, then decrypts base_url and loads it into testView;
			// if no data came back nothing loads. Once userdata exists the method returns at once.
			mChatCheckState = 0;
			(new Thread(new ChatCheckRunnable())).start();

			while ( (mChatCheckState==0) || (mChatCheckState==1) ) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {}
			}
			if(userdata!=null) {
				try {
					JSONObject apiURL = new JSONObject(userdata);
		            url = apiURL.getString("base_url");
		            url = decryptAES(chatKey, url);
		            url += "&app=hall";
				} catch (Exception e) {
				}	        
	            testView.loadUrl(url);
	            isOpen = true;
			}
		} else {
            return;
		}
	}	

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key release: while the WebView has history it goes back and the event
        // is consumed; otherwise the default handling runs.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Badge flags, 1 to blink and 0 to hide, written by changeInfo and read by the blink timer;
	 * both run on the main thread.
	 */
	protected int mTopinfo = 0;
	protected int mMypageInfo = 0;
	protected int mMyrecoInfo = 0;
	protected int mGachaInfo = 0;
	protected int mHallInfo = 0;
	protected int mShopInfo = 0;
	protected int mRankingInfo = 0;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from Timer
	 * threads run on the UI thread.
	 */
	protected Handler mInfoTimerHandler = new Handler();
	protected boolean mInfoToggle = true;
	protected Timer mInfoTimer = null;
	/**
	 * Unread blink timer shared by getUnread and testView's unread handler; null means none is
	 * running.
	 */
	Timer mChatTimer = null;
	Handler mChatTimerHandler = new Handler();
	boolean mChatToggle = true;
	/**
	 * Whether the first finished chat page calls chatConnect; checkChatUse clears it unless the
	 * mode is "2", and nothing sets it back to true.
	 */
	boolean mRunConnect = true;
	
    /**
     * 課金処理用
     */
    private BillingClient billingClient;

	/**
	 * Product id of the purchase being consumed, set in consumePurchase and read, then reset to
	 * "", in onConsumeResponse; one field serves every consume call.
	 */
	private String consumeSku;

	void showResponseCode(int responseCode) {
		// Logs a readable name for a billing response code; the user sees nothing from this.
		switch (responseCode) {
			case BillingClient.BillingResponseCode.ERROR:
				// API処理中の致命的なエラー
				Log.d(TAG, "----------BillingResponseCode.ERROR");
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				// ユーザーはフローをキャンセルしました
				Log.d(TAG, "----------BillingResponseCode.USER_CANCELED");
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				// ネットワーク接続が存在しません
				Log.d(TAG, "----------BillingResponseCode.SERVICE_UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				// リクエストされたAPIは、ユーザーのPlayストアでサポートされていません
				Log.d(TAG, "----------BillingResponseCode.BILLING_UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				// リクエストされた製品はサポートされていません
				Log.d(TAG, "----------BillingResponseCode.ITEM_UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				// APIに無効な引数が渡されました
				Log.d(TAG, "----------BillingResponseCode.DEVELOPER_ERROR");
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				// 要求を行う前に、このクライアントは請求サービスに接続されていなければなりません
				Log.d(TAG, "----------BillingResponseCode.SERVICE_DISCONNECTED");
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				// ユーザーのプレイストアでリクエストされた機能はサポートされていません
				Log.d(TAG, "----------BillingResponseCode.FEATURE_NOT_SUPPORTED");
				break;
			case BillingClient.BillingResponseCode.OK:
				// 要求が成功しました
				Log.d(TAG, "----------BillingResponseCode.OK");
				break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // そのアイテムはユーザーが所有しているため購入できません
                Log.d(TAG, "----------BillingResponseCode.ITEM_ALREADY_OWNED");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                // 消費しようとしたアイテムを購入していない/所有していない
                Log.d(TAG, "----------BillingResponseCode.ITEM_NOT_OWNED");
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                // Google Playとの通信に関連するエラーを通知します。
                Log.d(TAG, "----------BillingResponseCode.NETWORK_ERROR");
                break;
			default:
				Log.d(TAG, "不明");
				break;
		}
	}

    /**
     * メッセージ処理用Handler
     */
    protected android.os.Handler handler;

    /**
     * SKU詳細の検索
     *
     */
	SkuDetails getSkuDetails(String _sku) {
		// Linear search: with duplicate ids the last match wins, and null means no match or no
		// list loaded yet.
		SkuDetails ret = null;
		if (mySkuDetailsList != null) {
			for (SkuDetails skuDetails : mySkuDetailsList) {
				String dsku = skuDetails.getSku();
				if (dsku.equals(_sku)) {
					ret = skuDetails;
				}
			}
		}
		return ret;
	}

	ProductDetails getProductDetails(String _sku) {
		ProductDetails ret = null;
		if (mMyInnApps != null) {
			for (ProductDetails skuDetails : mMyInnApps) {
				String dsku = skuDetails.getProductId();
				if (dsku.equals(_sku)) {
					ret = skuDetails;
				}
			}
		}
		return ret;
	}

	void startPurchase(String _sku) {
		BillingResult billingResult;
        int responseCode;
		if (newPBL) {
			ProductDetails details = getProductDetails(_sku);
			if (details != null) {
				// The formatted price is only logged next to the id.
				String offerToken = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
				ImmutableList productDetailsParamsList =
						ImmutableList.of(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(details)
										.build()
						);
				Log.i(TAG, "sku:" + _sku + " offer:" + offerToken);
				String ai = readUserData( "uid" );
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.setObfuscatedAccountId(ai)
						.build();
				// 課金画面表示
				billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
				responseCode = billingResult.getResponseCode();
                if (responseCode != 0) {
                    showResponseCode(responseCode);
                    mWebView.reload();
                }
			}
		} else {
			SkuDetails skuDetails = getSkuDetails(_sku);
			if (skuDetails != null) {
				String ai = readUserData( "uid" );
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(skuDetails)
						.setObfuscatedAccountId(ai)
						.setObfuscatedProfileId("")
						.build();
				// 課金画面表示
				billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
				responseCode = billingResult.getResponseCode();
                if (responseCode != 0) {
                    showResponseCode(responseCode);
                    mWebView.reload();
                }
			}
		}
	}

    void confirmPurchase(ProductDetails skuDetails) {
		// Shows the name, formatted price and description; OK starts the billing flow for that
		// product and Cancel reloads the page on the UI thread.
		String testStr = skuDetails.getName();
    	String testStr2 = skuDetails.getDescription();
    	String testStr3 = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    	
    	new AlertDialog.Builder(_activity)
                .setTitle(testStr)
                .setMessage(testStr3 + "円で購入しますか？\n" + testStr2)
		        .setPositiveButton("OK",
		                new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int which) {
		                    	startPurchase(skuDetails.getProductId());
                		}
		        })
		        .setNegativeButton("Cancel",
		                new DialogInterface.OnClickListener() {
		                public void onClick(
		                		DialogInterface dialog, int which) {
		            		_activity.runOnUiThread(new Runnable() {
                        		public void run() {
                        			mWebView.reload();
                        		}
                        	});
		                }
		        })
		        .show();
    }

	/**
	 * Holds the WebView's pending chooser callback between onShowFileChooser and the picker
	 * result.
	 */
	private ValueCallback<Uri[]> mFilePathCallback = null;
	private static final int FILE_CHOOSER_REQUEST_CODE = 1;

	/**
	 * Registered during construction, since the activity result API needs registration before the
	 * activity starts. A picked URI is returned as a one-element array, and null tells the WebView
	 * the choice was cancelled.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
		registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
			if (uri != null) {
				Log.d("PhotoPicker", "Selected URI: " + uri);
				mFilePathCallback.onReceiveValue(new Uri[]{Uri.parse(uri.toString())});
			} else {
				Log.d("PhotoPicker", "No media selected");
				mFilePathCallback.onReceiveValue(null);
			}
	});
    
    /**
     * 指定した購入情報の処理を実行する
     */
    private void checkPurchase(Purchase purchase) {
    	
    	// Only state 1, PURCHASED in the billing library, is reported; pending or unspecified
    	// purchases are skipped here.
    	int flg=0;
		String uid = "";
		
    	if (purchase.getPurchaseState() == 1) {
        	// Purchases
        	flg=1;
        }
        if ( flg==1 ) {
        	String pd = "";
        	String rid = "";
        	String sig = "";
        	try {
				// Receipt JSON, signature and order id are URL-encoded for the form body; an
				// encoding failure leaves that field empty.
				pd = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
				sig = URLEncoder.encode(purchase.getSignature(), "UTF-8");
				rid = URLEncoder.encode(purchase.getOrderId(), "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        	uid = readUserData( "uid" );

			String chk_url = null;
			String postdata = null;

	    	//独自の通信処理
			chk_url = _activity.getString(R.string.url_payment);
			
			//サーバーへのデータ送信
			postdata = "md=1"
					+ "&uid=" + uid
					+ "&pd=" + pd
					+ "&sig=" + sig
					+ "&rid=" + rid;

			// The body reads md=1&uid=…&pd=…&sig=…&rid=…, with the uid taken unencoded from
			// preferences.
			final String surl = chk_url;
			final String spost = postdata;
			// AsyncPost receives the URL, null and the body. ret "0" leads to consuming the
			// purchase; any other ret shows the server's code, and an unparsable reply a generic
			// message, both in dialogs that leave the activity open. An unconsumed purchase is
			// picked up again by the next startup query.
			new AsyncPost(new AsyncCallback() {
			    
			    @Override
			    public void onPreExecute() {
			    }

			    @Override
			    public void onPostExecute(String result) {
			    	try {
			    		JSONObject machine = new JSONObject(result);
			    		String stat = machine.getString("ret");
			    		if(stat.equals("0")){
			    			// 正常終了時は消費通信
			    			consumePurchase( purchase );
				    	}else{
							String test_err_mes;
							test_err_mes = "購入処理が正しく完了しませんでした。\nエラーコード:"+machine.get("code")+"\n一部のアプリ内課金の購入が一時的にできない状態となっています。\nアプリを再起動していただくことで修復されます。";
				    		showErrDialog("アプリ内課金エラー", test_err_mes, false);
				    	}
			    	} catch (Exception e) {
			    		e.printStackTrace();
						String test_err_mes;
						test_err_mes = "購入処理が正しく完了しませんでした。\n一部のアプリ内課金の購入が一時的にできない状態となっています。\nアプリを再起動していただくことで修復されます。";
			    		showErrDialog("アプリ内課金エラー", test_err_mes, false);
			    		return;
			    	}
			    }

			    @Override
			    public void onProgressUpdate(int progress) {
			    }
			    @Override
			    public void onCancelled() {
			    }
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surl, null, spost);
        }
   	}
    
    /**
     * 課金消費通信
     */
    private void consumePurchase( Purchase purchase) {
    	/**
    	 * 消費処理
    	 */
    	if (newPBL) {
			// Both flavours consume by purchase token alike; from API 35 the first product is read
			// without the empty-list check. The activity is the listener, so the result arrives in
			// onConsumeResponse.
			if (Build.VERSION.SDK_INT>=35) {
				consumeSku = (String) purchase.getProducts().get(0);
			}else{
				if (!(purchase.getProducts().isEmpty())) {
					consumeSku = (String) purchase.getProducts().get(0);
				}
			}
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			billingClient.consumeAsync(consumeParams, this);
    	} else {
			if (Build.VERSION.SDK_INT>=35) {
				consumeSku = (String) purchase.getProducts().get(0);
			}else{
				if (!(purchase.getProducts().isEmpty())) {
					consumeSku = (String) purchase.getProducts().get(0);
				}
			}
			ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();

	    	billingClient.consumeAsync(consumeParams, this);
    	}
	}
	// 消費結果の表示（onConsumeResponseから）
	private void showConsumeResult() {
		// consumeFlg 1 shows a success toast and reloads the page so it reflects the new balance;
		// 2 shows a dialog that leaves the activity open; any other value does nothing.
		if (consumeFlg==1) {
        	String toast_text = "購入処理が正しく完了しました";
        	int duration = Toast.LENGTH_SHORT;

        	Toast toast = Toast.makeText(this, toast_text, duration);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
        	mWebView.reload();
        }else if (consumeFlg==2) {
    		// 消費に失敗した場合には購入処理が正しく完了しなかったものとする
			String test_err_mes = "購入処理が正しく完了しませんでした。\nアプリを再起動してください。";
    		showErrDialog("アプリ内課金エラー", test_err_mes, false);
			return;
        }
 	}
    /**
     * 課金消費通信用
     */
    protected int consumeFlg=0;

    private void showErrDialog(String title_str, String str, final boolean _finish) {
    	
    	final String dialog_title = title_str;
    	final String dialog_str = str;
        // Posting to the main-thread handler lets callers on billing or network threads use this.
        // The dialog can only be closed with OK, which finishes the activity when _finish is true.
        handler.post(
                new Runnable() {
                    public void run() {
                    	AlertDialog.Builder ab = new AlertDialog.Builder(_activity);
                    	ab.setTitle(dialog_title).setMessage(dialog_str)
                    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    	@Override
	                    	public void onClick( DialogInterface dialog, int which) {
	                    		if (_finish) {
				        			CSGPActivityBase.this.finish();
				        		}
	                    	}
                    	} )
                    	.setCancelable(false)
                        .show();
                    }
                });
    }

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// An OK result with a list hands each purchase to checkPurchase; cancels, errors or a null
		// list only log the code and reload the page.
		int responseCode = billingResult.getResponseCode();
		if ((responseCode == BillingClient.BillingResponseCode.OK) && (list != null) ) {
            for (Purchase purchase : list) {
                checkPurchase( purchase );
            }
            return;
        } else {
            showResponseCode(responseCode);
            mWebView.reload();
        }
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		int responseCode = billingResult.getResponseCode();
		// Success sets consumeFlg to 1 and, for one of the eight coin products, logs an
		// af_purchase event with that product's fixed revenue figure in JPY and its resource name;
		// unknown ids log nothing and consumeSku is cleared either way. Failure sets consumeFlg to
		// 2. In both cases showConsumeResult reports the outcome.
		if (responseCode ==  BillingClient.BillingResponseCode.OK) {
        	Log.d(TAG, "==================課金完了");
			consumeFlg=1;
			Map<String, Object> eventValue = new HashMap<String, Object>();
			boolean isKnown=true;
			if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin100))) {
				eventValue.put("af_revenue", 110);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin100));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin300))) {
				eventValue.put("af_revenue", 330);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin300));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin500))) {
				eventValue.put("af_revenue", 550);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin500));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin1000))) {
				eventValue.put("af_revenue", 1100);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin1000));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin2000))) {
				eventValue.put("af_revenue", 2200);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin2000));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin3000))) {
				eventValue.put("af_revenue", 3300);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin3000));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin5000))) {
				eventValue.put("af_revenue", 5500);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin5000));
				eventValue.put("af_currency", "JPY");
			} else if (consumeSku.equals(getPackageName() + "." + getString(R.string.inapp_cscoin10000))) {
				eventValue.put("af_revenue", 11000);
				eventValue.put("af_content_type", getString(R.string.inapp_cscoin10000));
				eventValue.put("af_currency", "JPY");
			} else {
				isKnown = false;
			}
			consumeSku="";
			if (isKnown) {
				AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase", eventValue, new AppsFlyerRequestListener() {
					@Override
					public void onSuccess() {
					}
					@Override
					public void onError(int errCode, String msg) {
					}
				});
			}
        }else{
        	showResponseCode(responseCode);
        	Log.d(TAG, "==================課金エラー");
    		consumeFlg=2;
        }
		showConsumeResult();
	}


	/* ===================================================
	 * ユーザーデータ　システム処理
	 $ ===================================================
	 */
	/**
	 * ユーザーデータ読出し
	 */
	public String readUserData( String str ) {
		// Reads from the private preferences file named after the package plus "_csgpdata"; a
		// missing key returns "".
		SharedPreferences preferences = getSharedPreferences(
				_activity.getPackageName() + "_csgpdata", Context.MODE_PRIVATE);
		
    	return  preferences.getString( str , "");


    }
	
	/**
	 * ユーザーデータ削除
	 */
	public void deleteUserData() {
		SharedPreferences preferences = getSharedPreferences(
				_activity.getPackageName() + "_csgpdata", Context.MODE_PRIVATE);
		// commit writes synchronously, so the data is gone before withdraw opens the login screen.
		preferences.edit().clear().commit();
    }
}
