/*
 * Drives the game screen, CSGPActivityBase, through its chat button, the in-app billing flow and
 * the WebView file chooser. Each test first clears the billing client's owned purchases and signs
 * in a fresh user through GameScreenTest.signIn. It then starts the screen and acts on it as the
 * page or the player would: through the JavaScript bridge, by touch, or by returning results to
 * the activity's shadow. Outcomes are read from the game server's payments, toasts, dialogs,
 * AppsFlyer's event list and the WebView shadow.
 */
package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import net.galrinia.greepachi.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main game screen's chat overlay, in-app purchase and file upload. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenPurchaseChatTest {
    private String[] user;

    @Before
    public void setUp() throws Exception {
        // Owned purchases are held in a static list that outlives each test, so clearing it first
        // keeps an earlier purchase out of this test.
        BillingClient.ownedPurchases.clear();
        user = GameScreenTest.signIn();
    }

    /** Taps a view where it is on screen, as a finger would. */
    private static void tap(View v) {
        // The touch lands at the view's centre in window coordinates and goes to the root view, so
        // normal hit testing chooses the receiver, as on a device.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int image(View v) {
        // Compares drawable resource ids rather than pixels, by asking which resource the
        // background was created from.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void chatButtonBlinksForUnreadAndOpensAndClosesChat() throws Exception {
        // While the server's chat parameter is unset, the screen creates no chat button and btn
        // stays null.
        assertNull(GameScreenTest.start(null).btn); // chat off: no chat button
        GameServer.chatParamOp = "1";
        GameServer.unreadTotal = 2;
        CSGPActivityBase a = GameScreenTest.start(null);
        // With two unread messages the button blinks: the test waits for the unread image, then
        // for the plain start image to come back.
        GameScreenTest.waitFor(() -> image(a.btn) == R.drawable.chat_start_unread);
        GameScreenTest.waitFor(() -> image(a.btn) == R.drawable.chat_start);

        // The chat page is reported as finished before the tap, so the tap finds a loaded chat
        // view.
        shadowOf(a.testView).getWebViewClient().onPageFinished(a.testView, "about:blank");
        tap(a.btn);
        // The chat URL is built from the game server's port, with room 1 and app hall.
        assertEquals("http://localhost:" + GameServer.port + "/chat/?room=1&app=hall", shadowOf(a.testView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.testView.getVisibility());
        assertEquals(R.drawable.chat_close, image(a.btn));
        tap(a.btn);
        // The second tap hides the chat view as INVISIBLE, not GONE, and puts the start image
        // back.
        assertEquals(View.INVISIBLE, a.testView.getVisibility());
        assertEquals(R.drawable.chat_start, image(a.btn));
    }

    @Test
    public void purchaseGoesThroughOnlyWhenPaidThenIsCheckedAndConsumed() throws Exception {
        CSGPActivityBase a = GameScreenTest.start(null);
        Object bridge = WebPagesTest.bridge(a, R.id.webView1);
        WebView wv = a.findViewById(R.id.webView1);
        WebPagesTest.call(bridge, "inappbilling", "cscoin100");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("cscoin100", shadowOf(d).getTitle().toString());
        assertEquals("100円で購入しますか？\n" + a.getPackageName() + ".cscoin100", GameScreenTest.message(d));
        // Declining the confirmation buys nothing; the game WebView is reloaded once.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        WebPagesTest.call(bridge, "inappbilling", "cscoin100");
        TitleActivityTest.click(ShadowAlertDialog.getLatestAlertDialog());
        // Accepting alone must not report a payment: the server's list stays empty until the
        // purchase is completed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameServer.payments.isEmpty());

        // Only once the pending purchase completes does the app report the payment with ret 0,
        // show the completion toast and consume the purchase.
        assertNotNull(BillingClient.completePurchaseForTest());
        GameScreenTest.waitFor(() -> "購入処理が正しく完了しました".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> payment = GameServer.payments.get(0);
        assertEquals(user[0], payment.get("uid"));
        assertEquals("0", payment.get("ret"));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        AppsFlyerLib.Event e = AppsFlyerLib.getInstance().events.get(0);
        assertEquals("af_purchase", e.name);
        // The purchase is logged to AppsFlyer once, with revenue, content type and JPY currency,
        // and the page is reloaded a second time.
        assertEquals(Map.of("af_revenue", 110, "af_content_type", "cscoin100", "af_currency", "JPY"), e.values);
        assertEquals(2, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void failedConsumeShowsErrorAndLogsNoPurchaseEvent() throws Exception {
        CSGPActivityBase a = GameScreenTest.start(null);
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "inappbilling", "cscoin300");
        TitleActivityTest.click(ShadowAlertDialog.getLatestAlertDialog());
        BillingClient.completePurchaseForTest();
        // Clearing owned purchases after completion makes the consume fail; the app then shows the
        // billing error dialog and must log no AppsFlyer event.
        BillingClient.ownedPurchases.clear(); // the store no longer holds it: the consume answers ITEM_NOT_OWNED
        GameScreenTest.waitFor(() -> "アプリ内課金エラー".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("購入処理が正しく完了しませんでした。\nアプリを再起動してください。", GameScreenTest.message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(AppsFlyerLib.getInstance().events.isEmpty());
    }

    @Test
    public void fileChooserHandsPickedPhotoToPage() {
        CSGPActivityBase a = GameScreenTest.start(null);
        WebView wv = a.findViewById(R.id.webView1);
        // The page callback receives an array of Uris; a one-slot holder lets the lambda hand that
        // array out.
        Uri[][] picked = new Uri[1][];
        // onShowFileChooser must claim the request by returning true and start a picker for
        // result.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> picked[0] = uris, null));
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
        // Returning RESULT_OK with the photo as the intent's data must hand exactly that Uri to
        // the callback as its first element.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);
    }
}
