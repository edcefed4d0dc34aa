/*
 * Runs one rewarded video ad and brackets it with two server calls, returning the outcome to the
 * caller through the activity result. onCreate reads the start and end API paths and the ad id
 * from the intent extras, creates the ad object and calls MoveAd to load it. Once the ad is
 * prepared, a worker thread GETs the start API, and only an "st" of "OK" plays the video. After a
 * complete play and close, another worker GETs the end API while onAdClose waits about a second on
 * the shared endMove and connTimeOut fields. Results are 1 after an end "OK", 2 after an end
 * timeout, and RESULT_CANCELED when the user taps OK on any error screen.
 */
package net.galrinia.greepachi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls run on new Threads, and every view change from those threads is posted back
 * through _activity.runOnUiThread; the listener callbacks, button handlers and onAdClose's wait
 * change views directly.
 */
public class MovieReward extends Activity {
    /**
     * Set to this in onCreate so that worker-thread runnables and nested listeners can reach
     * runOnUiThread.
     */
    Activity _activity;
    /**
     * Read from extra "sau"; startMoveAd appends it after the base URL string resource and a
     * slash.
     */
    String adStartAPI;
    /**
     * Read from extra "eau"; endMoveAd appends it the same way.
     */
    String adEndApi;
    /**
     * Read from extra "adid" and passed to the AdfurikunMovieReward constructor.
     */
    String adid;
    /**
     * Full-screen holder shown by MoveAd and hidden just before each finish().
     */
    FrameLayout progressBarHolder;
    /**
     * One button serves both as "OK" (cancel and finish) and as "リトライ" (retry); its click listener
     * is replaced each time an error or retry screen is shown.
     */
    Button moveButton;
    TextView moveText;
    ProgressBar moveProgress;
    /**
     * Failed start and end attempts share this counter; onPrepareSuccess and onFinishedPlaying
     * reset it to 0. Each retray method increments before testing, so counts 1 and 2 offer a retry
     * button and 3 gives up, allowing three attempts in total.
     */
    int retryCount = 0;
    /**
     * End request state: 0 while pending, 1 when the server answered "OK", and 2 for any failure
     * (retrayEndAd sets it too). onAdClose polls this value.
     */
    int endMove = 0;
    /**
     * Set by endMoveAd on a connect SocketTimeoutException, or by onAdClose after about a second
     * of waiting. onAdClose clears it when it finishes with result 2, and endMoveAdRunnable posts
     * no retry screen while it is set.
     */
    private boolean connTimeOut = false;
    /**
     * Cleared when playback starts and set only in onFinishedPlaying, so onAdClose can tell a
     * fully watched video from one closed early.
     */
    private boolean isInvokedFinishCallback = false;
    
	/**
	 * Created in onCreate and released in onDestroy; MoveAd calls load(), and play() is called
	 * only after the start API answers "OK".
	 */
	private AdfurikunMovieReward mReward;
	private LinearLayout mTestModeLayout;

