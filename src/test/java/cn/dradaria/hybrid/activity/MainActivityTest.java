/*
 * Checks the home screen built by MainActivity: the toolbar title and an AppItemFragment in the
 * content slot. It also checks that the fragment's list shows the quick-app packages recorded as
 * sessions through the content resolver. Sessions are written before the activity is built, so the
 * list reads them at setup. A tap on an entry must start LauncherActivity for that package at its
 * root path.
 */
package cn.dradaria.hybrid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import cn.dradaria.hybrid.R;
import cn.dradaria.hybrid.fragment.AppItemFragment;
import cn.dradaria.hybrid.persistence.RpkSessionTable;

import org.brivirel.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensHomeWithToolbarAndAppList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AppItemFragment);
    }

    /**
     * Inserts a session row holding only a package name and a start time, through the resolver and
     * the app's provider URI.
     */
    private static void recordSession(String packageName, long start) {
        ContentValues values = new ContentValues();
        values.put(RpkSessionTable.Columns.RPK_PACKAGE_NAME, packageName);
        values.put(RpkSessionTable.Columns.RPK_START_TIME, start);
        RuntimeEnvironment.getApplication().getContentResolver().insert(RpkSessionTable.getContentUri(), values);
    }

    @Test
    public void homeListsTheRecordedQuickAppsNewestFirstAndATapOpensOne() {
        recordSession("com.example.puzzle", 1000);
        recordSession("com.example.weather", 3000);
        recordSession("com.example.puzzle", 2000);
        // Three sessions exist, two of them for puzzle. The list holds two distinct packages
        // ordered by latest start: weather (3000) comes before puzzle, whose newer session (2000)
        // beats its older one (1000).
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("com.example.weather", list.getAdapter().getItem(0));
        assertEquals("com.example.puzzle", list.getAdapter().getItem(1));

        // Position 1 is puzzle, the second item in the order asserted above.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.example.puzzle", open.getStringExtra(LauncherActivity.EXTRA_PACKAGE));
        assertEquals("/", open.getStringExtra(LauncherActivity.EXTRA_PATH));
    }
}
