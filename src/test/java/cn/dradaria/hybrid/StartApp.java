package cn.dradaria.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.hybrid.net.HttpConstant;

import java.io.File;
import java.io.FileOutputStream;

import localserver.StoreServer;
import localserver.UpgradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric with the stand-in servers, opens the
 * launcher screen, prints the texts it shows and saves a screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer store = new StoreServer(new File("stubs/data/store"));
        HttpConstant.STORE_URL = store.getUrl();
        System.out.println("[start] store stand-in at " + store.getUrl());
        UpgradeServer upgrade = new UpgradeServer(new File("stubs/data/upgrade"), "YOUR_AUTH_ID", "YOUR_AUTH_KEY");
        System.setProperty("upgrade.server.url", upgrade.start());
        System.out.println("[start] upgrade stand-in at " + System.getProperty("upgrade.server.url"));
        // Android's part: the installed package is the one the build made.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("[start] launcher screen: " + home.getClass().getName());
        printTexts(home.getWindow().getDecorView());

        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot saved to " + png.getAbsolutePath());

        long end = System.currentTimeMillis() + 10000;
        while (!upgrade.getRequests().contains("/version/check") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("[start] update check " + (upgrade.getRequests().contains("/version/check")
                ? "reached the upgrade stand-in: " + upgrade.getRequests() : "did not reach the upgrade stand-in"));
        upgrade.stop();
        store.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
