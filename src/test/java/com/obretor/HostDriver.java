package com.obretor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obretor.data.PushHelper;
import com.obretor.data.SdkInitializer;
import com.obretor.push.AppConfig;
import com.obretor.push.PushConfig;
import com.obretor.push.PushService;
import com.obretor.push.PushSession;
import com.obretor.push.request.WorkerController;
import com.obretor.stub.PushServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the host for tests: runs PushService and hands it every start that was recorded for it. */
public class HostDriver {
    /** The last host made in this process: await() delivers its starts. */
    private static HostDriver last;
    public final ServiceController<PushService> controller = Robolectric.buildService(PushService.class);
    /** Every recorded service start that deliver() took, PushService's or not. */
    public final List<Intent> started = new ArrayList<Intent>();

    public HostDriver() {
        last = this;
    }

    /**
     * A new process: no worker, session, stored-request cache, PushConfig context or config listener
     * left from an earlier test; the push and stat servers point at closed loopback ports.
     */
    public static void newProcess() throws Exception {
        WorkerController.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("obretor_push_worker".equals(t.getName())) {
                t.join(5000);
            }
        }
        Object[][] state = {{PushSession.class, "instance"}, {PushHelper.class, "instance"},
                {PushConfig.class, "context"}, {PushConfig.class, "configListener"}};
        for (Object[] s : state) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        last = null;
        for (String property : new String[] {"obretor.push.server", "obretor.stat.server"}) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                System.setProperty(property, "127.0.0.1:" + s.getLocalPort());
            }
        }
    }

    /** Starts the push server stand-in, with its stat listener, where newProcess() pointed the SDK. */
    public static PushServer startServer() throws Exception {
        PushServer server = new PushServer(System.getProperty("obretor.push.server"));
        server.start();
        server.startStat(System.getProperty("obretor.stat.server"));
        return server;
    }

    /** True when one of the server's records contains this text. */
    public static boolean logged(PushServer server, String what) {
        return server.getRecords().toString().contains(what);
    }

    /** Waits up to 30 s for the condition; meanwhile runs the main looper and delivers the last host's starts. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            if (last != null) {
                last.deliver();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the SDK executor has run what was queued before. */
    public static void drainExecutor() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        SdkInitializer.submit(latch::countDown);
        assertTrue(latch.await(30, TimeUnit.SECONDS));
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
