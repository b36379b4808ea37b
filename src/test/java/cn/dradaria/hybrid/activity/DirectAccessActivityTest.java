/*
 * Drives DirectAccessActivity through Robolectric with different launch intents and checks what it
 * hands on: a LauncherActivity intent with package and path, or a permission request and, after a
 * denial, a toast. The success cases go through launch, which grants read-storage permission
 * first, so the activity starts the launcher and finishes at once. The package and path come
 * either from a view URI plus a JSON extra or from plain string extras.
 */
package cn.dradaria.hybrid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.dradaria.hybrid.R;

import org.brivirel.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectAccessActivityTest {
    /**
     * The application Robolectric built for the current test; the permission grants and denials
     * are made on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants storage permission and runs the activity to resumed. It then asserts that the
     * activity closed itself and started LauncherActivity, and returns that started intent for the
     * caller to inspect.
     */
    private Intent launch(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DirectAccessActivity activity = Robolectric.buildActivity(DirectAccessActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void viewIntentOpensThePackageAtTheSourcePathWithALeadingSlash() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.example.puzzle"));
        intent.putExtra("intent_extra_data_key",
                "{\"packageName\":\"cn.dradaria.quicksearchbox\",\"type\":\"quicksearchbox_search\","
                        + "\"extra\":{\"versionCode\":3,\"path\":\"page\"}}");
        Intent started = launch(intent);
        // The package comes from the view URI and not from the JSON packageName, which names the
        // sender; the JSON path "page" comes back as "/page".
        assertEquals("com.example.puzzle", started.getStringExtra(LauncherActivity.EXTRA_PACKAGE));
        assertEquals("/page", started.getStringExtra(LauncherActivity.EXTRA_PATH));
    }

    @Test
    public void explicitExtrasWithoutPathOpenTheRootPage() {
        Intent intent = new Intent(app, DirectAccessActivity.class);
        intent.putExtra("packageName", "com.example.weather");
        // A source extra that is not JSON must not stop the launch, and with no path extra the
        // path falls back to "/".
        intent.putExtra("source", "not json");
        intent.putExtra("versionCode", "12");
        Intent started = launch(intent);
        assertEquals("com.example.weather", started.getStringExtra(LauncherActivity.EXTRA_PACKAGE));
        assertEquals("/", started.getStringExtra(LauncherActivity.EXTRA_PATH));
    }

    @Test
    public void withoutStoragePermissionItAsksAndADenialClosesWithAToast() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DirectAccessActivity activity = Robolectric.buildActivity(DirectAccessActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.example.puzzle"))).setup().get();
        // Request code 0 is the value that is then fed back to onRequestPermissionsResult.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_permission_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // After a denial no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
