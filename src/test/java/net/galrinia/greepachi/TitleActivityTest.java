package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.galrinia.greepachi.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title screen (the launcher): the init check's outcomes and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        GameServer.reset();
        AppsFlyerLib.getInstance().events.clear();
    }

    static void storeUser(String uid, String token) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_csgpdata", Context.MODE_PRIVATE)
                .edit().putString("uid", uid).putString("token", token).commit();
    }

    private TitleActivity start(Intent intent) {
        return Robolectric.buildActivity(net.talveren.android.pf.greeapp3358.GreePachiActivity.class, intent).setup().get();
    }

    static void click(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startButtonOpensTermsWithoutUserAndGameWithUser() {
        TitleActivity title = start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ImageButton) title.findViewById(R.id.registStartButton)).performClick();
        assertEquals(TermsOfServiceActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());

        storeUser("123", "tok");
        title = start(null);
        ((ImageButton) title.findViewById(R.id.registStartButton)).performClick();
        assertEquals(CSGPActivityBase.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
        assertTrue(title.isFinishing());
        assertEquals("af_login", AppsFlyerLib.getInstance().events.get(0).name);
    }

    @Test
    public void transferButtonOpensTransferPage() {
        TitleActivity title = start(null);
        ((ImageButton) title.findViewById(R.id.accTransferButton)).performClick();
        assertEquals(TermTransferActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cnrcdFromPushExtraOrLaunchUrlOpensThatPage() {
        storeUser("123", "tok");
        TitleActivity title = start(new Intent().putExtra("cnrcd", "shop"));
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(CSGPActivityBase.class.getName(), next.getComponent().getClassName());
        assertEquals("shop", next.getStringExtra("cnrcd"));

        title = start(new Intent(Intent.ACTION_VIEW, Uri.parse("greepachi://open?cnrcd=gacha")).putExtra("cnrcd", "shop"));
        assertEquals("gacha", shadowOf(title).getNextStartedActivity().getStringExtra("cnrcd"));
    }

    @Test
    public void versionUpOpensStore() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        GameServer.latestVersion = "1.10.0";
        TitleActivity title = start(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_ver_new_message), message(d));
        click(d);
        assertTrue(title.isFinishing());
        Intent store = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.url_greepachi_market), store.getDataString());
    }

    @Test
    public void maintenanceShowsTimesAndRetries() {
        GameServer.maintenanceStart = "2020-03-05 09:30:00";
        GameServer.maintenanceEnd = "2020-03-05 12:00:00";
        start(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.dialog_maintenance_message), "3月5日 9時30分", "3月5日 12時0分"), message(d));
        GameServer.maintenanceStart = null;
        int before = GameServer.requests.size();
        click(d);
        assertEquals(before + 1, GameServer.requests.size());
    }

    @Test
    public void serverErrorShowsRetryDialog() {
        GameServer.initError = "1";
        start(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_init_chkfaild_message), message(d));
        assertEquals(app.getString(R.string.dialog_init_chkfaild_button_retry), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void connectOrReadTimeoutShowsErrorAndFinishes() throws Exception {
        // A listening socket whose accept queue is full drops new connections: the connect times out.
        GameServer.stop();
        List<Socket> held = new ArrayList<>();
        try (ServerSocket full = new ServerSocket(GameServer.port, 1, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 3; i++) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), GameServer.port), 300);
                } catch (java.io.IOException e) {
                    // the queue is full already
                }
                held.add(s);
            }
            TitleActivity title = start(null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("通信エラー", shadowOf(d).getTitle().toString());
            click(d);
            assertTrue(title.isFinishing());
        } finally {
            for (Socket s : held) s.close();
        }
        // A socket that takes the connection and never answers (closed after 6 s in any case): the read times out.
        try (ServerSocket silent = new ServerSocket(GameServer.port, 50, InetAddress.getLoopbackAddress())) {
            new Timer(true).schedule(new TimerTask() {
                public void run() {
                    try {
                        silent.close();
                    } catch (java.io.IOException e) {
                        // closed already
                    }
                }
            }, 6000);
            start(null);
            assertEquals("通信エラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            GameServer.start();
        }
    }
}
