package cn.dradaria.hybrid;

import android.content.Context;
import android.support.v4.content.FileProvider;

import cn.dradaria.hybrid.persistence.NubiaProvider;
import cn.dradaria.hybrid.util.AppUpdateManager;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The app's Application as Robolectric runs it for each test (Robolectric picks Test + the
 * manifest's class name). A test is a new process on a device, but Robolectric keeps the app's
 * static state between tests, so the process-wide singletons are cleared before the app starts.
 */
public class TestApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // The singletons are cleared before super.attachBaseContext, so nothing the app builds
        // while attaching can pick up objects holding the previous test's context.
        try {
            ((Collection<?>) field(NubiaProvider.class, "sTables").get(null)).clear();
            field(AppUpdateManager.class, "mAppUpdateManager").set(null, null);
            field(NubiaUpgradeManager.class, "sUpgradeManager").set(null, null);
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails every test here instead of leaving state to leak
            // silently between tests.
            throw new IllegalStateException(e);
        }
        super.attachBaseContext(base);
    }

    /**
     * Only fields declared on the given class itself are found, not inherited ones, and they are
     * opened to reflection.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