    // コールバック
    private AdfurikunMovieRewardListener mListener = new AdfurikunMovieRewardListener() {

		@Override
		public void onPrepareSuccess(boolean isTestMode) {
	        // Nothing is played here: it resets retryCount and hands off to startMoveAdRunnable,
	        // which calls play() only once the start API accepts. If the ad reports it is not
	        // prepared despite this callback, the same cannot-get-ad screen as onPrepareFailure is
	        // shown.
	        if (mReward.isPrepared()) {
	            /*
	             * 動画広告の準備完了
	             *   isTestMode : テストモードの状態を取得
	             */
            	
            	// 動画を再生
    	        retryCount = 0;
            	Thread trd = new Thread(new startMoveAdRunnable());
                trd.start();
            } else {
                // 動画広告の準備失敗
                moveButton.setVisibility(View.VISIBLE);
                moveButton.setText("OK");
                moveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	progressBarHolder.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        setResult( Activity.RESULT_CANCELED, intent );
                        finish();
                    }
                });
                moveProgress.setVisibility(View.GONE);
                // With the progress bar hidden, the message is re-anchored above the button
                // instead.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                        RelativeLayout.LayoutParams.WRAP_CONTENT //height
                    );
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                moveText.setVisibility(View.VISIBLE);
                moveText.setLayoutParams(layoutParams);
                moveText.setText("広告が取得できません。\nお時間をあけてお試し下さい。");
            }
		}

		// Every load failure ends on this one screen with an OK button that cancels; there is no
		// path from here back to MoveAd or load().
		@Override
		public void onPrepareFailure(AdfurikunMovieError error) {
			 // 動画広告の準備失敗
            moveButton.setVisibility(View.VISIBLE);
            moveButton.setText("OK");
            moveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	progressBarHolder.setVisibility(View.GONE);
                    Intent intent = new Intent();
                    setResult( Activity.RESULT_CANCELED, intent );
                    finish();
                }
            });
            moveProgress.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                );
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            moveText.setVisibility(View.VISIBLE);
            moveText.setLayoutParams(layoutParams);
            moveText.setText("広告が取得できません。\nお時間をあけてお試し下さい。");
		}

		// Clearing the flag at the start of each play keeps a value left from an earlier play from
		// making onAdClose treat this one as complete.
		@Override
		public void onStartPlaying(MovieRewardData movieData) {

            isInvokedFinishCallback = false;

		}

		// Puts the progress bar back for the end request that onAdClose will send. Resetting
		// retryCount gives that request a fresh three attempts, and setting the flag last is what
		// lets onAdClose take its completed branch.
		@Override
		public void onFinishedPlaying(MovieRewardData movieData) {
			
            retryCount = 0;
            moveProgress.setVisibility(View.VISIBLE);
            moveButton.setVisibility(View.GONE);
            moveText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                );
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.progress);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            moveText.setLayoutParams(layoutParams);
            moveText.setText("ガチャ読み込み中");
            
            isInvokedFinishCallback = true;

		}

		// Playback errors end on the OK button with RESULT_CANCELED; no retry is offered and no
		// end request is sent from here.
		@Override
		public void onFailedPlaying(MovieRewardData movieData,
				AdfurikunMovieError error) {

            moveButton.setVisibility(View.VISIBLE);
            moveButton.setText("OK");
            moveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	progressBarHolder.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        setResult( Activity.RESULT_CANCELED, intent );
                        finish();
                    }
            });
            moveProgress.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                );
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            moveText.setVisibility(View.VISIBLE);
            moveText.setLayoutParams(layoutParams);
            moveText.setText("広告の再生に失敗しました。\n最初からやり直して下さい。");

		}

		// isFinishedPlaying is not read; completion is judged only from isInvokedFinishCallback.
		// For a completed play it starts the end request on a worker and then blocks the calling
		// thread, polling endMove, until the server answers, the request fails or the wait times
		// out.
		@Override
		public void onAdClose(MovieRewardData movieData,
				boolean isFinishedPlaying) {
			
    		if( !isInvokedFinishCallback) {
    			// エラー
                moveProgress.setVisibility(View.GONE);
                // This early-close branch sends no end request and leaves endMove and connTimeOut
                // as they were.
                moveButton.setVisibility(View.VISIBLE);
                moveButton.setText("OK");
                moveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	progressBarHolder.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        setResult( Activity.RESULT_CANCELED, intent );
                        finish();
                    }
                });
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                        RelativeLayout.LayoutParams.WRAP_CONTENT //height
                    );
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                moveText.setLayoutParams(layoutParams);
                moveText.setText("広告再生が最後まで正常に完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=E03");
                moveText.setVisibility(View.VISIBLE);
    		}
    		else{
    			// 広告再生完了
    			// 広告再生完了通信
                endMove = 0;
                // endMove is reset just before the worker starts, so a 2 left by an earlier failed
                // attempt cannot end the wait at once.
                Thread trd2 = new Thread(new endMoveAdRunnable());
                trd2.start();
                
                int cnt = 0;
                // Polls every 10 ms. Trace: cnt >= 100 first holds on the 101st pass (about 1010
                // ms) and sets connTimeOut, and the 102nd pass then breaks, so the wait lasts
                // about 1.02 s unless endMove changes or endMoveAd flags a connect timeout first.
                while (endMove == 0) {
                    try {
                        // An interrupt is ignored and the loop simply polls again.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    	
                    }
                    
                    if (connTimeOut) {
                        // 通信のタイムアウトが発生した(1sec)
                        break;
                    }
                    
                    if (cnt >= 100) {
                        // タイムアウト発生(1sec)
                        connTimeOut = true;
                    }
                    cnt++;
                }

                // A timeout wins over endMove, so the screen finishes with result 2 even if the
                // server's answer arrives later; clearing the flag first keeps it from affecting a
                // later end request.
                if (connTimeOut) {
                    // 通信のタイムアウトが発生した
                    connTimeOut = false;
                    moveProgress.setVisibility(View.GONE);
                    progressBarHolder.setVisibility(View.GONE);
                    Intent intent = new Intent();
                    setResult( 2, intent );
                    finish();
                }
                else if (endMove == 1) {
                    // Reached only after an end "OK"; result 1 differs from RESULT_OK (-1). When
                    // endMove is 2 neither branch runs, and the error or retry screen comes from
                    // the runnable that endMoveAdRunnable or retrayEndAd posted.
                    moveProgress.setVisibility(View.GONE);
                    progressBarHolder.setVisibility(View.GONE);
                    Intent intent = new Intent();
                    setResult( 1, intent );
                    finish();
                }
    		}
		}

	};
    
    /**
     * All four views start hidden and MoveAd reveals the loading state. The listener is registered
     * before MoveAd calls load(), so prepare callbacks reach mListener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _activity = this;
        
        // intentから値を受け取る
        Intent intent = getIntent();
        // A missing extra leaves the field null; string concatenation then puts the text "null"
        // into the URL path.
        adStartAPI = intent.getStringExtra("sau");
        adEndApi = intent.getStringExtra("eau");
        adid = intent.getStringExtra("adid");
        
        setContentView(R.layout.dialog_progress);
        progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setVisibility(View.GONE);
        
        moveButton = findViewById(R.id.movead_button);
        moveButton.setVisibility(View.GONE);
        moveText = findViewById(R.id.movead_textView);
        moveText.setVisibility(View.GONE);
        moveProgress = findViewById(R.id.progress);
        moveProgress.setVisibility(View.GONE);
        
        // アドフリくんインステンシャを生成
        mReward = new AdfurikunMovieReward(adid, this, true);
        // リスナーの設定
        mReward.setAdfurikunMovieRewardListener( mListener );
        // 広告の取得をスタートさせる
        MoveAd();
    }

    /**
     * Called on the UI thread, as from onCreate, runOnUiThread runs the block at once, so the
     * loading screen is in place before load() starts.
     */
    public void MoveAd(){

        // バーを表示する
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // バーを表示する
                moveProgress.setVisibility(View.VISIBLE);
                moveButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                        RelativeLayout.LayoutParams.WRAP_CONTENT //height
                    );
                // While the progress bar shows, the text sits above it; the error screens
                // re-anchor it above the button.
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.progress);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                moveText.setLayoutParams(layoutParams);
                moveText.setText("広告読み込み中");
                moveText.setVisibility(View.VISIBLE);
                
                progressBarHolder.setVisibility(View.VISIBLE);
            }
        });
        
        mReward.load();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
		super.onStart();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Forwards destruction to the ad object when one was created.
		if(mReward != null)
			mReward.onDestroy();
		
		super.onDestroy();
	}
    
    /**
     * Runs on a worker thread: a GET on the base URL resource plus "/" plus adStartAPI, with only
     * the first line of the body parsed as JSON. It returns null on a non-200 status, on any
     * exception (all are swallowed), on an empty body or on text that is not a JSON object;
     * callers treat null as a failed attempt.
     */
    protected JSONObject startMoveAd() {
        HttpURLConnection con = null;
        BufferedReader reader = null;
        String result = null;
        JSONObject rootJSON = null;
        
        try {
            URL url = new URL(getString(R.string.url_shop_pachidoll) + "/" + adStartAPI);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 通信に成功
                
                // テキストを取得
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                
                // 1行目を取得
                result = reader.readLine();
            }
        } 
        catch(Exception ex) {
        } 
        finally {
            // Closing and disconnecting are best effort; errors here are dropped so the parse
            // below still runs on whatever line was read.
            try {
                if (reader != null) {
                    reader.close();
                }
                
                if (con != null) {
                    con.disconnect();
                }
            } catch(Exception e) {
            }
        }
        
        if (result != null){
            try {
                rootJSON = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return rootJSON;
    }

    /**
     * Called from the worker thread, so both screens are posted with runOnUiThread. Trace:
     * starting from 0 after onPrepareSuccess, failures raise retryCount to 1 and 2, each showing
     * the retry button, then to 3, which shows ECODE=S03 with OK cancelling.
     */
    public void retrayStartAd() {
        retryCount++;
        if(retryCount < 3) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveProgress.setVisibility(View.GONE);
                    moveButton.setVisibility(View.VISIBLE);
                    moveButton.setText("リトライ");
                    moveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            moveButton.setVisibility(View.GONE);
                            moveProgress.setVisibility(View.VISIBLE);
                            moveText.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.progress);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText("通信中");
                            
                            // A retry starts a fresh start request without calling load() again,
                            // reusing the ad already prepared.
                            Thread trd2 = new Thread(new startMoveAdRunnable());
                            trd2.start();
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                            RelativeLayout.LayoutParams.WRAP_CONTENT //height
                        );
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moveText.setLayoutParams(layoutParams);
                    moveText.setText("通信が完了しません。");
                    moveText.setVisibility(View.VISIBLE);
                }
            });
        } 
        else{
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveProgress.setVisibility(View.GONE);
                    moveButton.setVisibility(View.VISIBLE);
                    moveButton.setText("OK");
                    moveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            progressBarHolder.setVisibility(View.GONE);
                            Intent intent = new Intent();
                            setResult( Activity.RESULT_CANCELED, intent );
                            finish();
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                            RelativeLayout.LayoutParams.WRAP_CONTENT //height
                        );
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moveText.setLayoutParams(layoutParams);
                    moveText.setText("開始通信が完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=S03");
                    moveText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Maps the start response to a screen: null goes to retrayStartAd; "st" of "OK" plays the ad;
     * "ERR" shows the server's "msg", or ECODE=S01 when it is absent or empty; any other value,
     * including a missing "st", shows ECODE=S02. Only the null case offers a retry.
     */
    class startMoveAdRunnable implements Runnable {
        @Override
        public void run() {
            
            JSONObject json = startMoveAd();
            
            if(json == null) {
                retrayStartAd();
            }
            else {
                String st = null;
                try {
                    // A missing "st" makes getString throw, leaving st null, which falls through
                    // to the S02 branch.
                    st = json.getString("st");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // Comparing from the literal side keeps a null st from throwing.
                if("OK".equals(st)) {
                	_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loading views are hidden before play() runs on the UI thread;
                            // playback then reports back through mListener.
                            moveText.setVisibility(View.GONE);
                            moveProgress.setVisibility(View.GONE);
                            moveButton.setVisibility(View.GONE);
                            // 再生
                            mReward.play();
                        }
                    });
                } else if("ERR".equals(st)){
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String _st = null;
                            try {
                                _st = json.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String msg;
                            // isEmpty covers both a missing "msg" (null) and an empty one.
                            if(TextUtils.isEmpty(_st)) {
                                msg = "開始通信が完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=S01";
                            }
                            else{
                                msg = _st;
                            }
                            moveProgress.setVisibility(View.GONE);
                            moveButton.setVisibility(View.VISIBLE);
                            moveButton.setText("OK");
                            moveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    progressBarHolder.setVisibility(View.GONE);
                                    Intent intent = new Intent();
                                    setResult( Activity.RESULT_CANCELED, intent );
                                    finish();
                                }
                            });
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText(msg);
                            moveText.setVisibility(View.VISIBLE);
                        }
                    });
                } else{
                    // 開始通信異常
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveProgress.setVisibility(View.GONE);
                            moveButton.setVisibility(View.VISIBLE);
                            moveButton.setText("OK");
                            moveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    progressBarHolder.setVisibility(View.GONE);
                                    Intent intent = new Intent();
                                    setResult( Activity.RESULT_CANCELED, intent );
                                    finish();
                                }
                            });
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText("開始通信が正常に完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=S02");
                            moveText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            
        }
    }
    
    /**
     * Same request shape as startMoveAd, but with a 1000 ms connect timeout. A
     * SocketTimeoutException sets the shared connTimeOut; any other failure only leaves the result
     * null.
     */
    protected JSONObject endMoveAd() {
        HttpURLConnection con = null;
        BufferedReader reader = null;
        String result = null;
        JSONObject rootJSON = null;
        
        try {
            URL url = new URL(getString(R.string.url_shop_pachidoll) + "/" + adEndApi);
           
            con = (HttpURLConnection)url.openConnection();
            // Only connection setup is bounded; the 1 s is about the length of onAdClose's polling
            // wait.
            con.setConnectTimeout(1000);
            con.setRequestMethod("GET");
            con.connect();
            
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 通信に成功
                
                // テキストを取得
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                
                // 1行目を取得
                result = reader.readLine();
            }
        } 
        catch(SocketTimeoutException  eto) {
            // 通信のタイムアウトが発生した(1sec)
            connTimeOut = true;
        } 
        catch(Exception ex) {
        } 
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                
                if (con != null) {
                    con.disconnect();
                }
            } catch(Exception e) {
            }
        }
        
        // connTimeOut is also written by onAdClose's wait, so whenever it is set at this point,
        // whichever side set it, the response is dropped and null returned.
        if (connTimeOut) {
            return null;
        }
        
        if (result != null){
            try {
                rootJSON = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return rootJSON;
    }

    /**
     * Same retry rule as retrayStartAd, using the shared retryCount. It sets endMove to 2 before
     * posting the UI, so onAdClose's wait stops: a retry button, or on giving up ECODE=E03.
     */
    public void retrayEndAd() {
        retryCount++;
        endMove = 2;
        // Trace: after onFinishedPlaying resets the count to 0, the first and second end failures
        // offer a retry and the third shows ECODE=E03.
        if(retryCount < 3) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveProgress.setVisibility(View.GONE);
                    moveButton.setVisibility(View.VISIBLE);
                    moveButton.setText("リトライ");
                    moveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            moveButton.setVisibility(View.GONE);
                            moveProgress.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.progress);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText("通信中");
                            
                            // A retry sends the end request again through onAdClose's wait, so a
                            // later "OK" finishes the screen with result 1.
                            mListener.onAdClose(null, true);
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                            RelativeLayout.LayoutParams.WRAP_CONTENT //height
                        );
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moveText.setLayoutParams(layoutParams);
                    moveText.setText("通信が完了しません。");
                    moveText.setVisibility(View.VISIBLE);
                }
            });
        } 
        else{
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveProgress.setVisibility(View.GONE);
                    moveButton.setVisibility(View.VISIBLE);
                    moveButton.setText("OK");
                    moveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            progressBarHolder.setVisibility(View.GONE);
                            Intent intent = new Intent();
                            setResult( Activity.RESULT_CANCELED, intent );
                            finish();
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                            RelativeLayout.LayoutParams.WRAP_CONTENT //height
                        );
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    moveText.setLayoutParams(layoutParams);
                    moveText.setText("終了通信が完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=E03");
                    moveText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Turns the end response into endMove for onAdClose: "OK" gives 1; "ERR" gives 2 with the
     * server's "msg" or ECODE=E01; anything else gives 2 with ECODE=E02. A null result after a
     * timeout is left to onAdClose, which finishes with result 2, and any other null goes to
     * retrayEndAd.
     */
    class endMoveAdRunnable implements Runnable {
        @Override
        public void run() {
            JSONObject json = endMoveAd();
            if(json == null){
                if(connTimeOut){
                    // 通信のタイムアウトが発生したのでここでは何もしない.
                }else{
                    retrayEndAd();
                }
            }
            else {
                String st = null;
                try {
                    st = json.getString("st");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if("OK".equals(st)) {
                    // Only this value lets onAdClose finish with result 1; no UI is posted, since
                    // onAdClose does the finishing.
                    endMove = 1;
                } else if("ERR".equals(st)){
                	// endMove is set before the screen is posted, so onAdClose's wait ends and the
                	// posted OK screen then replaces the progress view.
                	endMove = 2;
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String _st = null;
                            try {
                                _st = json.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String msg;
                            if(TextUtils.isEmpty(_st)) {
                                msg = "終了通信が完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=E01";
                            } else{
                                msg = _st;
                            }
                            moveProgress.setVisibility(View.GONE);
                            moveButton.setVisibility(View.VISIBLE);
                            moveButton.setText("OK");
                            moveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    progressBarHolder.setVisibility(View.GONE);
                                    Intent intent = new Intent();
                                    setResult( Activity.RESULT_CANCELED, intent );
                                    finish();
                                }
                            });
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText(msg);
                            moveText.setVisibility(View.VISIBLE);
                        }
                    });
                } else{
                    // 終了通信異常
                	endMove = 2;
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveProgress.setVisibility(View.GONE);
                            moveButton.setVisibility(View.VISIBLE);
                            moveButton.setText("OK");
                            moveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    progressBarHolder.setVisibility(View.GONE);
                                    Intent intent = new Intent();
                                    setResult( Activity.RESULT_CANCELED, intent );
                                    finish();
                                }
                            });
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT, //width
                                    RelativeLayout.LayoutParams.WRAP_CONTENT //height
                                );
                            layoutParams.addRule(RelativeLayout.ABOVE, R.id.movead_button);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            moveText.setLayoutParams(layoutParams);
                            moveText.setText("終了通信が正常に完了しませんでした。\nお時間をあけてお試し下さい。\nECODE=E02");
                            moveText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }
}
