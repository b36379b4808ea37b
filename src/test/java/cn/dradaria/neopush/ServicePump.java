package cn.dradaria.neopush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import cn.dradaria.neopush.sdk.PushMessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app's services under Robolectric, where startService only records
 * the intent and bindService reaches only registered binders: each recorded start of one of the
 * app's services goes to an instance of it (made on first use, and anew after the service stopped
 * itself), and the binder of every instance is registered for binds. PushMessageHandler, which the
 * push service binds before anything starts it, is made at once. The main looper runs with a clock
 * that keeps pace with real time, so delayed work on the app's threads comes due as on a device.
 */
public class ServicePump {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<Intent> mDelivered = new ArrayList<Intent>();
    private int mStartId;
    /**
     * The real time the main looper's clock was last moved to; step() moves it by what has passed
     * since.
     */
    private long mClock = System.nanoTime();

    public ServicePump(Application app) {
        mApp = app;
        service(PushMessageHandler.class.getName());
    }

    /** Every start delivered so far. */
    public List<Intent> getDelivered() {
        return mDelivered;
    }

    /** Delivers the starts recorded so far; returns how many. */
    public int deliver() {
        int count = 0;
        // Every recorded start is taken; starts with no component or for other packages are
        // dropped and not kept in mDelivered.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && mApp.getPackageName().equals(component.getPackageName())) {
                // One start id rising across all services, starting at 1.
                service(component.getClassName()).onStartCommand(intent, 0, ++mStartId);
                mDelivered.add(intent);
                count++;
            }
        }
        return count;
    }

    /**
     * Delivers starts and runs the main looper until the condition holds or timeoutMs (real time)
     * pass; returns whether it held.
     */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // Example: 15000 ms are 15,000,000,000 ns.
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
            // The pause lets the app's own threads make progress between steps.
            Thread.sleep(20);
        }
        return true;
    }

    /** Moves the clock on by ms at once (delayed work comes due) and delivers what that started. */
    public void advance(long ms) {
        deliver();
        // mClock is left as is, so the next step adds only the real time passed, keeping the
        // looper ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    /** Runs until nothing has been started for half a second, so no start is left undelivered. */
    public void drain() throws Exception {
        // An array, so the anonymous class can update it.
        final long[] quiet = {System.nanoTime()};
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (deliver() > 0) {
                    quiet[0] = System.nanoTime();
                }
                // 500000000 ns are half a second; runUntil gives up on draining after 10 s.
                return System.nanoTime() - quiet[0] > 500000000L;
            }
        }, 10000);
    }

    private void step() {
        deliver();
        long now = System.nanoTime();
        // Example: 20 ms of sleep and some work between steps move the looper clock on about 20 ms
        // or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - mClock));
        mClock = now;
        deliver();
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = mServices.get(className);
        // Android destroys a service that stopped itself; the next start makes a new one (an
        // IntentService stops after each intent and is kept, its queue may hold the next one)
        if (controller != null && !(controller.get() instanceof IntentService)
                && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                // Only created here; deliver() calls onStartCommand itself.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // Registered before onBind, so the map holds it even if onBind throws.
            mServices.put(className, controller);
            ComponentName component = new ComponentName(mApp, className);
            Intent bind = new Intent().setComponent(component);
            IBinder binder = controller.get().onBind(bind);
            if (binder != null) {
                // Only a non-null binder is registered; without one, binds to this component still
                // reach nothing.
                shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
            }
        }
        return controller.get();
    }
}
