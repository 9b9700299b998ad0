package com.obretor.push;

import static com.obretor.HostDriver.await;
import static com.obretor.HostDriver.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The service, its connection and the stand-in server, end to end. */
@RunWith(RobolectricTestRunner.class)
public class PushPipelineTest {
    private static final String PKG = "com.obretor.push";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HostDriver> hosts = new ArrayList<HostDriver>();
    private PushServer server;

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

    private HostDriver host() {
        HostDriver h = new HostDriver().start();
        hosts.add(h);
        return h;
    }

    private Intent broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && PKG.equals(i.getPackage())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void laterStartLogsInWithTheStoredToken() throws Exception {
        server = HostDriver.startServer();
        HostDriver.registered(4242);
        host();
        await(() -> logged(server, "token 4242 login"));
        assertFalse(logged(server, " register "));
        assertEquals(new HashSet<Integer>(Arrays.asList(12)), server.getApps(4242));
    }

    @Test
    public void workerWithNoAppStops() throws Exception {
        server = HostDriver.startServer();
        PushConfig.init(app);
        WorkerController.start(new PushConnection("push.service.example", 8100), PushSession.getInstance());
        await(() -> !WorkerController.isRunning());
        assertTrue(server.getRecords().isEmpty());
    }

    @Test
    public void serverMessageReachesTheApp() throws Exception {
        server = HostDriver.startServer();
        HostDriver.registered(4242);
        host();
        await(() -> logged(server, "token 4242 login"));
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, server.push(12, "hello"));
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        server.push(12, null);
        await(() -> broadcast("com.obretor.action.MESSAGE") != null);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void requestsWhileTheServerIsAwayGoOutWhenItIsBack() throws Exception {
        HostDriver.registered(4242);
        HostDriver h = host();
        assertTrue(WorkerController.isRunning());
        new PushSdkApiImpl().addTags(app, Arrays.asList((short) 3, (short) 4));
        h.deliver();
        assertTrue(PushHelper.getAllRequestsJson().contains("add_tag_12"));

        server = HostDriver.startServer();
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
