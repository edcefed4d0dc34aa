/*
 * Checks what the application sets up when the process starts, and what the push notification
 * trampoline does. The first test reads state left by the application's creation. The second
 * builds NotificationIntentActivity with and without extras and inspects the intent it starts
 * next.
 */
package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import net.talveren.android.pf.greeapp3358.NotificationIntentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process start and the push notification trampoline. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsAppsFlyerAndTheAdSdk() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GreePachiApplication);
        // The AppsFlyer dev key must equal the APPFLYER_ID string resource, and the library must
        // already be started by the application's creation.
        assertEquals(app.getString(R.string.APPFLYER_ID), AppsFlyerLib.getInstance().devKey);
        assertTrue(AppsFlyerLib.getInstance().started);
        // assertSame: the ad SDK must hold the application object itself, not some other context.
        assertSame(app, AdfurikunSdk.INSTANCE.getAppContext());
    }

    @Test
    public void pushOpensLauncherWithExtrasAndPushRun() {
        Intent push = new Intent().putExtra("cnrcd", "shop");
        Activity trampoline = Robolectric.buildActivity(NotificationIntentActivity.class, push).setup().get();
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(net.talveren.android.pf.greeapp3358.GreePachiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("shop", next.getStringExtra("cnrcd"));
        assertEquals("1", next.getStringExtra("pushRun"));
        // After handing off, the trampoline must finish itself.
        assertTrue(trampoline.isFinishing());

        // Even with no extras, the started intent still carries pushRun set to 1.
        trampoline = Robolectric.buildActivity(NotificationIntentActivity.class, new Intent()).setup().get();
        assertEquals("1", shadowOf(trampoline).getNextStartedActivity().getStringExtra("pushRun"));
    }
}
