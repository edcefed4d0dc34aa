package net.galrinia.greepachi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RConsistencyTest {
    @Test public void checkedInRMatchesCompiledResources() throws Exception {
        check(R.class); check(jp.obvanex.sdk.android.v2.R.class);
    }
    private static void check(Class<?> r) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : r.getDeclaredClasses()) {
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                int id = f.getInt(null);
                // an R field name is the entry name with '.' as '_' (style Theme.api35 -> Theme_api35)
                assertEquals(r.getName() + "." + type.getSimpleName() + "." + f.getName(),
                    "net.galrinia.greepachi:" + type.getSimpleName() + "/" + f.getName(),
                    res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
                        + res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
