/*
 * Shows the terms-of-service page in a full-window WebView and lets page script call back into the
 * activity through a JavaScript object named "app". Through it the page can close the screen, open
 * http or https links outside the app, or save a uid and token to private preferences and move on
 * to CSGPActivityBase. The bridge and writeUserData rely on _activity, which onCreate sets first.
 */
package net.galrinia.greepachi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class CSGPWebViewBase extends Activity {

	Activity _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_activity =this;

		// This has to come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_terms_of_service);

		WebView wv = findViewById(R.id.newUserWebView);
		// Only on API levels above UPSIDE_DOWN_CAKE is the decor view padded by the system-bar
		// insets, so the page is not drawn under the status and navigation bars.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

					// 引数として受け取ったinsetsを返す
					return insets;
				}
			});

		}

		// JavaScriptオブジェクト追加
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new AppJsIntentCallback(),"app");

		WebSettings ws = wv.getSettings();
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);

		wv.setWebViewClient(new WebViewClient() {
			// Links to the terms server's own pages stay inside this WebView, which holds the
			// "app" bridge; any other link goes to an external viewer as sjump opens it.
			public final boolean shouldOverrideUrlLoading(WebView v, String s) {
				// A link with no host, such as mailto:, never matches the terms host, and sjump
				// then ignores it because it is neither http nor https, so the click does nothing.
				if (Uri.parse(getString(R.string.url_termsofservice)).getHost().equals(Uri.parse(s).getHost())) {
					return false;
				}
				new AppJsIntentCallback().sjump(s, "");
				return true;
			}
		});
		// 混在コンテンツ（https上のhttpリソース）は画像等のみ許可し、スクリプト等は読み込まない
		wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// ＨＴＭＬ読み込み

		wv.loadUrl(getString(R.string.url_termsofservice));

	}

	final class AppJsIntentCallback {
		public AppJsIntentCallback() {
		}

		@JavascriptInterface
		public void login() {
			finish();
		}

		@JavascriptInterface
		public void sjump(String _url, String target) {
			// target is not used; a URL like "tel:123" falls through, and nothing opens.
			if (_url.startsWith("http:") || _url.startsWith("https:")) {
				Uri uri = Uri.parse(_url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					_activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When no installed app can view the URL, the link is dropped silently.
					;
				}
			}
		}

		@JavascriptInterface
		public void regist(String uid, String token) {
			writeUserData("uid", uid);
			writeUserData("token", token);
			Intent intent = new Intent(getApplicationContext(), CSGPActivityBase.class);
			startActivity(intent);
			finish();
		}
	}

	public boolean writeUserData(String name, String value) {
		// Empty names or values are not written, but true is still returned, so the result never
		// shows that a write was skipped.
		if (name.equals("")) {
			return true;
		}
		if (value.equals("")) {
			return true;
		}

		// The file name is the package name plus "_csgpdata". commit writes synchronously, so the
		// values from regist are stored before the next activity starts.
		String userDataKey = _activity.getPackageName() + "_csgpdata";
		SharedPreferences savedata = getSharedPreferences(userDataKey, MODE_PRIVATE);
		SharedPreferences.Editor editor = savedata.edit();
		editor.putString(name, value);
		editor.commit();

		return true;
	}

}
