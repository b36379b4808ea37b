/*
 * Sends upgrade-status reports to HttpConstants.getReportURL with HttpUtils.postReport, queued on
 * WorkQueue. report takes the status from the caller. selfReport compares the installed version
 * code with the one stored in public preferences and reports INSTALL_SUCCESS when it has risen.
 * The stored version and name are rewritten right away when no report is due, and otherwise only
 * after a successful post. ReportStatus lists the status codes.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.text.TextUtils;

import cn.dradaria.upgrade.constants.HttpConstants;
import cn.dradaria.upgrade.http.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class ReportUtils {
    public static final String TAG = ReportUtils.class.getSimpleName();

    /**
     * Builds the map on the calling thread, which does reflection and package-manager work, and
     * only queues the network post. unique_key is included only when non-empty, and
     * from_version_name is the currently installed version name.
     */
    public static void report(final Context context, final String authID, 
            final String authKey, final int fromversionCode, 
            final int versionedCode, final int upgradeStatus) {
        final String packageName = context.getPackageName();
        final String uniqueKey = InfoCollect.getUniqueKey(context, packageName);
        final Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(InfoCollect.getPhoneParameter(context));
        map.put("upgrade_type", 0);
        map.put("from_version_code", fromversionCode);
        map.put("version_code", versionedCode);
        map.put("from_version_name", InfoCollect.getVersionName(context));
        if (!TextUtils.isEmpty(uniqueKey)) {
            map.put("unique_key", uniqueKey);
        }

		map.put("package_name", packageName);
		map.put("upgrade_status", upgradeStatus);

		// Calls getUniqueKey a second time only to build this log line.
		Ulog.w(TAG, "report uniquekey:"
				+ InfoCollect.getUniqueKey(context, packageName) + " status:"
				+ upgradeStatus);
		WorkQueue.getInstance().add(new Runnable() {

			@Override
			public void run() {
				HttpUtils.postReport(map, HttpConstants.getReportURL(), authID,
						authKey);

			}
		});
	}

	/**
	 * 第一次接入
	 * 
	 * @param context
	 *            上下文
	 */
	public static void selfReport(final Context context, final String authId, final String authKey) {
		// Disk reads are allowed only around the two preference reads, then the caller's thread
		// policy is restored.
		StrictMode.ThreadPolicy thread = StrictMode.getThreadPolicy();
		StrictMode.allowThreadDiskReads();
		final int preVersion = PrefEditor.readPublicInt(context,
				"version_code", -1);
		final String preVersionName = PrefEditor
				.readPublicString(context, "from_version_name",
						"");
		StrictMode.setThreadPolicy(thread);
		final String pkName = context.getPackageName();
		final int version;
		final String versionName;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkName, 0);
			version = packageInfo.versionCode;
			versionName = packageInfo.versionName;
			Ulog.w(TAG, "preVersion:" + preVersion + " newVersion:"
					+ packageInfo.versionCode);
			// No value stored yet (-1) or a version that is not newer means nothing is reported,
			// and the current code and name become the baseline. For example, stored 5 and
			// installed 6 goes on to report, while stored 6 and installed 6 only rewrites the
			// preferences.
			if (preVersion == -1 || version <= preVersion) {
				Ulog.w(TAG, "no new  install to report!");
				PrefEditor.writePublicInt(context,
						"version_code", packageInfo.versionCode);
				PrefEditor.writePublicString(context,
						"from_version_name", packageInfo.versionName);
				return;
			}

			// The private overload is started on a new thread because it collects device
			// parameters and package meta-data before queueing the post.
			new Thread(new Runnable() {

				@Override
				public void run() {

					ReportUtils.selfReport(context, authId, authKey, preVersion,
							version, pkName, preVersionName, versionName);

				}
			}).start();
		} catch (Exception e) {
			Ulog.w(TAG, "selfReport onException!!");
			return;
		}
		Ulog.w(TAG, "selfReport 1");

	}

	/**
	 * Builds the report with from_* values taken from preferences and the status fixed to
	 * INSTALL_SUCCESS. It stops without reporting if the package cannot be found.
	 */
	private static void selfReport(final Context context, final String authID,
			final String authKey, final int fromversionCode,
			final int versionedCode, final String packageName,
			final String fromversionName, final String versionName) {
		Ulog.w(TAG, "prepare to selfReport");
		final Map<String, Object> map = new HashMap<String, Object>();
		map.putAll(InfoCollect.getPhoneParameter(context));
		map.put("upgrade_type", 0);
		map.put("from_version_code", fromversionCode);
		map.put("version_code", versionedCode);
		map.put("from_version_name", fromversionName);

		PackageManager pck = context.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pck.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Ulog.w(TAG, "selfReport NameNotFoundException:" + packageName);
			e.printStackTrace();
			return;
		}
		if (appInfo != null && appInfo.metaData != null) {
			map
					.put("unique_key", String.valueOf(appInfo.metaData
							.getInt("unique_key")));
		}

		map.put("package_name", packageName);
		map.put("upgrade_status", ReportStatus.INSTALL_SUCCESS);

		WorkQueue.getInstance().add(new Runnable() {
			@Override
			public void run() {
				boolean result = HttpUtils.postReport(map, HttpConstants
						.getReportURL(), authID, authKey);
				Ulog.w(TAG, "sel upgrade success:" + result);

				// Preferences are updated only after a successful post. A failed post leaves the
				// old stored version, so the next selfReport call still sees a newer version and
				// reports again.
				if (result) {
					PrefEditor.writePublicInt(context,
							"version_code", versionedCode);
					PrefEditor.writePublicString(context,
							"from_version_name", versionName);
				}

			}
		});
	}

    /**
     * Status codes 1, 2, 4 and 8, each a distinct power of two.
     */
    public interface ReportStatus {
        int DOWNLOAD_FAILURE = 1;
        int DOWNLOAD_SUCCESS = 2;
        int INSTALL_FAILURE = 4;
        int INSTALL_SUCCESS = 8;
    }
}
