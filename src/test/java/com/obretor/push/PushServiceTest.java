package com.obretor.push;

import static com.obretor.HostDriver.await;
import static com.obretor.HostDriver.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obretor.HostDriver;
import com.obretor.data.PushHelper;
import com.obretor.data.WatchdogHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.MessageBase;
import com.obretor.push.request.TagMessage;
import com.obretor.push.request.WorkerController;
import com.obretor.stub.PushServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String PKG = "com.obretor.push";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HostDriver> hosts = new ArrayList<>();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        HostDriver.newProcess();
        server = HostDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        for (HostDriver h : hosts) {
            h.destroy();
        }
        HostDriver.newProcess();
        server.stop();
    }

    private HostDriver host() {
        HostDriver h = new HostDriver().start();
        hosts.add(h);
        return h;
    }

    private static Intent intent(String action, String command, String pkg, String data, MessageBase payload) {
        IntentData d = new IntentData();
        d.command = command;
        d.packageName = pkg;
        d.data = data;
        d.payload = payload;
        return new Intent(action).setClassName(PKG, PushService.class.getName()).putExtra("com.obretor.PAYLOAD", d.toJson());
    }

    private static Intent invoke(String command, String pkg, String data, MessageBase payload) {
        return intent("com.obretor.action.INVOKE", command, pkg, data, payload);
    }

    private static Intent control(String command) {
        return intent("com.obretor.action.CONTROL", command, PKG, null, null);
    }

    private static AppConfig appConfig(String pkg, int appId) {
        AppConfig a = new AppConfig();
        a.packageName = pkg;
        a.appId = appId;
        a.appKey = "key";
        a.appSecret = "secret";
        return a;
    }

    private static TagMessage tags(int from, int to) {
        TagMessage t = new TagMessage();
        t.tags = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            t.tags.add((short) i);
        }
        return t;
    }

    /** RESULT broadcasts sent for this command with this code. */
    private int results(String command, int code) {
        return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.obretor.action.RESULT".equals(i.getAction())
                && command.equals(i.getStringExtra("com.obretor.COMMAND")) && i.getIntExtra("com.obretor.CODE", -1) == code).count();
    }

    private Set<String> alarmActions() {
        Set<String> actions = new HashSet<>();
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            actions.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private void setOnline(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void startHoldsLockSetsAlarmsAndASecondServiceStops() throws Exception {
        HostDriver first = host();
        assertFalse(shadowOf(first.service()).isStoppedBySelf());
        assertTrue(alarmActions().containsAll(Arrays.asList("com.obretor.action.CONTROL", "check_weather_weakup_app")));
        assertFalse(WorkerController.isRunning());
        assertTrue(shadowOf(host().service()).isStoppedBySelf());
        assertEquals("android.content.ISyncAdapter", first.service().onBind(new Intent()).getInterfaceDescriptor());
    }

    @Test
    public void registerWithChangeIsLeftOutOfTheAppList() {
        HostDriver h = host();
        h.send(invoke("register", "com.example.a", null, appConfig("com.example.a", 7)));
        h.send(invoke("register", "com.example.b", "x,CHANGE", appConfig("com.example.b", 8)));
        assertNotNull(PushConfig.findApp("com.example.b"));
        String clients = app.getSharedPreferences("com.obretor.push.clients", 0).getString("clients", "");
        assertTrue(clients.contains("com.example.a") && !clients.contains("com.example.b"));
    }

    @Test
    public void unregisterDeletesTheAppOnTheServer() throws Exception {
        HostDriver.registered(4242);
        HostDriver h = host();
        await(() -> logged(server, "token 4242 login"));
        h.send(invoke("unregister", PKG, PKG, null));
        assertNull(PushConfig.findApp(PKG));
        await(() -> logged(server, "token 4242 delete_app {\"appIds\":[12]}"));
    }

    @Test
    public void tagLimitsUnknownAppAndDeleteOk() {
        HostDriver h = host();
        AppConfig a = appConfig(PKG, 7);
        a.otherToken = "other";
        PushConfig.saveApp(a);
        h.send(invoke("add_tag", PKG, null, tags(1, 17)));
        assertEquals(1, results("add_tag", 2));
        h.send(invoke("delete_tag", PKG, null, tags(1, 1)));
        assertEquals(1, results("delete_tag", 3));
        h.send(invoke("bind_alias", "com.example.unknown", "bob", null));
        assertEquals(1, results("bind_alias", 4));
        h.send(invoke("delete_ok", PKG, null, null));
        assertNull(PushConfig.getOtherToken(PKG));
    }

    @Test
    public void whiteListPagesBecomeDailyStats() throws Exception {
        PushServiceImpl impl = new PushServiceImpl();
        impl.init(host().service());
        impl.pushSession = new PushSession();
        DailyStatLog log = new DailyStatLog();
        log.appId = 7;
        log.id = 100;
        JSONArray wl = new JSONArray();
        for (int i = 0; i < 120; i++) {
            wl.put("app" + i);
        }
        log.data = new JSONObject().put("wl", wl);
        PushUtils.splitWhiteList(log, new WhiteListCallback(impl));
        JSONObject stored = new JSONObject(PushHelper.getAllRequestsJson());
        assertTrue(stored.has("stat_7_101") && stored.has("stat_7_102") && stored.has("stat_7_103"));
    }

    @Test
    public void controlCommands() throws Exception {
        HostDriver h = host();
        PushConfig.saveApp(appConfig(PKG, 7));
        h.send(control("awaken_service"));
        assertTrue(WorkerController.isRunning());
        await(() -> results("register", 0) > 0);
        h.send(control("retry_connect"));
        await(() -> {
            h.send(control("wake_up_alarm"));
            return logged(server, " heartbeat ");
        });
        h.send(control("suspend_worker"));
        assertTrue(WorkerController.isRunning());
        setOnline(false);
        h.send(control("suspend_worker"));
        assertFalse(WorkerController.isRunning());
        setOnline(true);
        h.send(control("resume_worker"));
        assertTrue(WorkerController.isRunning());

        WatchdogHelper.cancelWatchdog(h.service());
        assertFalse(alarmActions().contains("com.obretor.action.CONTROL"));
        h.send(control("restart_watchdog"));
        assertTrue(alarmActions().contains("com.obretor.action.CONTROL"));
        h.send(control("restart_service"));
        assertTrue(shadowOf(h.service()).isStoppedBySelf());
    }
}
