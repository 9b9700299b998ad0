package com.obretor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obretor.data.PushHelper;
import com.obretor.push.AppConfig;
import com.obretor.push.PushConfig;
import com.obretor.push.PushService;
import com.obretor.push.PushSession;
import com.obretor.push.request.WorkerController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the host for tests: runs PushService and hands it every start that was recorded for it. */
public class HostDriver {
    public final ServiceController<PushService> controller = Robolectric.buildService(PushService.class);
    /** Every recorded service start that deliver() took, PushService's or not. */
    public final List<Intent> started = new ArrayList<Intent>();

    /** A new process: no worker, session or stored-request cache left from an earlier test. */
    public static void newProcess() throws Exception {
        WorkerController.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("obretor_push_worker".equals(t.getName())) {
                t.join(5000);
            }
        }
        for (Class<?> c : new Class<?>[] {PushSession.class, PushHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** An app (id 12) that registered earlier: the token and the app are stored. */
    public static void registered(long token) {
        PushConfig.init(RuntimeEnvironment.getApplication());
        PushConfig.setToken(token);
        AppConfig a = new AppConfig();
        a.packageName = RuntimeEnvironment.getApplication().getPackageName();
        a.appId = 12;
        a.appKey = "key";
        a.appSecret = "secret";
        a.registered = true;
        PushConfig.saveApp(a);
    }

    /** onCreate, then the recorded starts. */
    public HostDriver create() {
        controller.create();
        deliver();
        return this;
    }

    /** As Android starts it: onCreate, onStartCommand with a plain start, then the recorded starts. */
    public HostDriver start() {
        controller.create();
        send(new Intent().setClassName(RuntimeEnvironment.getApplication(), PushService.class.getName()));
        return this;
    }

    public PushService service() {
        return controller.get();
    }

    /** onStartCommand with this intent, then deliver(). */
    public void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 0);
        deliver();
    }

    /** Delivers recorded starts of PushService via onStartCommand until none is left. */
    public void deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            started.add(intent);
            if (intent.getComponent() != null
                    && PushService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** onDestroy, so that the service lets go of the singleton lock. */
    public void destroy() {
        controller.destroy();
    }
}
