/*
 * Runs the successful self-update paths against the local upgrade server of the UpdateTestSupport
 * rule. These are: no newer version, a normal update with its optional dialog and progress
 * notification, a forced update with its blocking dialogs, resuming a partial download, and
 * rebuilding the APK from a patch. Each case publishes a version, opens the engine activity to
 * trigger the check, and confirms the dialog. It then lets downloadAndInstall run the service, and
 * assertInstalls matches the resulting install intent against the published APK.
 */
package cn.dradaria.hybrid.util;

import static cn.dradaria.hybrid.util.UpdateTestSupport.NOTHING;
import static cn.dradaria.hybrid.util.UpdateTestSupport.assertInstalls;
import static cn.dradaria.hybrid.util.UpdateTestSupport.awaitDialog;
import static cn.dradaria.hybrid.util.UpdateTestSupport.click;
import static cn.dradaria.hybrid.util.UpdateTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.hybrid.R;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.util.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The self-update jobs, from the engine's activity hook to the install intent, against the local
 * upgrade server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    @Rule
    public UpdateTestSupport s = new UpdateTestSupport();

    @Test
    public void noUpdate_checkReachesServerAndNothingIsShown() throws Exception {
        // Publishing this lower value leaves the installed app current. So once the check request
        // has arrived and all work is idle, no dialog and no toast may exist.
        s.publish(10000100, false);
        s.openEngineActivity();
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
    public void normalUpdate_laterCloses_updateDownloadsWithNotificationAndInstalls() throws Exception {
        File apk = s.publish(10000200, false);
        s.openEngineActivity();
        Dialog dialog = awaitDialog(null);
        assertEquals(s.app.getString(R.string.update_title), text(dialog, R.id.updateinfo));
        assertEquals("Faster start", text(dialog, R.id.updatecontent));
        // Later closes the dialog without queuing the upgrade service; opening the engine activity
        // again brings the dialog back.
        click(dialog, R.id.dialog_button_cancel);
        assertFalse(dialog.isShowing());
        assertNull(s.nextUpgradeService());

        s.openEngineActivity();
        dialog = awaitDialog(dialog);
        assertEquals(s.app.getString(R.string.update_version), text(dialog, R.id.dialog_button_ok));
        click(dialog, R.id.dialog_button_ok);
        final NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps the highest progress seen in notification 3, starting from -1, each time
        // downloadAndInstall runs the callback. Progress must reach 100, and the notification must
        // be removed afterwards.
        final int[] progress = {-1};
        Intent install = s.downloadAndInstall(new Runnable() {
            public void run() {
                Notification n = shadowOf(nm).getNotification(3);
                if (n != null) {
                    progress[0] = Math.max(progress[0], n.extras.getInt(Notification.EXTRA_PROGRESS, -1));
                }
            }
        });
        assertInstalls(install, apk);
        assertEquals(100, progress[0]);
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void forcedUpdate_forcedDialogThenProgressDialogThenInstall() throws Exception {
        File apk = s.publish(10000200, true);
        s.openEngineActivity();
        Dialog dialog = awaitDialog(null);
        // The forced dialog names both versions through the force_update string and cannot be
        // cancelled.
        assertEquals(s.app.getString(R.string.force_update, "1.0.2", "1.0.1.0"), text(dialog, R.id.message_textview));
        assertEquals(s.app.getString(R.string.download_install), text(dialog, R.id.dialog_button_ok));
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, R.id.dialog_button_ok);
        Dialog progress = awaitDialog(dialog);
        // The progress dialog reuses its OK button as cancel, which is how AppUpdateFailuresTest
        // stops a running download.
        assertEquals(s.app.getString(R.string.cancel), text(progress, R.id.dialog_button_ok));

        assertInstalls(s.downloadAndInstall(NOTHING), apk);
        assertEquals("100%", text(progress, R.id.download_progress));
        // The size line shows downloaded and total size, both 300KB at completion.
        assertEquals("300KB/300KB", text(progress, R.id.download_size));
    }

    @Test
    public void listenerRemovingItselfDuringDownload_updateStillInstalls() throws Exception {
        File apk = s.publish(10000200, false);
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);
        final NubiaUpgradeManager manager = NubiaUpgradeManager.getInstance(s.app,
                UpdateTestSupport.AUTH_ID, UpdateTestSupport.AUTH_KEY);
        // The listener removes itself from inside its own start callback, while the manager is
        // delivering events; the download must still finish and install.
        manager.addDownLoadListener(new IDownLoadListener() {
            public void onStartDownload() {
                manager.removeDownloadListener(this);
            }

            public void onResumeDownload() {
            }

            public void onDownloadPause() {
            }

            public void onDownloadProgress(int percent) {
            }

            public void onDownloadError(int code) {
            }

            public void onDownloadComplete(String filePath) {
            }
        });
        assertInstalls(s.downloadAndInstall(NOTHING), apk);
    }

    @Test
    public void resume_partlyDownloadedFileContinuesWithRange() throws Exception {
        File apk = s.publish(10000200, false);
        // Saves the first 100 KB of the APK as the .temp file named by its MD5. The next request
        // must then ask for the rest from byte 102400 (100 × 1024).
        byte[] head = Arrays.copyOf(Files.readAllBytes(apk.toPath()), 100 * 1024);
        UpdateTestSupport.write(new File(s.downloadDir(), MD5Util.getFileMD5(apk.getPath()) + ".temp"), head);
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);

        assertInstalls(s.downloadAndInstall(NOTHING), apk);
        assertTrue(s.server.getRequests().contains("/dl/hybrid-1.0.2.apk RANGE bytes=102400-"));
    }

    @Test
    public void patchUpdate_rebuildsNewApkFromInstalledOneAndInstalls() throws Exception {
        File apk = s.publish(10000200, false);
        // Places a copy of the installed APK as hybrid-1.0.1.apk in the data directory. The
        // service then requests a patch named by the old and new MD5s, builds the new APK under
        // its MD5, and removes the patch file.
        Files.copy(s.installedApk.toPath(), new File(s.dataDir, "hybrid-1.0.1.apk").toPath());
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);

        assertInstalls(s.downloadAndInstall(NOTHING), apk);
        String md5New = MD5Util.getFileMD5(apk.getPath());
        assertTrue(s.server.getRequests().contains(
                "/dl/" + MD5Util.getFileMD5(s.installedApk.getPath()) + "-" + md5New + ".patch"));
        assertEquals(md5New, MD5Util.getFileMD5(new File(s.downloadDir(), md5New).getPath()));
        assertFalse(new File(s.downloadDir(), md5New + ".patch").exists());
    }
}
