/*
 * Drives the self-update through failure cases against the local upgrade server held by the
 * UpdateTestSupport rule. Each case publishes a version, opens the engine activity to trigger the
 * check, and where needed confirms the dialog and runs the queued upgrade service by hand. Each
 * case breaks one step and asserts the toast mapped to the resulting error: server stopped or
 * busy, no content type, a damaged file or patch, or missing metadata. The last case stalls a
 * forced download through a download listener and cancels it from the progress dialog.
 */
package cn.dradaria.hybrid.util;

import static cn.dradaria.hybrid.util.UpdateTestSupport.awaitDialog;
import static cn.dradaria.hybrid.util.UpdateTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import cn.dradaria.hybrid.R;
import cn.dradaria.upgrade.api.NubiaUpgradeManager;
import cn.dradaria.upgrade.http.IDownLoadListener;
import cn.dradaria.upgrade.util.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Failures reach the user as the error codes map them, and a running download can be stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateFailuresTest {
    @Rule
    public UpdateTestSupport s = new UpdateTestSupport();

    /**
     * Waits until any toast exists, because the error can arrive after the call that caused it has
     * returned, then compares the toast's text.
     */
    private void assertToast(int text) {
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(s.app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverUnreachable_showsNetworkNotConnected() throws Exception {
        s.publish(10000200, false);
        // With the server stopped before the check, the check fails and no upgrade service is
        // queued.
        s.server.stop();
        s.openEngineActivity();
        assertToast(R.string.network_not_connected);
        assertNull(s.nextUpgradeService());
    }

    @Test
    public void serverBusy_showsServerBusy() throws Exception {
        s.publish(10000200, false);
        // A busy server still receives the check request, as its request log shows, but the app
        // reports it as busy.
        s.server.setBusy(true);
        s.openEngineActivity();
        assertToast(R.string.upgrade_server_busy);
        assertTrue(s.server.getRequests().contains("/version/check"));
    }

    @Test
    public void fileWithWrongMd5_isDeletedAndShowsDamagedFile() throws Exception {
        File apk = s.publish(10000200, false);
        s.openEngineActivity();
        Dialog dialog = awaitDialog(null);
        // The MD5 of the published APK names the downloaded file. It is taken before the APK is
        // overwritten, so the server then delivers different bytes under the expected hash.
        String md5 = MD5Util.getFileMD5(apk.getPath());
        UpdateTestSupport.write(apk, UpdateTestSupport.apk(3, 300 * 1024));
        click(dialog, R.id.dialog_button_ok);
        s.runNextService();
        assertToast(R.string.update_error_1005);
        // After the mismatch the file is removed, no installer starts, and notification 3, which
        // carries the download progress, is gone.
        assertFalse(new File(s.downloadDir(), md5).exists());
        assertNull(shadowOf(s.app).peekNextStartedActivity());
        NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void appWithoutMetaData_stillChecksForUpdate() throws Exception {
        s.publish(10000200, false);
        // Clearing the installed package's metaData checks that the update check still runs
        // without it.
        shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName())
                .applicationInfo.metaData = null;
        s.openEngineActivity();
        awaitDialog(null);
        assertTrue(s.server.getRequests().contains("/version/check"));
    }

    @Test
    public void downloadWithoutContentType_showsNetworkError() throws Exception {
        s.publish(10000200, false);
        // A download reply with no content type ends in the update_error_1000 toast; the resume
        // case below ends in 1004 instead.
        s.server.setContentType(null);
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);
        s.runNextService();
        assertToast(R.string.update_error_1000);
    }

    @Test
    public void resumeWithoutContentType_showsDownloadRefused() throws Exception {
        File apk = s.publish(10000200, false);
        // A 1 KB .temp file named by the APK's MD5 turns the download into a resume of a partial
        // file.
        UpdateTestSupport.write(new File(s.downloadDir(), MD5Util.getFileMD5(apk.getPath()) + ".temp"), new byte[1024]);
        s.server.setContentType(null);
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);
        s.runNextService();
        assertToast(R.string.update_error_1004);
    }

    @Test
    public void patchThatCannotBeApplied_showsDamagedFile() throws Exception {
        s.publish(10000200, false);
        // A copy of the installed APK named hybrid-1.0.1.apk makes the service ask for a patch.
        // Deleting the installed APK after confirming leaves the patch nothing to apply to.
        Files.copy(s.installedApk.toPath(), new File(s.dataDir, "hybrid-1.0.1.apk").toPath());
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);
        s.installedApk.delete();
        s.runNextService();
        assertToast(R.string.update_error_1005);
    }

    @Test
    public void cancelOnForcedProgress_pausesDownloadKeepsPartAndEndsApp() throws Exception {
        File apk = s.publish(10000200, true);
        s.openEngineActivity();
        click(awaitDialog(null), R.id.dialog_button_ok);
        final Dialog progress = awaitDialog(null);
        // A slow network: the download stalls after its first block until it is stopped.
        final AtomicBoolean stalled = new AtomicBoolean();
        final AtomicBoolean paused = new AtomicBoolean();
        NubiaUpgradeManager.getInstance(s.app, UpdateTestSupport.AUTH_ID, UpdateTestSupport.AUTH_KEY)
                .addDownLoadListener(new IDownLoadListener() {
                    public void onDownloadProgress(int percent) {
                        if (!stalled.getAndSet(true)) {
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                // stopped
                            }
                        }
                    }

                    public void onDownloadPause() {
                        paused.set(true);
                    }

                    public void onStartDownload() {
                    }

                    public void onResumeDownload() {
                    }

                    public void onDownloadError(int code) {
                    }

                    public void onDownloadComplete(String filePath) {
                    }
                });
        s.runNextService();
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return stalled.get();
            }
        });
        // In the forced flow the progress dialog's OK button is the cancel action.
        click(progress, R.id.dialog_button_ok);
        UpdateTestSupport.awaitMain(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return paused.get();
            }
        });
        File part = new File(s.downloadDir(), MD5Util.getFileMD5(apk.getPath()) + ".temp");
        // The partial .temp file is kept, holding some but not all of the APK's bytes.
        assertTrue(part.length() > 0 && part.length() < apk.length());
        // Advances the main looper by 300 ms so that work posted with a short delay runs. Only
        // then does it check that no activity was started and that the process was killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(s.app).peekNextStartedActivity());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
