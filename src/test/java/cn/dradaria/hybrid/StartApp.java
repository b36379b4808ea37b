/*
 * Starts the four local servers and points the app's static URL fields and system property at them
 * before anything launches. It then shadows the package and network, creates the pump, builds
 * whichever activity the launch intent names, prints its visible texts, draws it into a PNG, and
 * waits for an update check and a push activation. Outcomes are printed rather than asserted, so
 * the run ends normally whether or not they happened.
 */
package cn.dradaria.hybrid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.hybrid.net.HttpConstant;
import cn.dradaria.neopush.ServicePump;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.NeoPushSocketManager;

import java.io.File;
import java.io.FileOutputStream;

import localserver.PushServer;
import localserver.PushTicketServer;
import localserver.StoreServer;
import localserver.UpgradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        // Assigned before the launcher opens, so requests to the store URL reach this server.
        HttpConstant.STORE_URL = store.getUrl();
        System.out.println("[start] store stand-in at " + store.getUrl());
        // Text sealed as in AesFormatDataImpl opens only with the same key and id, so this pair
        // must match the one the app seals with.
        final UpgradeServer upgrade = new UpgradeServer(new File("stubs/data/upgrade"), "YOUR_AUTH_ID", "YOUR_AUTH_KEY");
        // HttpConstants reads this property on every call, so setting it before launch sends every
        // update URL to this server.
        System.setProperty("upgrade.server.url", upgrade.start());
        System.out.println("[start] upgrade stand-in at " + System.getProperty("upgrade.server.url"));
        final PushServer push = new PushServer(new File("stubs/data/push"));
        PushTicketServer tickets = new PushTicketServer(push);
        BuildConfig.TICKET_URL = tickets.getUrl() + "/ticket";
        System.out.println("[start] push stand-in on port " + push.getPort() + ", tickets at " + tickets.getUrl());
        // Android's part: the installed package is the one the build made, the network is Wi-Fi,
        // and the pump runs the services the app starts.
        final Application app = RuntimeEnvironment.getApplication();
        // Points the app's installed package file at the resource package the build wrote to
        // target.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = new File("target/resources.ap_").getAbsolutePath();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ServicePump pump = new ServicePump(app);

        // The launcher class comes from the launch intent and is loaded by name, so a changed
        // launcher needs no edit here. A manifest without a launcher makes launcher null and fails
        // at getComponent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("[start] launcher screen: " + home.getClass().getName());
        printTexts(home.getWindow().getDecorView());

        View root = home.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the views the same size as the
        // bitmap they are drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/home.png");
        // Creates target/screenshots when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot saved to " + png.getAbsolutePath());

        // Waits for both the update check and an ACTIVE line for this package, with a 15000 limit.
        // The returned boolean is ignored, and the lines below report each part separately.
        pump.runUntil(() -> upgrade.getRequests().contains("/version/check")
                && push.count("ACTIVE " + app.getPackageName()) > 0, 15000);
        System.out.println("[start] update check " + (upgrade.getRequests().contains("/version/check")
                ? "reached the upgrade stand-in: " + upgrade.getRequests() : "did not reach the upgrade stand-in"));
        System.out.println("[start] push registration " + (push.count("ACTIVE " + app.getPackageName()) > 0
                ? "completed, reg id " + push.getRegId(app.getPackageName()) : "did not complete"));
        System.out.println("[start] push stand-in got " + push.getReceived());
        pump.drain();
        NeoPushSocketManager.INSTANCE.disConnect();
        tickets.stop();
        push.stop();
        upgrade.stop();
        store.stop();
    }

    /**
     * Walks the view tree depth first, children in index order, and prints each shown TextView
     * that has text, including subclasses such as Button.
     */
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
