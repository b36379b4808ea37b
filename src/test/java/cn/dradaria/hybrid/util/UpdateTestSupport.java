package cn.dradaria.hybrid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.dradaria.upgrade.service.UpgradeService;
import cn.dradaria.upgrade.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import localserver.UpgradeServer;

import org.brivirel.LauncherActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets up what the update jobs need: the installed APK, a local upgrade server on loopback with
 * its data folder; and plays Android (services, main looper).
 */
public class UpdateTestSupport extends ExternalResource {
    public static final String AUTH_ID = "YOUR_AUTH_ID";
    public static final String AUTH_KEY = "YOUR_AUTH_KEY";
    /**
     * The step for awaitMain and awaitIdle when nothing has to run after each main-looper message.
     */
    public static final Runnable NOTHING = new Runnable() {
        public void run() {
        }
    };

    public Application app;
    public File installedApk;
    public File dataDir;
    public UpgradeServer server;
    private File mRoot;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh root for each test, so files from one test never reach the next; after() deletes
        // it whole.
        mRoot = Files.createTempDirectory("update").toFile();
        // Seed 1 at 200 KiB here, seed 2 at 300 KiB in publish(): both start with the same 102400
        // bytes, since each head is a prefix of the same Random(0) stream.
        installedApk = write(new File(mRoot, "installed.apk"), apk(1, 200 * 1024));
        // Code that reads the app's own sourceDir now reads this file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = installedApk.getPath();
        // As on a device, external storage is there, but the app holds no permission to write it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataDir = new File(mRoot, "server");
        dataDir.mkdirs();
        server = new UpgradeServer(dataDir, AUTH_ID, AUTH_KEY);
        // start() returns the server's URL; after() clears the property so no later test sees a
        // stopped server.
        System.setProperty("upgrade.server.url", server.start());
    }

    @Override
    protected void after() {
        // The server stops before its data folder is deleted under it.
        server.stop();
        System.clearProperty("upgrade.server.url");
        delete(mRoot);
    }

    /** Puts an APK of version 1.0.2 with the given code in the server's data folder. */
    public File publish(int versionCode, boolean force) throws IOException {
        // The name and version name stay 1.0.2 for any versionCode; a second call overwrites both
        // files.
        File apk = write(new File(dataDir, "hybrid-1.0.2.apk"), apk(2, 300 * 1024));
        String props = "apk=" + apk.getName() + "\nversion_code=" + versionCode + "\nversion_name=1.0.2\n"
                + "content=Faster start\nforce=" + force + "\n";
        write(new File(dataDir, "update.properties"), props.getBytes("UTF-8"));
        return apk;
    }

    /** Fake APK bytes; different seeds share the first half, as two builds of one app would. */
    public static byte[] apk(int seed, int size) {
        // Example: size 204800 gives a 102400-byte head from seed 0 and a 102400-byte tail from
        // seed; an odd size makes the head one byte longer.
        byte[] data = new byte[size];
        // Seed 0 is fixed, so the head is the same for every seed and every run.
        new Random(0).nextBytes(data);
        byte[] tail = new byte[size / 2];
        new Random(seed).nextBytes(tail);
        System.arraycopy(tail, 0, data, size - tail.length, tail.length);
        return data;
    }

    public static File write(File file, byte[] data) throws IOException {
        // The file must have a parent, or getParentFile returns null and this throws.
        file.getParentFile().mkdirs();
        // An existing file is overwritten, not appended to.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** The folder AppUpdateManager has the library save downloads in. */
    public File downloadDir() {
        return NubiaStorageUtil.getOwnCacheDirectory(app, "nubiaHybrid/update");
    }

    /** An engine activity is created; the app's update hook hears of it. */
    public Activity openEngineActivity() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Waits for a dialog other than previous to show. */
    public static Dialog awaitDialog(final Dialog previous) {
        awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                Dialog d = ShadowDialog.getLatestDialog();
                // A new, showing dialog is needed; with previous null, any showing dialog will do.
                return d != null && d != previous && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int buttonId) {
        // findViewById returns null for an id the dialog lacks, and this call then throws.
        dialog.findViewById(buttonId).performClick();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The next recorded start of UpgradeService, or null; starts of other services (the push
     * registration the app makes at start) are passed over.
     */
    public Intent nextUpgradeService() {
        Intent intent;
        do {
            // Each call takes the start off the recorded list, so the starts passed over are gone
            // for later calls too.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(UpgradeService.class.getName()));
        return intent;
    }

    /** Plays Android for a startService the code recorded: runs UpgradeService with its intent. */
    public void runNextService() {
        Intent intent = nextUpgradeService();
        if (intent == null) {
            fail("no service was started");
        }
        // Each run builds a new service instance, always with flags 0 and start id 1.
        Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the download service, then the install service the finished download starts, and
     * returns the install intent; step runs after each main-looper message.
     */
    public Intent downloadAndInstall(Runnable step) {
        runNextService();
        awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                Intent next = shadowOf(app).peekNextStartedService();
                // Other services' starts are taken off the head so the upgrade start can reach it;
                // that one is only peeked, left for runNextService.
                if (next != null && !next.getComponent().getClassName().equals(UpgradeService.class.getName())) {
                    shadowOf(app).getNextStartedService();
                }
                return next != null && next.getComponent().getClassName().equals(UpgradeService.class.getName());
            }
        }, step);
        // the download's last messages are still queued: step through them before the service
        // controller runs the looper on its own
        awaitIdle(step);
        runNextService();
        awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, step);
        awaitIdle(step);
        // Takes the install activity off the list, so a later call won't see it again.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The package installer is asked to open apk through the app's FileProvider. */
    public static void assertInstalls(Intent install, File apk) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The path under cache is the MD5 of the APK's bytes, so it changes with the file's
        // content.
        assertEquals("content://cn.dradaria.hybrid.FileProvider/cache/"
                + MD5Util.getFileMD5(apk.getPath()), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Runs main-looper work one message at a time, calling step after each, until done. */
    public static void awaitMain(BooleanSupplier done, Runnable step) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A deadline in real time, since the looper's own clock may be stood still or moved on.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                step.run();
            } else {
                // When nothing is due, the 10 ms sleep gives background threads time to post to
                // the main looper.
                sleep();
            }
        }
    }

    public static void awaitMain(BooleanSupplier done) {
        awaitMain(done, NOTHING);
    }

    public static void awaitIdle() {
        awaitIdle(NOTHING);
    }

    /** Waits until no AsyncTask runs and the main looper has nothing due. */
    public static void awaitIdle(Runnable step) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // The pool is checked before and after a sleep, so a task that ends and posts its
                // result in between is seen on the looper, not missed.
                if (pool.getActiveCount() > 0) {
                    return false;
                }
                sleep();
                return pool.getActiveCount() == 0 && looper.isIdle();
            }
        }, step);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
