/*
 * Drives PushSdkApiImpl the way an app calls it under Robolectric and checks the effects in
 * PushConfig, PushHelper, broadcast RESULT intents, posted notifications and the records and state
 * of a PushServer. Every test begins from HostDriver.newProcess. Tests that need the network call
 * serverAndHost, usually after HostDriver.registered, and then wait with HostDriver.await until
 * the server has logged the expected request. tearDown destroys the host, stops WorkerController
 * and then stops the server, skipping whichever of host and server a test never created.
 */
package com.obretor.pushsdk;

import static com.obretor.HostDriver.await;
import static com.obretor.HostDriver.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.obretor.HostDriver;
import com.obretor.data.AppForegroundTracker;
import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;
import com.obretor.push.request.WorkerController;
import com.obretor.stub.PushServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The SDK's calls as an app makes them, through the app side to the service and the server. */
@RunWith(RobolectricTestRunner.class)
public class PushSdkApiTest {
    /**
     * The test application's package name; PushConfig.findApp, the package manager's info and
     * getCurProcessName are all checked against it.
     */
    private static final String PKG = "com.obretor.push";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PushSdkApiImpl api = new PushSdkApiImpl();
    /**
     * server and host stay null unless a test calls serverAndHost, which is why tearDown checks
     * them for null.
     */
    private PushServer server;
    private HostDriver host;

