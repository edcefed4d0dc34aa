/*
 * Exercises the main game screen, CSGPActivityBase, under Robolectric. It covers what the screen
 * loads on opening, its header and nav buttons, badge blinking, the WebView's link routing and the
 * page-facing bridge methods. setUp signs in a freshly registered user, and each test starts the
 * screen with start or startRecordingPosts. The test then acts through buttons, key events, the
 * WebViewClient or WebPagesTest's bridge calls. Results are checked in the loaded URL, started
 * intents, dialogs, toasts and notifications. The static helpers signIn, start, waitFor and
 * message are shared with GameScreenPurchaseChatTest.
 */
package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import biz.appvisor.push.android.sdk.AppVisorPush;

import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.galrinia.greepachi.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main game screen: opening, header/nav buttons, badges, link routing and the "app" bridge. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The uid and token of the user signed in by setUp, in that order.
     */
    private String[] user;

    @Before
    public void setUp() throws Exception {
        user = signIn();
    }

    /** The game server fresh, a newly registered user stored as the app's, notifications allowed; returns the user. */
    static String[] signIn() throws Exception {
        GameServer.start();
        GameServer.reset();
        // AppsFlyer's event list is static; clearing it here lets tests read events.get(0) as
        // their own.
        AppsFlyerLib.getInstance().events.clear();
        String[] user = GameServer.register();
        TitleActivityTest.storeUser(user[0], user[1]);
        // Granting POST_NOTIFICATIONS lets the screen post the local notification that
        // privatePushPostsALocalNotification counts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return user;
    }

    static CSGPActivityBase start(Intent intent) {
        // A null intent is accepted; setup drives the activity through create, start and resume,
        // and the idle then runs what those steps posted.
        CSGPActivityBase a = Robolectric.buildActivity(CSGPActivityBase.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Idles the main looper until done holds (at most 5 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 500 rounds with a 10 ms real sleep in each, about 5 s in all; if done
        // still fails afterwards, the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String url(int id) {
        return app.getString(id);
    }

    private String lastUrl(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Robolectric's WebView drops postUrl: the screen's WebView gets a provider that records each post as "url body". */
    private static List<String> startRecordingPosts(Intent intent) {
        // Each post is recorded as the URL, a space, then the body decoded with the default
        // charset.
        List<String> posts = new ArrayList<>();
        ActivityController<CSGPActivityBase> c = Robolectric.buildActivity(CSGPActivityBase.class, intent);
        CSGPActivityBase a = c.get();
        // The factory goes in after the controller creates the activity object but before setup,
        // which inflates the layout; set any later, the WebView would be built without the proxy.
        a.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                // Views other than WebView go to the activity's delegate, so they are created as
                // usual.
                if (!name.equals("WebView")) return a.getDelegate().createView(parent, name, ctx, attrs);
                WebView w = new WebView(ctx, attrs);
                Object provider = ReflectionHelpers.getField(w, "mProvider");
                // The proxy implements the provider's interfaces, records postUrl calls, and
                // passes every call, postUrl included, on to the real provider.
                ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                        provider.getClass().getInterfaces(), (p, m, args) -> {
                            if (m.getName().equals("postUrl")) posts.add(args[0] + " " + new String((byte[]) args[1]));
                            return m.invoke(provider, args);
                        }));
                return w;
            }

            // The older factory entry point has no parent and forwards to the one above with null.
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                return onCreateView(null, name, ctx, attrs);
            }
        });
        c.setup();
        return posts;
    }

    @Test
    public void openingPostsTopPageWithStoredUserAndSetsUpPush() {
        List<String> posts = startRecordingPosts(null);
        // On opening, the screen must post exactly once: the top page's index.php, with COMID and
        // COMTOKEN set to the stored uid and token.
        assertEquals(List.of(url(R.string.url_top) + "index.php COMID=" + user[0] + "&COMTOKEN=" + user[1]), posts);
        AppVisorPush push = AppVisorPush.sharedInstance();
        // Push setup must target NotificationIntentActivityBase and sync the uid as user property
        // 1.
        assertEquals(NotificationIntentActivityBase.class, push.notificationTarget);
        assertEquals(user[0], push.synchronizedUserProperties.get(1));
    }

    @Test
    public void cnrcdPostsItsPageInsteadOfTop() {
        List<String> posts = startRecordingPosts(new Intent().putExtra("cnrcd", "end_appli"));
        // A cnrcd extra of end_appli replaces the top page with the end_appli URL and appends
        // end=1 to the body.
        assertEquals(List.of(url(R.string.url_end_appli) + " COMID=" + user[0] + "&COMTOKEN=" + user[1] + "&end=1"), posts);
    }

    @Test
    public void pushWithPageOpensThatPage() {
        // A push intent carrying w loads the top URL with w appended, and the screen stays open.
        CSGPActivityBase a = start(new Intent().putExtra(AppVisorPush.EXTRA_PUSH, "1").putExtra("w", "mypage"));
        assertEquals(url(R.string.url_top) + "mypage", lastUrl(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void headerAndNavButtonsLoadTheirPages() {
        CSGPActivityBase a = start(null);
        // buttons and pages are parallel arrays: clicking buttons[i] must load pages[i].
        int[] buttons = {R.id.imageButtonDeposit, R.id.imageButtonMenu, R.id.navinormalbutton1, R.id.navinormalbutton2,
                R.id.navinormalbutton3, R.id.navinormalbutton4, R.id.navinormalbutton5, R.id.navinormalbutton6, R.id.navinormalbutton7};
        String[] pages = {url(R.string.url_coin), url(R.string.url_menu), url(R.string.url_top) + "index.php", url(R.string.url_mypage),
                url(R.string.url_gacha), url(R.string.url_hall), url(R.string.url_shop), url(R.string.url_ranking), url(R.string.url_myreco)};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], lastUrl(a));
        }
        WebView wv = a.findViewById(R.id.webView1);
        a.findViewById(R.id.imageButtonReload).performClick();
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        shadowOf(wv).setCanGoBack(true);
        a.findViewById(R.id.imageButtonBack).performClick();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void setUserInfoBlinksMarkedBadges() throws Exception {
        CSGPActivityBase a = start(null);
        // The bridge gets a JSON map of badge names to flags: shop (1) shows and blinks, while top
        // (0) stays at alpha 0.
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "setUserInfo", "{\"top\":0,\"shop\":1}");
        ImageView top = a.findViewById(R.id.sc21);
        ImageView shop = a.findViewById(R.id.sc25);
        assertEquals(1f, shop.getAlpha(), 0f);
        // Waiting for alpha 0 and then back to 1 shows that the badge blinks rather than only
        // showing.
        waitFor(() -> shop.getAlpha() == 0f);
        waitFor(() -> shop.getAlpha() == 1f);
        assertEquals(0f, top.getAlpha(), 0f);
    }

    @Test
    public void backKeyGoesBackInWebView() {
        CSGPActivityBase a = start(null);
        WebView wv = a.findViewById(R.id.webView1);
        shadowOf(wv).setCanGoBack(true);
        // A single ACTION_UP back key must take the WebView one page back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void linksRouteMailAndRewardOutAndRefuseOtherSchemes() {
        CSGPActivityBase a = start(null);
        WebView wv = a.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Game URLs stay in the WebView (false); other https links, mailto links and the
        // greereward scheme are claimed (true) and open outside.
        assertFalse(client.shouldOverrideUrlLoading(wv, request(url(R.string.url_mypage))));
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://example.org/")));
        assertEquals("https://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, request("mailto:help@example.org")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(wv, request("greereward://example.org/r?x=1")));
        // The greereward scheme is rewritten to https, with host, path and query kept.
        assertEquals("https://example.org/r?x=1", shadowOf(a).getNextStartedActivity().getDataString());
        // Unknown schemes are still claimed, so the WebView does not load them; the screen shows a
        // toast and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("ftp://example.org/")));
        assertEquals("正しくないページを表示しようとしました", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl
        // gives a usable answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test
    public void downloadAppOpensStoreAndSjumpOpensOnlyHttp() throws Exception {
        CSGPActivityBase a = start(null);
        Object bridge = WebPagesTest.bridge(a, R.id.webView1);
        WebPagesTest.call(bridge, "downloadApp", "market://details?id=net.galrinia.slot");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=net.galrinia.slot", store.getDataString());
        // The store intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // sjump starts nothing for a javascript URL and opens an https one.
        WebPagesTest.call(bridge, "sjump", "javascript:alert(1)", "t");
        assertNull(shadowOf(a).getNextStartedActivity());
        WebPagesTest.call(bridge, "sjump", "https://example.org/", "t");
        assertEquals("https://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void playAppStartsInstalledGameAppWithUser() throws Exception {
        ComponentName slot = new ComponentName("net.galrinia.slot", "net.galrinia.slot.Main");
        // A slot activity is registered with a VIEW filter for the gpslot scheme, so that the
        // playApp intent can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(slot);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("gpslot");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(slot, filter);
        CSGPActivityBase a = start(null);
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "playApp", "gpslot://play");
        Intent play = shadowOf(a).getNextStartedActivity();
        // The play intent targets the slot package and carries the token, requestor_id and the
        // api_url host; the game screen then finishes.
        assertEquals("net.galrinia.slot", play.getPackage());
        assertEquals(user[1], play.getStringExtra("token"));
        assertEquals(user[0], play.getStringExtra("requestor_id"));
        assertEquals(url(R.string.api_url), play.getStringExtra("host"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void startAppTellsWhetherTheAppIsInstalled() throws Exception {
        PackageInfo slot = new PackageInfo();
        slot.packageName = "net.galrinia.slot";
        slot.applicationInfo = new ApplicationInfo();
        slot.applicationInfo.packageName = slot.packageName;
        // Only the slot package is installed, so the slot request gets spdl=0 and the pachi
        // request spdl=1.
        shadowOf(app.getPackageManager()).installPackage(slot);
        CSGPActivityBase a = start(null);
        Object bridge = WebPagesTest.bridge(a, R.id.webView1);
        WebPagesTest.call(bridge, "startApp", "http://localhost/dl?id=3", "slot");
        // spdl is appended with & when the URL already has a query and with ? when it has none.
        assertEquals("http://localhost/dl?id=3&spdl=0", lastUrl(a));
        WebPagesTest.call(bridge, "startApp", "http://localhost/dl", "pachi");
        assertEquals("http://localhost/dl?spdl=1", lastUrl(a));
    }

    @Test
    public void startMoveAdOpensMovieRewardAndHandlesItsResult() throws Exception {
        CSGPActivityBase a = start(null);
        // The arguments are start URL, end URL, OK path, NG path and ad id; the first two and the
        // id go into the MovieReward intent as sau, eau and adid.
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "startMoveAd", "adstart/1", "adend/1", "adok/1", "adng/1", "appid");
        IntentForResult movie = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MovieReward.class.getName(), movie.intent.getComponent().getClassName());
        assertEquals(999, movie.requestCode);
        assertEquals("adstart/1", movie.intent.getStringExtra("sau"));
        assertEquals("adend/1", movie.intent.getStringExtra("eau"));
        assertEquals("appid", movie.intent.getStringExtra("adid"));
        // The OK and NG paths are loaded under the url_shop_pachidoll string plus a slash.
        String pachidoll = url(R.string.url_shop_pachidoll) + "/";
        // Result code 1 loads the OK path and RESULT_CANCELED the NG path; result 2 shows an error
        // dialog whose button finishes the screen.
        shadowOf(a).receiveResult(movie.intent, 1, null);
        assertEquals(pachidoll + "adok/1", lastUrl(a));
        shadowOf(a).receiveResult(movie.intent, Activity.RESULT_CANCELED, null);
        assertEquals(pachidoll + "adng/1", lastUrl(a));
        shadowOf(a).receiveResult(movie.intent, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(d).getTitle().toString());
        TitleActivityTest.click(d);
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginOpensTitleAndWithdrawClearsUser() throws Exception {
        CSGPActivityBase a = start(null);
        Object bridge = WebPagesTest.bridge(a, R.id.webView1);
        // login starts GreePachiActivity but keeps the stored user; withdraw empties uid and token
        // and then starts it again.
        WebPagesTest.call(bridge, "login");
        assertEquals(GreePachiActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user[0], a.readUserData("uid"));
        WebPagesTest.call(bridge, "withdraw");
        assertEquals("", a.readUserData("uid"));
        assertEquals("", a.readUserData("token"));
        assertEquals(GreePachiActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privatePushPostsALocalNotification() throws Exception {
        CSGPActivityBase a = start(null);
        // The title, message and ticker arguments become the notification's content title, content
        // text and ticker text; the fourth argument is not checked.
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "privatePush", "t", "m", "k", "ad");
        List<Notification> posted = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(Arrays.asList("t", "m", "k"), Arrays.asList(shadowOf(posted.get(0)).getContentTitle().toString(),
                shadowOf(posted.get(0)).getContentText().toString(), posted.get(0).tickerText.toString()));
    }

    /** Calls the bridge from a thread of its own, as the WebView does, then runs what it posted. */
    private static void callFromBridgeThread(Object bridge, String name) throws Exception {
        // An exception thrown on the thread is carried out in the array and rethrown on the test
        // thread, so a failing bridge call fails the test.
        Exception[] failure = {null};
        Thread t = new Thread(() -> {
            try {
                WebPagesTest.call(bridge, name);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        // Joining before idling ensures everything the call posted to the main looper is queued
        // when idle runs.
        t.join();
        if (failure[0] != null) throw failure[0];
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkVersionShowsTheInitCheckOutcomes() throws Exception {
        // Installed 1.10.0 against the server's 1.9.0 must count as up to date, so no dialog
        // shows; compared as plain strings, 1.10.0 would sort before 1.9.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        GameServer.latestVersion = "1.9.0";
        CSGPActivityBase a = start(null);
        Object bridge = WebPagesTest.bridge(a, R.id.webView1);
        // Only this first call runs off the main thread, as calls from the page do; the later
        // calls run on the test thread.
        callFromBridgeThread(bridge, "checkVersion");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GameServer.maintenanceStart = "2020-03-05 09:30:00";
        GameServer.maintenanceEnd = "2020-03-05 12:00:00";
        WebPagesTest.call(bridge, "checkVersion");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The maintenance start and end appear in the message as month, day, hour and minute, with
        // no zero padding, so a minute of 00 prints as 0.
        assertEquals(String.format(url(R.string.dialog_maintenance_message), "3月5日 9時30分", "3月5日 12時0分"), message(d));
        GameServer.maintenanceStart = null;
        GameServer.initError = "1";
        // The maintenance window is cleared and an init error is set before the click; dismissing
        // the dialog runs the check again, which now shows the init failure message.
        TitleActivityTest.click(d);
        assertEquals(url(R.string.dialog_init_chkfaild_message), message(ShadowAlertDialog.getLatestAlertDialog()));

        GameServer.initError = null;
        GameServer.latestVersion = "9.9.9";
        WebPagesTest.call(bridge, "checkVersion");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // A server version above the installed one asks for an update; confirming finishes the
        // screen and opens the url_greepachi_market page.
        assertEquals(url(R.string.dialog_ver_new_message), message(d));
        TitleActivityTest.click(d);
        assertTrue(a.isFinishing());
        assertEquals(url(R.string.url_greepachi_market), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void eventTrakingLogsAppsFlyerEventWithParsedValues() throws Exception {
        CSGPActivityBase a = start(null);
        // The second argument is parsed as name=value pairs joined by &, and every value stays a
        // string, so true arrives as "true".
        WebPagesTest.call(WebPagesTest.bridge(a, R.id.webView1), "eventTraking", "af_tutorial_completion", "af_success=true&af_content_id=top");
        AppsFlyerLib.Event e = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals("af_tutorial_completion", e.name);
        assertEquals(Map.of("af_success", "true", "af_content_id", "top"), e.values);
    }
}
