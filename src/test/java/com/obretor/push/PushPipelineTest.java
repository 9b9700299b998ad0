package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.obretor.HostDriver;
import com.obretor.data.PushHelper;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.PushConnection;
import com.obretor.push.request.WorkerController;
import com.obretor.pushsdk.PushSdkApiImpl;
import com.obretor.stub.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The service, its connection and the stand-in server, end to end. */
@RunWith(RobolectricTestRunner.class)
public class PushPipelineTest {
    private static final String PKG = "com.obretor.push";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HostDriver> hosts = new ArrayList<HostDriver>();
    private PushServer server;
    private int port;

    @Before
    public void freshProcess() throws Exception {
        HostDriver.newProcess();
    }

    @After
    public void tearDown() {
        for (HostDriver h : hosts) {
            h.destroy();
        }
        WorkerController.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** Points the SDK at a free local port; the server is started there only when asked. */
    private void serverAt(boolean start) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("obretor.push.server", "127.0.0.1:" + port);
        if (start) {
            startServer();
        }
    }

    private void startServer() throws Exception {
        server = new PushServer("127.0.0.1:" + port);
        server.start();
    }

    private HostDriver host() {
        HostDriver h = new HostDriver().start();
        hosts.add(h);
        return h;
    }

    private Intent broadcast(String action, String command) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && PKG.equals(i.getPackage())
                    && (command == null || command.equals(i.getStringExtra("com.obretor.COMMAND")))) {
                return i;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean logged(String what) {
        return server.getRecords().toString().contains(what);
    }

    @Test
    public void firstAppRegistersAndGetsTheToken() throws Exception {
        serverAt(true);
        HostDriver h = host();
        new PushSdkApiImpl().register(app, 12, "key", "secret");
        // the register command reaches the service after the vendor-push step (a background task)
        await(() -> {
            h.deliver();
            return broadcast("com.obretor.action.RESULT", "register") != null;
        });
        long token = PushConfig.getToken();
        assertTrue(token != 0);
        assertEquals("" + token, broadcast("com.obretor.action.RESULT", "register").getStringExtra("com.obretor.ADDITION"));
        assertTrue(server.getApps(token).contains(12));
        assertTrue(PushConfig.isRegistered(PKG));
    }

    @Test
    public void laterStartLogsInWithTheStoredToken() throws Exception {
        serverAt(true);
        HostDriver.registered(4242);
        host();
        await(() -> logged("token 4242 login"));
        assertFalse(logged(" register "));
        assertEquals(new HashSet<Integer>(Arrays.asList(12)), server.getApps(4242));
    }

    @Test
    public void workerWithNoAppStops() throws Exception {
        serverAt(true);
        PushConfig.init(app);
        WorkerController.start(new PushConnection("push.service.example", 8100), PushSession.getInstance());
        await(() -> !WorkerController.isRunning());
        assertTrue(server.getRecords().isEmpty());
    }

    @Test
    public void serverMessageReachesTheApp() throws Exception {
        serverAt(true);
        HostDriver.registered(4242);
        host();
        await(() -> logged("token 4242 login"));
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, server.push(12, "hello"));
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        server.push(12, null);
        await(() -> broadcast("com.obretor.action.MESSAGE", null) != null);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void suspendedAppGetsNothing() throws Exception {
        serverAt(true);
        HostDriver.registered(4242);
        PushConfig.setSuspended(PKG, true);
        host();
        await(() -> logged("token 4242 login"));
        server.push(12, null);
        server.push(12, "hello");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, broadcast("com.obretor.action.MESSAGE", null));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void requestsWhileTheServerIsAwayGoOutWhenItIsBack() throws Exception {
        serverAt(false);
        HostDriver.registered(4242);
        HostDriver h = host();
        assertTrue(WorkerController.isRunning());
        new PushSdkApiImpl().addTags(app, Arrays.asList((short) 3, (short) 4));
        h.deliver();
        assertTrue(PushHelper.getAllRequestsJson().contains("add_tag_12"));

        startServer();
        WorkerController.retryConnect();
        await(() -> server.getTags(4242, 12).size() == 2);
        await(() -> !PushHelper.getAllRequestsJson().contains("add_tag_12")
                && !PushHelper.getAllRequestsJson().contains("packet_4"));
    }

    @Test
    public void badJsonKeepsFieldsAndWhiteListComesFromData() {
        DailyStatLog log = new DailyStatLog();
        log.parse("{\"appId\":7,\"data\":{\"wl\":[\"a\",\"b\"]},\"stats\":[1]}");
        assertEquals(2, log.whiteList.length());
        log.parse("{not json");
        assertEquals(7, log.appId);
        assertFalse(log.toJson().contains("whiteList"));
    }
}
