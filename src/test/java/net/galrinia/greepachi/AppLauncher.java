/*
 * Runs the app's launcher activity, or the activity named by the launch.activity property, inside
 * a Robolectric test, then prints its view tree and saves a PNG of its window. main runs launch
 * through JUnitCore and turns the result into an exit code. launch starts the game and ad servers
 * and registers a user, storing that user only for the game screen. It then builds and resumes the
 * activity, idles the main looper and draws the decor view into a bitmap. print walks the views
 * depth first.
 */
package net.galrinia.greepachi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.galrinia.greepachi.server.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the Android host here) with the stand-in servers running,
 * prints the view tree and writes a screenshot: mvn test-compile exec:exec@run-app
 * [-Dlaunch.activity=net.galrinia.greepachi.CSGPActivityBase]. Not a test (surefire skips the name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Each failure's stack trace is printed, and the exit status is 0 only when launch passed, so
     * the calling build tool sees the outcome.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.out.println("launcher: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        GameServer.start();
        adservice.AdServiceServer.start();
        // An empty property selects the package's launch intent; any other value must be a fully
        // qualified activity class name.
        String name = System.getProperty("launch.activity", "");
        String[] user = GameServer.register(); // the game screen needs a stored user (Title/Terms store one first)
        // A user is registered every time, but only a name ending in .CSGPActivityBase stores it,
        // so other screens start with no stored user.
        if (name.endsWith(".CSGPActivityBase")) TitleActivityTest.storeUser(user[0], user[1]);
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        // Taking the class from the intent's component lets both branches feed the same
        // buildActivity call; a class that is not an Activity fails here with ClassCastException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling runs what the activity posted during setup, so the sizes and views printed below
        // include that work.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("launcher: " + cls.getName() + " resumed; decor " + root.getWidth() + "x" + root.getHeight());
        print(root, "");
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String png = System.getProperty("launch.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher: screenshot " + png);
    }

    private static void print(View v, String indent) {
        String id = "";
        try {
            // Views with no id print none; an id with no resource entry makes getResourceEntryName
            // throw, and the raw number is printed instead.
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            id = " #" + v.getId();
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight()
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Children are printed in child order, each two spaces deeper than its parent.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
