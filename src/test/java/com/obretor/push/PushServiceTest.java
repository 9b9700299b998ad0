package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obretor.HostDriver;
import com.obretor.data.PushHelper;
import com.obretor.data.WatchdogHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.MessageBase;
import com.obretor.push.request.TagMessage;
import com.obretor.push.request.WorkerController;
import com.obretor.pushsdk.PushSdkApiImpl;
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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String PKG = "com.obretor.push";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HostDriver> hosts = new ArrayList<>();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        HostDriver.newProcess();
        server = new PushServer("127.0.0.1:0");
        server.start();
        System.setProperty("obretor.push.server", "127.0.0.1:" + server.getPort());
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

    /** Server records that contain this text. */
    private int records(String part) {
        return (int) server.getRecords().stream().filter(r -> r.contains(part)).count();
    }

    /** Waits for the condition; meanwhile flushes the queue as the watchdog pulse (ControlTask) does. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            WorkerController.flush();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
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
    public void registerNewAppThenKnownAppThenChange() throws Exception {
        HostDriver h = host();
        h.send(invoke("register", PKG, null, appConfig(PKG, 7)));
        assertTrue(WorkerController.isRunning());
        await(() -> results("register", 0) > 0 && PushConfig.isRegistered(PKG));
        final long token = PushConfig.getToken();
        assertTrue(server.getApps(token).contains(7));

        int before = results("register", 0);
        h.send(invoke("register", PKG, null, appConfig(PKG, 7)));
        assertTrue(results("register", 0) > before);

        h.send(invoke("register", "com.example.b", "x,CHANGE", appConfig("com.example.b", 8)));
        assertNotNull(PushConfig.findApp("com.example.b"));
        String clients = app.getSharedPreferences("com.obretor.push.clients", 0).getString("clients", "");
        assertTrue(clients.contains(PKG) && !clients.contains("com.example.b"));
    }

    @Test
    public void commandsOfARegisteredAppReachTheServer() throws Exception {
        HostDriver h = host();
        h.send(invoke("register", PKG, null, appConfig(PKG, 7)));
        await(() -> results("register", 0) > 0);
        final long token = PushConfig.getToken();
        h.send(invoke("add_tag", PKG, null, tags(1, 2)));
        h.send(invoke("bind_alias", PKG, "bob", null));
        await(() -> server.getTags(token, 7).size() == 2 && server.getAliases(token).containsKey("bob"));

        h.send(invoke("unbind_alias", PKG, "bob", null));
        ClickMessage click = new ClickMessage();
        click.taskId = 5;
        click.msgId = 5;
        h.send(invoke("click", PKG, null, click));
        PaDataPayload pa = new PaDataPayload();
        pa.appId = 7;
        pa.data = "{}";
        h.send(invoke("send_pa_data", PKG, null, pa));
        assertTrue(h.started.stream().anyMatch(i -> String.valueOf(i.getStringExtra("com.obretor.PAYLOAD")).contains("\"clear_pa_data\"")));
        await(() -> !server.getAliases(token).containsKey("bob") && records(" click ") > 0 && records(" pa ") > 0);

        final int deletes = records(" delete_app {\"appIds\":[7]}");
        h.send(invoke("unregister", PKG, PKG, null));
        assertNull(PushConfig.findApp(PKG));
        await(() -> records(" delete_app {\"appIds\":[7]}") > deletes);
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
            return records(" heartbeat ") > 0;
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

    @Test
    public void configureReachesPushConfigAndTheLocationTask() throws Exception {
        HostDriver h = host();
        PushConfig.saveApp(appConfig(PKG, 7));
        h.send(control("awaken_service"));
        String json = "{\"location\":true}";
        new PushSdkApiImpl().configure(app, json);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(json, PushConfig.getConfigure());
        final LocationManager lm = app.getSystemService(LocationManager.class);
        await(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
