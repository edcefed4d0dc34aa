package net.galrinia.greepachi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Push通知で起動された場合に、受け取ったExtraとpushRunを指定してアプリの起動Activityを起動する
 */
public class NotificationIntentActivityBase extends Activity {
	private static final String TAG = "IntentActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		Intent intent = getIntent();
		String packageName = context.getPackageName();
		PackageManager pm = getPackageManager();
		// This is null if the package has no launcher activity, and the next line would then
		// throw.
		Intent startAppIntent = pm.getLaunchIntentForPackage(packageName);
		// All push extras are copied (there may be none), and pushRun "1" marks that the app was
		// started from a notification.
		startAppIntent.putExtras(intent);
		startAppIntent.putExtra("pushRun","1");
 		startActivity(startAppIntent);
		// Finishing right away keeps this trampoline activity out of the back stack.
		finish();
	}

}
