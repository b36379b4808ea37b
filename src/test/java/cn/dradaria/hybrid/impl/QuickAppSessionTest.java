/*
 * Follows a search view intent through DirectAccessActivity into a real LauncherActivity and
 * checks what that leaves behind. An RpkInfo placed in RpkInfoCacheManager supplies the download
 * URL the launcher shows. Taking the launcher through pause, stop and destroy must then yield one
 * session row with an end time, the version and a start time. That row can appear after destroy
 * returns, so the provider is polled.
 */
package cn.dradaria.hybrid.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import cn.dradaria.hybrid.activity.DirectAccessActivity;
import cn.dradaria.hybrid.app.RpkInfo;
import cn.dradaria.hybrid.app.RpkInfoCacheManager;
import cn.dradaria.hybrid.persistence.RpkSessionTable;

import org.brivirel.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickAppSessionTest {

    @Test
    public void openingAQuickAppRecordsItsSessionAndTakesItsPackageFromTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cache entry has to exist before the launcher starts, because the shown text is
        // checked for its URL.
        RpkInfoCacheManager.addRpkInfoToCache("com.example.puzzle",
                new RpkInfo("com.example.puzzle", "https://store.example/puzzle.rpk", 3, null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.example.puzzle"));
        view.putExtra("intent_extra_data_key", "{\"packageName\":\"cn.dradaria.quicksearchbox\","
                + "\"type\":\"quicksearchbox_search\",\"extra\":{\"versionCode\":3,\"path\":\"page\"}}");
        DirectAccessActivity access = Robolectric.buildActivity(DirectAccessActivity.class, view).setup().get();

        // Feeds the intent that DirectAccessActivity started to LauncherActivity, so package and
        // "/page" arrive the way they would on a device.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(access).getNextStartedActivity()).setup();
        String shown = text(launcher.get());
        assertTrue(shown, shown.contains("com.example.puzzle/page"));
        assertTrue(shown, shown.contains("from https://store.example/puzzle.rpk"));
        launcher.pause().stop().destroy();

        // Polls every 20 ms for up to five seconds until a row with an end time exists. An empty
        // cursor means not yet, and a timeout fails.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Cursor c = app.getContentResolver().query(RpkSessionTable.getContentUri(), null,
                    RpkSessionTable.Columns.RPK_END_TIME + " IS NOT NULL", null, null)) {
                if (c.moveToFirst()) {
                    assertEquals(1, c.getCount());
                    assertEquals("com.example.puzzle", c.getString(c.getColumnIndex(RpkSessionTable.Columns.RPK_PACKAGE_NAME)));
                    // The version reads back as the text "3", the versionCode given both in the
                    // cached RpkInfo and in the JSON extra.
                    assertEquals("3", c.getString(c.getColumnIndex(RpkSessionTable.Columns.RPK_VERSION)));
                    long start = c.getLong(c.getColumnIndex(RpkSessionTable.Columns.RPK_START_TIME));
                    assertTrue(start > 0 && start <= c.getLong(c.getColumnIndex(RpkSessionTable.Columns.RPK_END_TIME)));
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no session was recorded");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Returns the text of the first child of the content view, where the launcher shows package,
     * path and source.
     */
    private static String text(LauncherActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
