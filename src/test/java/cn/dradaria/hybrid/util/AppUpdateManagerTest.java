package cn.dradaria.hybrid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.dradaria.hybrid.R;
import cn.dradaria.upgrade.util.MD5Util;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.brivirel.LauncherActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new UpdateTestSupport(tmp.getRoot());
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** Plays the engine: an activity is created and the hook hears of it. */
    private Activity openEngineActivity() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppUpdateManager.getInstance(s.app).onCreate(activity);
        return activity;
    }

    private static Dialog awaitDialog(final Dialog previous) {
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != previous && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the download service, then the install service, and returns the install intent. */
    private Intent downloadAndInstall(Runnable step) {
        s.runNextService();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(s.app).peekNextStartedService() != null;
            }
        }, step);
        s.runNextService();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shadowOf(s.app).peekNextStartedActivity() != null;
            }
        }, step);
        return shadowOf(s.app).getNextStartedActivity();
    }

    private static void assertInstalls(Intent install, File apk) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.dradaria.hybrid.FileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String md5 = MD5Util.getFileMD5(apk.getPath());
        assertEquals(md5, install.getData().getLastPathSegment());
    }

    @Test
    public void noUpdate_checkReachesServerAndNothingIsShown() throws Exception {
        s.publish(UpdateTestSupport.INSTALLED_CODE, false);
        openEngineActivity();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return s.server.getRequests().contains("/version/check");
            }
        });
        UpdateTestSupport.awaitIdle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void normalUpdate_laterClosesAndUpdateDownloadsWithNotificationThenInstalls() throws Exception {
        File apk = s.publish(10000200, false);
        openEngineActivity();
        Dialog dialog = awaitDialog(null);
        assertEquals(s.app.getString(R.string.update_title), text(dialog, R.id.updateinfo));
        assertEquals("Faster start", text(dialog, R.id.updatecontent));
        click(dialog, R.id.dialog_button_cancel);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(s.app).peekNextStartedService());

        openEngineActivity();
        dialog = awaitDialog(dialog);
        assertEquals(s.app.getString(R.string.update_version), text(dialog, R.id.dialog_button_ok));
        click(dialog, R.id.dialog_button_ok);
        final NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final int[] progress = {-1};
        Intent install = downloadAndInstall(new Runnable() {
            public void run() {
                Notification n = shadowOf(nm).getNotification(3);
                if (n != null) {
                    progress[0] = Math.max(progress[0], n.extras.getInt(Notification.EXTRA_PROGRESS, -1));
                }
            }
        });
        assertInstalls(install, apk);
        assertEquals(100, progress[0]);
        UpdateTestSupport.awaitIdle();
        assertNull(shadowOf(nm).getNotification(3));
    }
}
