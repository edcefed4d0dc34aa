package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import net.galrinia.greepachi.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Terms of service and account transfer pages, and the page's "app" bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        GameServer.reset();
    }

    static Object bridge(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("app");
    }

    static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void termsPageRegistersUserAndOpensGame() throws Exception {
        Activity terms = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
        WebView wv = terms.findViewById(R.id.newUserWebView);
        assertEquals(app.getString(R.string.url_termsofservice), shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(wv, app.getString(R.string.url_termtransfer)));
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(terms).getNextStartedActivity().getDataString());

        String[] user = GameServer.register();
        call(bridge(terms, R.id.newUserWebView), "regist", user[0], user[1]);
        assertEquals(user[0], app.getSharedPreferences(app.getPackageName() + "_csgpdata", Context.MODE_PRIVATE).getString("uid", ""));
        assertEquals(CSGPActivityBase.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void transferPageLoginClosesAndSjumpOpensOnlyHttp() throws Exception {
        Activity transfer = Robolectric.buildActivity(TermTransferActivity.class).setup().get();
        WebView wv = transfer.findViewById(R.id.newUserWebView);
        assertEquals(app.getString(R.string.url_termtransfer), shadowOf(wv).getLastLoadedUrl());

        Object bridge = bridge(transfer, R.id.newUserWebView);
        call(bridge, "sjump", "ftp://example.org/", "_blank");
        assertNull(shadowOf(transfer).getNextStartedActivity());
        call(bridge, "sjump", "https://example.org/", "_blank");
        Intent view = shadowOf(transfer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        call(bridge, "login");
        assertTrue(transfer.isFinishing());
    }
}
