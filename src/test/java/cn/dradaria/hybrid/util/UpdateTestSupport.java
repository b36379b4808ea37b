package cn.dradaria.hybrid.util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.service.UpgradeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import localserver.UpgradeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets up what the update jobs need: the installed APK, a local upgrade server with a newer APK
 * in its data folder, fresh singletons; and plays the engine and Android (services, main looper).
 */
public class UpdateTestSupport {
    public static final int INSTALLED_CODE = 10000100;

    public final Application app = RuntimeEnvironment.getApplication();
    public final File installedApk;
    public final File dataDir;
    public final UpgradeServer server;

    public UpdateTestSupport(File root) throws Exception {
        installedApk = write(new File(root, "installed.apk"), apk(1, 200 * 1024));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = installedApk.getPath();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataDir = new File(root, "server");
        dataDir.mkdirs();
        server = new UpgradeServer(dataDir, "YOUR_AUTH_ID", "YOUR_AUTH_KEY");
        System.setProperty("upgrade.server.url", server.start());
        reset(AppUpdateManager.class, "mAppUpdateManager");
        reset(NubiaUpgradeManager.class, "sUpgradeManager");
    }

    public void close() {
        server.stop();
        System.clearProperty("upgrade.server.url");
    }

    /** Puts an APK of version 1.0.2 with the given code in the server's data folder. */
    public File publish(int versionCode, boolean force) throws IOException {
        File apk = write(new File(dataDir, "hybrid-1.0.2.apk"), apk(2, 300 * 1024));
        String props = "apk=" + apk.getName() + "\nversion_code=" + versionCode + "\nversion_name=1.0.2\n"
                + "content=Faster start\nforce=" + force + "\n";
        write(new File(dataDir, "update.properties"), props.getBytes("UTF-8"));
        return apk;
    }

    /** Fake APK bytes; different seeds share the first half, as two builds of one app would. */
    public static byte[] apk(int seed, int size) {
        byte[] data = new byte[size];
        new Random(0).nextBytes(data);
        byte[] tail = new byte[size / 2];
        new Random(seed).nextBytes(tail);
        System.arraycopy(tail, 0, data, size - tail.length, tail.length);
        return data;
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** The folder AppUpdateManager has the library save downloads in. */
    public File downloadDir() {
        return NubiaStorageUtil.getOwnCacheDirectory(app, "nubiaHybrid/update");
    }

    /** Plays Android for a startService the code recorded: runs UpgradeService with its intent. */
    public void runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            fail("no service was started");
        }
        Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
    }

    /** Runs main-looper work one message at a time, calling step after each, until done. */
    public static void awaitMain(BooleanSupplier done, Runnable step) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                step.run();
            } else {
                sleep();
            }
        }
    }

    public static void awaitMain(BooleanSupplier done) {
        awaitMain(done, new Runnable() {
            public void run() {
            }
        });
    }

    /** Waits until no AsyncTask runs and the main looper has nothing due. */
    public static void awaitIdle() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                if (pool.getActiveCount() > 0) {
                    return false;
                }
                sleep();
                return pool.getActiveCount() == 0 && looper.isIdle();
            }
        });
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
