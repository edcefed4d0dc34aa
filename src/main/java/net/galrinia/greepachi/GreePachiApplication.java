/*
 * Sets up the Adfurikun ad SDK and AppsFlyer attribution once per process, before any activity is
 * created.
 */
package net.galrinia.greepachi;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

public class GreePachiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AdfurikunSdk.init(this);

		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String attrName : conversionData.keySet()) {
				}
			}
			@Override
			public void onConversionDataFail(String errorMessage) {
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				for (String attrName : attributionData.keySet()) {
				}
			}
			@Override
			public void onAttributionFailure(String errorMessage) {
			}
		};
		// init registers the conversion listener and must run before start, which begins tracking
		// with the same key from R.string.APPFLYER_ID.
		AppsFlyerLib.getInstance().init(getString(R.string.APPFLYER_ID), conversionListener, this);
		AppsFlyerLib.getInstance().start(getApplicationContext(), getString(R.string.APPFLYER_ID), new AppsFlyerRequestListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int i, String s) {
			}
		});
		// Debug logging is turned on after start, with no build condition, so it applies to every
		// build.
		AppsFlyerLib.getInstance().setDebugLog(true);

	}

}
