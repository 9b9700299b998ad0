package com.obretor.log;

import static com.obretor.HostDriver.await;
import static com.obretor.HostDriver.drainExecutor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.obretor.HostDriver;
import com.obretor.push.AppConfig;
import com.obretor.push.PushConfig;
import com.obretor.push.RichPushProvider;
import com.obretor.push.RichPushService;
import com.obretor.push.request.PushMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        HostDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        PushConfig.init(app);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/img.png") ? png.toByteArray()
                    : path.equals("/files/app.apk") ? new byte[20000] : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static PushMessage message(long id, int style, JSONObject payload) throws Exception {
        payload.put("content", "text " + id).put("notifyTag", "t");
        PushMessage msg = new PushMessage();
        msg.parse(new JSONObject().put("id", id).put("appId", 7).put("type", 2).put("style", style)
                .put("payload", payload.toString()).toString());
        return msg;
    }

    private Notification shown(long id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("t", (int) id);
    }

    private int richRows() {
        try (Cursor c = app.getContentResolver().query(PushUtils.getRichPushUri(app), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The rich-push provider at its authority, keeping each cursor it hands out. */
    public static class CursorKeepingProvider extends RichPushProvider {
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(c);
            return c;
        }
    }

    private void runRichPushService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (RichPushService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(RichPushService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("rich-push service not started");
    }

    @Test
    public void plainMessageShowsTitleTextAndTicker() throws Exception {
        PushUtils.prepareNotification(message(1, 0, new JSONObject().put("title", "Hello").put("ticker", "tick")), app);
        Notification n = shown(1);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
    }

    @Test
    public void imageIsFetchedBeforeTheNotification() throws Exception {
        PushUtils.prepareNotification(message(2, 0, new JSONObject().put("imageUrl", base + "/img.png")), app);
        await(() -> shown(2) != null);
        assertTrue(shown(2).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void unfetchableImageShowsOnlyStyleOneMessages() throws Exception {
        PushUtils.prepareNotification(message(3, 0, new JSONObject().put("imageUrl", base + "/missing.png")), app);
        PushUtils.prepareNotification(message(4, 1, new JSONObject().put("imageUrl", base + "/missing.png")), app);
        drainExecutor();
        assertNull(shown(3));
        assertFalse(shown(4).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void downloadMessageShowsProgressAndSavesTheFile() throws Exception {
        PushUtils.prepareNotification(message(5, 0, new JSONObject()
                .put("downloadUrl", base + "/files/app.apk").put("isDownload", true)), app);
        Notification n = shown(5);
        assertEquals(app.getResources().getIdentifier("obretor_push_download", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        await(() -> {
            File[] saved = dir.listFiles((d, name) -> name.startsWith("success_app_") && name.endsWith(".apk"));
            return saved != null && saved.length == 1 && saved[0].length() == 20000;
        });
    }

    @Test
    public void richMessageIsStoredShownThenDeleted() throws Exception {
        CursorKeepingProvider.cursors.clear();
        Robolectric.setupContentProvider(CursorKeepingProvider.class, PushUtils.getRichPushUri(app).getAuthority());
        PushMessage msg = message(6, 0, new JSONObject().put("messageType", 2)
                .put("effectiveTime", System.currentTimeMillis() / 1000 + 3600));
        PushUtils.prepareNotification(msg, app);
        assertEquals(1, richRows());
        assertNull(shown(6));
        runRichPushService();
        assertNotNull(shown(6));
        assertEquals(0, richRows());
        assertTrue(CursorKeepingProvider.cursors.size() > 2);
        assertTrue(CursorKeepingProvider.cursors.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void expiredRichMessageIsNotShown() throws Exception {
        PushUtils.prepareNotification(message(7, 0, new JSONObject().put("messageType", 1).put("effectiveTime", 1)), app);
        runRichPushService();
        assertNull(shown(7));
        assertEquals(0, richRows());
    }

    @Test
    public void clickReportsTheClickAndTellsTheApp() throws Exception {
        PushUtils.prepareNotification(message(8, 0, new JSONObject().put("title", "Click me")), app);
        shown(8).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        boolean reported = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            reported |= "com.obretor.action.INVOKE".equals(intent.getAction())
                    && new JSONObject(intent.getStringExtra("com.obretor.PAYLOAD")).getString("command").equals("click");
        }
        assertTrue(reported);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obretor.action.notification.CLICK".equals(i.getAction())));
    }

    @Test
    public void badgeMinusOneAddsOneToTheLauncherBadge() throws Exception {
        AppConfig config = new AppConfig();
        config.packageName = app.getPackageName();
        config.badgeCount = 2;
        PushConfig.saveApp(config);
        PushMessage msg = message(9, 0, new JSONObject());
        msg.badge = -1;
        msg.badgeEnabled = true;
        PushUtils.prepareNotification(msg, app);
        assertEquals(3, PushConfig.getBadgeCount(app.getPackageName()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())
                        && i.getIntExtra("badge_count", 0) == 3));
    }
}
