package com.lorrelio.manly_pro.utils.showme;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StoreState;
import com.lorrelio.manly_pro.utils.BusProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test side of the billing stand-in. install() plays the device's part: the Play billing intent
 * BillingHelper binds resolves, and binding it reaches the stand-in service. fresh() gives
 * BillingHelper the state of a new process.
 */
public final class BillingStore {
    private BillingStore() {
    }

    /** A new process: no BillingHelper state kept, a store with no purchase. */
    public static void fresh() {
        try {
            Class<?> holder = Class.forName(BillingHelper.class.getName() + "$InstanceHolder");
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            Constructor<BillingHelper> constructor = BillingHelper.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance.set(null, constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StoreState.reset();
    }

    /**
     * The Play Store is on the device: its billing intent resolves, and binding it connects to the
     * stand-in service, created as the system would create it.
     */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        InAppBillingService store = Robolectric.buildService(InAppBillingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        // as on a device: unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * After a test: a store with no purchase, no purchase state kept, and this test's application
     * off the app's bus (the bus outlives the test; a process has one application).
     */
    public static void uninstall() {
        try {
            BusProvider.getInstance().unregister(RuntimeEnvironment.getApplication());
        } catch (IllegalArgumentException notRegistered) {
            // nothing to remove
        }
        fresh();
    }

    /** Lets inventory loads still running from an earlier start end. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Test code only: the store holds the user's subscription to sku. */
    public static void ownSubscription(String sku) {
        StoreState.own(RuntimeEnvironment.getApplication().getPackageName(), "subs", sku);
    }

    /** Runs the main looper until the condition holds (the inventory loads on its own thread). */
    public static void idleUntil(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting");
        }
    }

    public interface Condition {
        boolean holds();
    }
}
