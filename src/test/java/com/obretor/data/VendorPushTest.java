package com.obretor.data;

import static com.obretor.HostDriver.await;
import static com.obretor.HostDriver.drainExecutor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.HostDriver;
import com.obretor.log.PushUtils;
import com.obretor.plugin.PluginManager;
import com.obretor.push.AppConfig;
import com.obretor.push.AppListUtils;
import com.obretor.push.PushConfig;
import com.obretor.pushsdk.PushSdkApiImpl;
import com.obretor.stub.PushServer;
import com.obretor.stub.hms.HmsPushStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {
    private Application app;
    private String pkg;
    private HostDriver host;
    private PushServer server;
    private final PushSdkApiImpl api = new PushSdkApiImpl();

    @Before
    public void setUp() throws Exception {
        HostDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        PushConfig.init(app);
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
        if (server != null) server.stop();
    }

    private void register() {
        api.register(app, 1001, "key", "secret", "", "", "", "");
    }

    @Test
    public void huaweiTokenIsKeptAsOtherTokenUntilDeleteOk() {
        PushUtils.setPhoneType(app, 2);
        host = new HostDriver().create();
        register();
        host.deliver();
        // the service knows the app now, so the next registration asks the vendor for its token
        register();
        host.deliver();
        assertEquals(HmsPushStandIn.getToken(app), PushConfig.getOtherToken(pkg));

        api.register(app, 1001, "key", "secret");
        host.deliver();
        assertTrue(TextUtils.isEmpty(PushConfig.getOtherToken(pkg)));
    }

    @Test
    public void suspendAndResumeSwitchHuaweiNotifications() {
        PushUtils.setPhoneType(app, 2);
        api.suspendPush(app);
        assertFalse(HmsPushStandIn.isReceiveNotify(app));
        api.resumePush(app);
        assertTrue(HmsPushStandIn.isReceiveNotify(app));
    }

    @Test
    public void withoutVendorPluginRegistrationStillReachesPushServer() throws Exception {
        for (int platform : new int[]{1, 3}) {
            PushUtils.setPhoneType(app, platform);
            PushUtils.setOtherSdkLoaded(app, true); // left from an earlier plug-in
            host = new HostDriver().create();
            assertFalse(PushUtils.isOtherSdkLoaded(app));
            register();
            drainExecutor();
            host.deliver();
            assertNotNull(PushConfig.findApp(pkg));
            host.destroy();
            host = null;
            PushConfig.removeApp(pkg);
        }
    }

    @Test
    public void serviceStartReadsCachedDataBackAndSetsFirstInstallTime() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "obretor").mkdirs();
        AppConfig config = new AppConfig();
        config.appId = 7;
        config.packageName = pkg;
        config.appKey = "key";
        PushConfig.saveApp(config);
        PushHelper.writeDataFile(PushConfig.getServiceData(), DataFile.ServerData);
        // as if another app had written the file: this one has not seen it
        app.getSharedPreferences(".obretor_datasync", 0).edit().clear().commit();
        PushConfig.removeApp(pkg);

        host = new HostDriver().create();
        await(() -> PushConfig.findApp(pkg) != null);
        assertEquals(7, PushConfig.findApp(pkg).appId);
        drainExecutor();
        long firstInstall = AppListUtils.getFirstInstallTime(app);
        assertTrue(firstInstall > 0 && firstInstall <= System.currentTimeMillis());
        assertEquals(firstInstall, AppListUtils.getAppListTime(app));
    }

    @Test
    public void serviceStartSendsTheStatUploadOncePerDay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HostDriver.startServer();
        PushUtils.logFatalError("first");
        host = new HostDriver().start();
        assertNull(PushUtils.readFatalErrorLog());
        await(() -> server.getRecords().stream().anyMatch(r -> r.startsWith("stat report ") && r.contains("first")));
        PushUtils.logFatalError("second");
        PushUtils.uploadStat(app);
        assertNotNull(PushUtils.readFatalErrorLog());
    }

    @Test
    public void configureAskingForLocationGetsOneFixBeforeAndAfterTheWorkerStarts() throws Exception {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = new HostDriver().start();
        // no app yet, so no worker and no listener: the configure is only stored
        api.configure(app, "{\"location\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig config = new AppConfig();
        config.appId = 7;
        config.packageName = pkg;
        PushConfig.saveApp(config);
        host.controller.startCommand(0, 0);
        await(() -> !locations.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        locations.simulateLocation(fix);
        await(() -> locations.getLocationUpdateListeners().isEmpty());

        api.configure(app, "{\"location\":true}");
        await(() -> !locations.getLocationUpdateListeners().isEmpty());
    }

    private static String listeningProvider(LocationManager lm) {
        for (String provider : lm.getAllProviders()) {
            if (!shadowOf(lm).getLocationUpdateListeners(provider).isEmpty()) return provider;
        }
        return null;
    }

    @Test
    public void disabledProviderHandsOverToTheNextOne() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        ShadowLocationManager locations = shadowOf(lm);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        double[] got = new double[2];
        assertTrue(PushHelper.locateDevice(app, (lat, lon) -> {
            got[0] = lat;
            got[1] = lon;
        }));
        String first = listeningProvider(lm);

        locations.setProviderEnabled(first, false);
        shadowOf(Looper.getMainLooper()).idle();
        String next = listeningProvider(lm);
        assertNotNull(next);
        assertNotEquals(first, next);

        Location fix = new Location(next);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.2, got[0], 1e-9);
        assertEquals(121.5, got[1], 1e-9);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pluginFileThatCannotBeLoadedCountsAsNotLoaded() throws Exception {
        PushUtils.setPhoneType(app, 3);
        new FileOutputStream(new File(app.getFilesDir(), "mz_3317.jar")).close();
        assertEquals(3317, PluginManager.getVersion(app));
        PluginManager.loadPlugins(app);
        assertFalse(PushUtils.isOtherSdkLoaded(app));
        assertNull(PluginManager.loadMzPushClass(app));
    }

    @Test
    public void pluginWhoseMd5IsNotSignedWithTheKeyIsRejected() {
        byte[] plugin = "plugin".getBytes();
        String unsigned = Base64.encodeToString(PushUtils.md5HexBytes(plugin).getBytes(), Base64.DEFAULT);
        assertFalse(PluginManager.verifySign(unsigned, plugin));
    }
}
