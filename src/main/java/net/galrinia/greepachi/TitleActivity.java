/*
 * Shows the title screen and, before the user can go on, asks the server whether an update or a
 * maintenance window is in force. onCreate sets up the two buttons, whose targets depend on the
 * stored user ID, and then calls initCheckMain. initCheckMain starts initCheckRunnable on a worker
 * thread and polls on the calling thread until the worker is done. The worker calls initCheck,
 * which fetches one JSON line over HTTP and turns it into an INIT_CHECK_RESULT; the result, the
 * state counter and the maintenance times pass between the threads through fields. initCheckMain
 * then shows a dialog or forwards a notification or link target to the game screen.
 */
package net.galrinia.greepachi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TitleActivity extends Activity {
    // 通信初期化結果
    enum INIT_CHECK_RESULT {
        OK,
        VERSION_UP,
        MAINTENANCE,
        ERROR,
        TIMEOUT,
    };

    /**
     * 0 before the worker starts, 1 while it runs and 2 once mInitCheckResult is set. It is
     * volatile because the polling thread reads it while the worker writes it.
     */
    protected volatile int mInitCheckState = 0;                 // 通信初期化の状態
    /**
     * Set by initCheck only on the path that returns MAINTENANCE, so only the MAINTENANCE case in
     * initCheckMain reads these. They are expected in the yyyy-MM-dd HH:mm:ss form that the case
     * parses.
     */
    protected String mMainteDateStart;                          // メンテナンスの開始時間
    protected String mMainteDateEnd;                            // メンテナンスの終了時間
    protected volatile INIT_CHECK_RESULT mInitCheckResult = INIT_CHECK_RESULT.OK;       // 通信初期化結果
    private Activity _activity;
    /**
     * Set by the worker when the socket times out and read by the polling loop. initCheckMain
     * clears it right after the wait, so it is false again when the next check starts.
     */
    private volatile boolean connTimeOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only above API level UPSIDE_DOWN_CAKE, the decor view is padded by the system bar insets
        // so content does not sit under the status or navigation bars. The insets are returned
        // unchanged, so child views still receive them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            final View rootView = this.getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
                    return insets;
                }
            });
        }

        // requestWindowFeature must run before setContentView or the framework throws, so this
        // order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトルを消す
        // Must be assigned before readUserData, which gets the package name through _activity.
        _activity = this;
        // ユーザデータからユーザIDを取得
        final String uuid = readUserData("uid");

        setContentView(R.layout.csgp_title); //レイアウトを使う

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android13以降の場合は通知機能にパーミッションを要求する
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Requests notification permission with request code 0, only on API 33 and later
                // and only while it is not yet granted.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }

        // スタートボタンを表示する
        ImageButton registButton = findViewById(R.id.registStartButton);
        registButton.setVisibility(View.VISIBLE);
        registButton.setImageResource(R.drawable.regist_selector);
        if(uuid != "") {
            registButton.setImageResource(R.drawable.start_game_selector);
        }

        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uuid == "") {
                    //未ログインの場合はログイン画面へ
                    Intent nextIntent = new Intent(getApplicationContext(),TermsOfServiceActivity.class);
                    startActivity(nextIntent);
                } else {
                    // Sends the login event to AppsFlyer without waiting for it; both callbacks
                    // are empty, so a failed send never changes the navigation below.
                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_login", null, new AppsFlyerRequestListener() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int errorCode, String errorDesc) {
                        }
                    });

                    //ログイン済みの場合は遊技画面へ
                    Intent nextIntent = new Intent(getApplicationContext(),CSGPActivityBase.class);
                    startActivity(nextIntent);
                    // Finishing takes the title screen off the back stack, so Back from the game
                    // screen does not return here. The terms-of-service branch above does not
                    // finish and keeps it.
                    finish();

                }
            }
        });

        // 引継ぎボタンを表示する
        ImageButton accTransferButton = findViewById(R.id.accTransferButton);
        accTransferButton.setVisibility(View.VISIBLE);
        accTransferButton.setImageResource(R.drawable.acc_transfer_selector);
        accTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ログイン状態に関わらず引継ぎ画面へ
                Intent nextIntent = new Intent(getApplicationContext(),TermTransferActivity.class);
                startActivity(nextIntent);
            }
        });

        // アプリの初期化
        initCheckMain();
    }

    //初期化処理
    void initCheckMain() {
        // APIを叩いて最新を取得しに行く
        mInitCheckState = 0;
        // Reset before the new worker starts, so a retry from a dialog does not see the previous
        // run's state 2 and leave the wait loop at once.
        mInitCheckResult = INIT_CHECK_RESULT.OK;
        Thread mInitCheckThread = new Thread(new initCheckRunnable());
        mInitCheckThread.start();

        // スレッドの終了を待つ
        while (true) {
            // The loop ends once the worker has stored its result and set state 2. It sleeps 10 ms
            // between checks and holds the calling thread for as long as the request takes.
            if(mInitCheckState != 0 && mInitCheckState != 1) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) { }

            // A timeout ends the wait even before the worker has set state 2.
            if(connTimeOut == true) {
                break;
            }
        }

        // The disconnect dialog takes precedence over mInitCheckResult, which is why the TIMEOUT
        // case below is empty. Its OK button closes this activity instead of retrying.
        if(connTimeOut == true) {
            connTimeOut = false;
            // エラーダイアログ表示
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("通信エラー");  // タイトル設定
            alertDialogBuilder.setMessage("通信が切断されました。\n通信状況を確認して再起動をお試しください。"); // メッセージ設定
            // アラートダイアログのボタンが押された時の挙動
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TitleActivity.this.finish(); // アプリ終了
                        }
                    });
            alertDialogBuilder.show();
            return;
        }

        switch (mInitCheckResult) {
            case OK:
            {
                // 無視する起動パラメータをClear
                // 通知エリアからの起動パラメータを確認する
                Intent intent = getIntent();
                String noticePage = intent.getStringExtra("cnrcd");
                // 引数をクリアする
                Intent newIntent = new Intent();
                // Replacing the launch intent means a later getIntent on this activity no longer
                // returns the notification extra or the link.
                setIntent(newIntent);

                // 起動時のURLを取得
                Uri uri = intent.getData();
                // 通知エリアからの起動とURLからの起動が競合した場合URLを優先する
                if (uri != null) {
                    // For example, a launch with extra cnrcd=shop and a link with cnrcd=help in
                    // its query goes to help, because the link value overwrites the extra.
                    String dataParam = uri.getQueryParameter("cnrcd");
                    if (dataParam != null) {
                        noticePage = dataParam;
                    }
                }
                // 通知エリアからの場合
                if(noticePage != null
                        && (noticePage.equals("shop") || noticePage.equals("shop_pachidoll") || noticePage.equals("shop_option")
                        || noticePage.equals("gacha") || noticePage.equals("end_appli") || noticePage.equals("help")
                        || noticePage.equals("top") || noticePage.equals("adpdoll"))) {
                    // ユーザデータからユーザIDを取得
                    final String uuid = readUserData("uid");
                    // 既にユーザIDが存在する場合のみ処理を行う
                    if(uuid != "") {
                        // The page code travels on as the cnrcd extra. Finishing keeps the title
                        // screen out of the back stack.
                        Intent nextIntent = new Intent(getApplicationContext(), CSGPActivityBase.class);
                        nextIntent.putExtra("cnrcd", noticePage);
                        startActivity(nextIntent);
                        finish();
                    }
                }
            }
            break;
            case VERSION_UP:
            {
                // The dialog cannot be cancelled, so its button is the only way out. The button
                // finishes this activity and opens the URL in url_greepachi_market.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_ver_new_title))
                        .setMessage(getString(R.string.dialog_ver_new_message))
                        .setPositiveButton(getString(R.string.dialog_ver_new_button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                // ゲームページにJumpする
                                Uri uri = Uri.parse(getString(R.string.url_greepachi_market));
                                Intent storeintent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(storeintent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            break;
            case MAINTENANCE:
            {
                // If a time fails to parse, the catch leaves it and any time after it as empty
                // text. A bad start therefore leaves both times empty, while a bad end keeps the
                // formatted start.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String mDateStart = "";
                String mDateEnd = "";
                try {
                    Date dateStart = sdf1.parse(mMainteDateStart);
                    // Leading zeros are dropped on output, so hour 9 and minute 5 print as 9時5分.
                    Format fmt = new SimpleDateFormat("M月d日 H時m分", Locale.US);
                    mDateStart = fmt.format(dateStart);

                    Date dateEnd = sdf1.parse(mMainteDateEnd);
                    fmt = new SimpleDateFormat("M月d日 H時m分", Locale.US);
                    mDateEnd = fmt.format(dateEnd);
                } catch (ParseException e) {

                }

                // Retry reruns the whole check on a new worker thread. This dialog can be
                // cancelled, which leaves the title screen up with no further check.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_ver_chkfaild_title))
                        .setMessage(String.format(getString(R.string.dialog_maintenance_message), mDateStart, mDateEnd))
                        .setPositiveButton(getString(R.string.dialog_init_chkfaild_button_retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 再リトライ
                                initCheckMain();
                            }
                        })
                        .show();
            }
            break;
            case TIMEOUT:
            {
            }
            break;
            // エラー
            default:
            {
                // ERROR, and any value without its own case, lands here. Retry restarts the check
                // from the beginning.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_ver_chkfaild_title))
                        .setMessage(getString(R.string.dialog_init_chkfaild_message))
                        .setPositiveButton(getString(R.string.dialog_init_chkfaild_button_retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 再リトライ
                                initCheckMain();
                            }
                        })
                        .show();
            }
        }
    }

    /*
     * バージョンチェックの作業スレッド
     */
    class initCheckRunnable implements Runnable {
        public void run() {
            // mInitCheckResult is written before the state becomes 2. So once the polling loop
            // sees 2, the result is already in place.
            mInitCheckState = 1;
            mInitCheckResult = initCheck();
            mInitCheckState = 2;
        }
    }

    /**
     * Returns TIMEOUT if the flag is set. It returns ERROR when no line arrives, the JSON is
     * malformed, a key is missing or ret is not "0". Otherwise it returns VERSION_UP, MAINTENANCE
     * or OK in that order of precedence, so a pending update hides maintenance.
     */
    protected  INIT_CHECK_RESULT initCheck() {
        // APIを叩きにいく
        HttpURLConnection connection = null;
        BufferedReader buf = null;
        String recvData = null;

        try {
            // バージョンチェック
            URL url = new URL(getString(R.string.url_init_check));
            // 接続
            connection = (HttpURLConnection)url.openConnection();
            // タイムアウト1秒
            connection.setConnectTimeout(1000);
            // 読み込みタイムアウト3秒
            connection.setReadTimeout(3000);
            // GET
            connection.setRequestMethod("GET");

            // 結果取得
            buf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the body is read, so the server's JSON has to arrive on a
            // single line.
            recvData = buf.readLine();
        } catch(SocketTimeoutException e) {
            connTimeOut = true;
        } catch(Exception e) {
            Log.e("initCheck", "e:" + e);
        } finally {
            try {
                if(buf != null) {
                    buf.close();
                }
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
            }
        }

        // Checked before recvData because a timeout also leaves recvData null, which would
        // otherwise be reported as ERROR.
        if(connTimeOut == true) {
            return INIT_CHECK_RESULT.TIMEOUT;
        }

        // データ取得失敗
        if(recvData == null) {
            return INIT_CHECK_RESULT.ERROR;
        }

        // パース
        try {
            // 取得したデータ
            org.json.JSONObject jsonRoot = new org.json.JSONObject(recvData);
            // 成功
            if (jsonRoot.getString("ret").equals("0")) {
                // Versions are compared part by part as numbers, so "1.10" is newer than "1.9".
                if (compareVersion(jsonRoot.getString("appversion"), getAppVersionName()) > 0) {
                    return INIT_CHECK_RESULT.VERSION_UP;
                } else if (jsonRoot.getString("ment").equals("1")) {
                    // メンテ中
                    String mParamRoot = jsonRoot.getString("mparam");
                    // mparam carries a second JSON document as a string, which is parsed again to
                    // get sdt and edt.
                    org.json.JSONObject jsonMparamRoot = new org.json.JSONObject(mParamRoot);
                    mMainteDateStart = jsonMparamRoot.getString("sdt");
                    mMainteDateEnd = jsonMparamRoot.getString("edt");
                    return INIT_CHECK_RESULT.MAINTENANCE;
                } else {
                    return INIT_CHECK_RESULT.OK;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return INIT_CHECK_RESULT.ERROR;
    }

    /**
     * Compares two dotted versions part by part as numbers ("1.10" > "1.9"); a missing part or
     * one without digits counts as 0.
     */
    static int compareVersion(String a, String b) {
        // For example, "2.0.1" against "2.0" runs three rounds; the third compares 1 with the
        // missing part taken as 0 and returns a positive value. A digit run too long for a long
        // makes parseLong throw, and initCheck catches that as ERROR.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D", "") : "", q = i < y.length ? y[i].replaceAll("\\D", "") : "";
            int d = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public String getAppVersionName(){
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        // If the package cannot be found, "" is returned, and any server version above 0
        // compares as newer.
        String versionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    // ユーザデータの読み込み
    public String readUserData(String key) {
        // Reads from a private preferences file named after the package with "_csgpdata" appended.
        // A key that is not present returns the default shown.
        SharedPreferences prefs = getSharedPreferences(_activity.getPackageName() + "_csgpdata", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }
}