    @Before
    public void setUp() throws Exception {
        // @Before runs this ahead of each test method, so any HostDriver.registered call inside a
        // test happens after it.
        HostDriver.newProcess();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.destroy();
        }
        // Called whether or not a server was started, since tests such as statAndBadgeSettings use
        // the api without serverAndHost.
        WorkerController.stop();
        if (server != null) {
            server.stop();
        }
    }

    private void serverAndHost() throws Exception {
        // The server is started before the host; most tests then wait for the "token 4242 login"
        // record before sending commands.
        server = HostDriver.startServer();
        host = new HostDriver().start();
    }

    /** The ADDITION of the last RESULT broadcast for this command. */
    private String result(String command) {
        // Idling the main looper first delivers broadcasts that are still queued, so a RESULT sent
        // just before the call is seen.
        shadowOf(Looper.getMainLooper()).idle();
        String addition = null;
        // Each matching intent overwrites addition, so the last RESULT for the command wins; with
        // no match the method returns null.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.obretor.action.RESULT".equals(i.getAction())
                    && command.equals(i.getStringExtra("com.obretor.COMMAND"))) {
                addition = i.getStringExtra("com.obretor.ADDITION");
            }
        }
        return addition;
    }

    @Test
    public void registerCarriesTheAppAndMarksItRegistered() throws Exception {
        // An appId of 0 and a null context both throw before any server exists, and the app stays
        // unregistered afterwards.
        assertThrows(RuntimeException.class, () -> api.register(app, 0, "key", "secret"));
        assertThrows(RuntimeException.class, () -> api.register(null, 12, "key", "secret"));
        assertFalse(api.isAppRegistered(app));
        serverAndHost();
        api.register(app, 12, "key", "secret", "u", "c", "u2", "c2");
        // Waits until a token is assigned, the server lists app 12 under it and the register
        // RESULT carries the token as a decimal string, e.g. token 1000 gives "1000".
        await(() -> PushConfig.getToken() != 0 && server.getApps(PushConfig.getToken()).contains(12)
                && ("" + PushConfig.getToken()).equals(result("register")));
        assertEquals("key", PushConfig.findApp(PKG).appKey);
        assertTrue(api.isAppRegistered(app));

        // Raising the package's versionCode to 99 makes isAppRegistered false until register runs
        // again, and that second register replaces the appKey with "key2".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 99;
        assertFalse(api.isAppRegistered(app));
        api.register(app, 12, "key2", "secret");
        await(() -> "key2".equals(PushConfig.findApp(PKG).appKey));
        assertTrue(api.isAppRegistered(app));
    }

    @Test
    public void tagsAndAliasesReachTheServer() throws Exception {
        HostDriver.registered(4242);
        serverAndHost();
        // The token 4242 set by HostDriver.registered is used for login, so no new register is
        // needed before the tag and alias calls.
        await(() -> logged(server, "token 4242 login"));
        api.addTags(app, Arrays.asList((short) 3, (short) 4));
        // The short tags 3 and 4 arrive at the server as the Integer set {3, 4}; deleting 3 then
        // leaves {4}.
        await(() -> server.getTags(4242, 12).equals(new HashSet<Integer>(Arrays.asList(3, 4))));
        api.deleteTags(app, Collections.singletonList((short) 3));
        await(() -> server.getTags(4242, 12).equals(Collections.singleton(4)));
        api.bindAlias(app, "bob");
        // The alias maps to the app id 12 that it was bound from; unbinding leaves the token's
        // alias map empty.
        await(() -> Integer.valueOf(12).equals(server.getAliases(4242).get("bob")));
        api.unbindAlias(app, "bob");
        await(() -> server.getAliases(4242).isEmpty());
    }

    @Test
    public void suspendAndResumeStopAndRestartNotificationsAndClicksAreReported() throws Exception {
        HostDriver.registered(4242);
        // The tag is stored only in PushConfig before the host starts, so the "[5]" from listTags
        // comes from local state, not from the server.
        PushConfig.setTags(PKG, new HashSet<Short>(Arrays.asList((short) 5)));
        serverAndHost();
        await(() -> logged(server, "token 4242 login"));
        api.listTags(app);
        assertEquals("[5]", result("list_tag"));
        api.suspendPush(app);
        api.isSuspended(app);
        assertEquals("true", result("is_suspended"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        server.push(12, "muted");
        // the tag's answer comes after the message on the same connection
        api.addTags(app, Arrays.asList((short) 1));
        // The add_tag_12 request leaving PushHelper's pending list shows that its answer arrived,
        // and the pushed message came before that answer, so an empty notification list here shows
        // the muted message was dropped rather than not yet handled.
        await(() -> server.getTags(4242, 12).contains(1) && !PushHelper.getAllRequestsJson().contains("add_tag_12"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        api.resumePush(app);
        api.isSuspended(app);
        assertEquals("false", result("is_suspended"));
        server.push(12, "hello");
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Sending the notification's contentIntent must produce both a click record on the server
        // and a CLICK broadcast whose MESSAGE holds the pushed content.
        n.contentIntent.send();
        await(() -> logged(server, "token 4242 click"));
        Intent click = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.obretor.action.notification.CLICK".equals(i.getAction())).findFirst().get();
        assertTrue(click.getStringExtra("com.obretor.MESSAGE").contains("hello"));
    }

    @Test
    public void statAndBadgeSettings() {
        HostDriver.registered(4242);
        api.enableStat(app, false);
        // Each setter is followed by idling the main looper so that any work it posted there
        // finishes before the value is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushUtils.isStatEnabled(app));
        api.enableStat(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushUtils.isStatEnabled(app));

        api.setBadgeModel(app, PushModel.APP_MODEL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushModel.APP_MODEL, api.getBadgeModel(app));
        api.setBadgeModel(app, PushModel.PUSH_MODEL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushModel.PUSH_MODEL, api.getBadgeModel(app));

        api.setBadgeNum(app, 5);
        api.incrBadge(app, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // setBadgeNum 5 followed by incrBadge 2 gives 7. clearBadge then resets the count to 0 and
        // sets the cleared flag to 1.
        assertEquals(7, PushConfig.getBadgeCount(PKG));
        api.clearBadge(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PushConfig.getBadgeCount(PKG));
        assertEquals(1, PushConfig.getBadgeCleared(PKG));
        api.openMIBadge(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushConfig.isMiBadge(PKG));
    }

    @Test
    public void resumePauseConfigureAndAlarms() throws Exception {
        HostDriver.registered(4242);
        serverAndHost();
        api.onResume(app);
        api.onPause(app);
        // onResume and onPause together produce exactly two broadcasts addressed to a component
        // whose class name ends in ".Receiver".
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".Receiver")).count());
        api.configure(app, "{\"location\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"location\":false}", PushConfig.getConfigure());
        // Version 21100 counts as compatible and 16999 does not, so the threshold lies between
        // them.
        assertTrue(api.isWrapperCompatible(app, 21100));
        assertFalse(api.isWrapperCompatible(app, 16999));
        assertEquals(PKG, PushSdkApiImpl.getCurProcessName(app));

        // Clearing the list first means that only starts caused by the two alarm broadcasts are
        // counted.
        host.started.clear();
        app.sendBroadcast(new Intent("com.obretor.action.WAKEUP_ALARM").setPackage(PKG));
        app.sendBroadcast(new Intent("com.obretor.action.STAT_ALARM").setPackage(PKG));
        host.deliver();
        String starts = "";
        for (Intent i : host.started) {
            // Joining each action with its payload lets one contains check confirm both the action
            // and the command it carried.
            starts += i.getAction() + i.getStringExtra("com.obretor.PAYLOAD");
        }
        assertTrue(starts.contains("com.obretor.action.CONTROL{\"command\":\"wake_up_alarm\""));
        assertTrue(starts.contains("com.obretor.action.INVOKE{\"command\":\"log_statistics\""));
    }

    @Test
    public void appEaseEventGoesToTheServerAndErrorTraceToTheFatalLog() throws Exception {
        // Mounted external storage and the write permission are set up before the trace call,
        // which is expected to return true and leave a line that readFatalErrorLog can read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(api.appEaseErrorTrace(app, new IllegalStateException("boom"), 12, "crash"));
        String log = PushUtils.readFatalErrorLog();
        // tk=0 because HostDriver.registered has not yet run when the trace is written.
        assertTrue(log.contains("|fm=appEaseErrorTrace|tk=0|bd=12|"));
        assertTrue(log.contains("boom"));

        HostDriver.registered(4242);
        // The event is accepted before any server exists and still reaches the server once the
        // host starts.
        assertTrue(api.onAppEaseEvent(app, 12, "open", 1, 3));
        serverAndHost();
        await(() -> logged(server, "token 4242 event") && logged(server, "\"type\":\"open\""));
    }

    @Test
    public void activitiesStartedAndStoppedSendUsageData() throws Exception {
        // Clearing the static instance field makes getInstance build a new tracker with this
        // test's arguments rather than reuse one from an earlier test.
        ReflectionHelpers.setStaticField(AppForegroundTracker.class, "instance", null);
        HostDriver.registered(4242);
        serverAndHost();
        await(() -> logged(server, "token 4242 login"));
        AppForegroundTracker tracker = AppForegroundTracker.getInstance(app, 12, "secret", "key");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        tracker.onActivityStarted(activity);
        await(() -> logged(server, "token 4242 pa"));
        // Starting an activity sends usage data, and it also makes the host start a request whose
        // payload names clear_pa_data.
        assertTrue(host.started.stream().anyMatch(i -> String.valueOf(i.getStringExtra("com.obretor.PAYLOAD")).contains("\"clear_pa_data\"")));
        // the push activity opens over it, then the app's own activity stops
        tracker.onActivityStarted(Robolectric.buildActivity(Activity.class,
                new Intent().setClassName(PKG, "com.obretor.push.PushActivity")).get());
        tracker.onActivityStopped(activity);
        // Six simulated seconds let the main-looper work that follows the stop run before the test
        // waits for the record with "type":1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> logged(server, "\"type\":1"));
    }

    @Test
    public void registerFromAnActivityAsksForStorageOnceNotAgainEachMinute() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The counter is reset so that the count after register reflects only this call.
        ActivityCompat.requests = 0;
        api.register(activity, 12, "key", "secret");
        assertEquals(1, ActivityCompat.requests);
        // Two simulated minutes pass with no further request, so the request is made once and not
        // repeated on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, ActivityCompat.requests);
    }

    @Test
    public void autoStartOpensTheScreenOnFirstLaunchUnlessListed() throws Exception {
        ShadowBuild.setManufacturer("Letv");
        JSONArray others = new JSONArray("[{\"oppo\":0}]");
        api.autoStart(app, others);
        // Before flag 1 is saved, autoStart opens nothing, even for a Letv device.
        assertNull(shadowOf(app).getNextStartedActivity());

        PushHelper.saveFlag(app, 1, true);
        // With the flag saved, an array that lists letv suppresses the screen, while one that
        // lists only oppo opens Letv's autoboot activity.
        api.autoStart(app, new JSONArray("[{\"letv\":0}]"));
        assertNull(shadowOf(app).getNextStartedActivity());
        api.autoStart(app, others);
        assertEquals("com.letv.android.letvsafe.AutobootManageActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second call with the same array opens nothing, so the screen is shown only once.
        api.autoStart(app, others);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationPayloadSurvivesEncryptionWhateverItsFirstBytes() {
        // Two thousand different texts give ciphertexts with many different first bytes, and each
        // one must decrypt back to its original text.
        for (int i = 0; i < 2000; i++) {
            assertEquals("m" + i, PushHelper.decryptText(PushHelper.encryptText("m" + i)));
        }
    }
}
