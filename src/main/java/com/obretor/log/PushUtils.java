/*
 * Static helpers for a push SDK. They turn incoming PushMessage payloads into notifications, set
 * launcher badge counts, keep flags in a shared settings file, load a stat plugin from a dex file
 * and call it by reflection, broadcast results to client packages, and write logs on external
 * storage. prepareNotification picks a route by message type: plain pushes are shown at once or
 * after an image download that comes back through onBitmapLoaded, while rich pushes are stored as
 * content-provider rows that showNotification deletes before checkRichPushData starts the service
 * for the newest remaining row. The static fields statApi, pluginLoader and mzPushClass cache
 * reflective lookups and are retried while they are still null. Debug logs are written only while
 * a flag file exists on external storage, but crash and fatal-error logs skip that check and are
 * later uploaded at most once a day by uploadStat.
 */
package com.obretor.log;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.obretor.analytics.appease.AppEaseTracker;
import com.obretor.plugin.PluginManager;
import com.obretor.data.BitmapCallback;
import com.obretor.data.CommandResult;
import com.obretor.data.DownloadNotification;
import com.obretor.data.MessageResult;
import com.obretor.data.NotificationBuilder;
import com.obretor.data.PageCallback;
import com.obretor.data.PushHelper;
import com.obretor.data.RichPushIntents;
import com.obretor.push.AppInfo;
import com.obretor.push.IntentData;
import com.obretor.push.PushConfig;
import com.obretor.push.PushServiceImpl;
import com.obretor.push.badge.BadgeManager;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.MessageBase;
import com.obretor.push.request.PushMessage;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances exist only as the BitmapCallback for one image download. They hold the message,
 * context and parsed payload until the bitmap arrives, and within this class only
 * prepareNotification creates them, through the private constructor.
 */
public class PushUtils implements BitmapCallback {
    /**
     * These three fields are set once by the constructor and passed unchanged to showNotification
     * when the bitmap arrives.
     */
    final Context context;
    final PushPayload pushData;
    final PushMessage message;

    /**
     * Parses msg.payload into a PushPayload and dispatches on its messageType. Plain pushes go to
     * showNotification, either now or after an image download. Rich-push types are stored in the
     * content provider and handed to the rich-push service as the full message JSON. URL rich
     * pushes are shown directly.
     */
    public static void prepareNotification(PushMessage msg, Context context) {
        logDebug("obretor", "prepare to show notification: " + msg.toJson());
        PushPayload payload = new PushPayload(msg.payload);
        // A payload without content is dropped silently, whatever its type, so nothing is shown or
        // stored.
        if (payload.content != null) {
            switch (MessageType.fromValue(payload.messageType)) {
                case PUSH_MESSGE:
                    // A plain push with no image URL is shown at once with a null bitmap.
                    if (TextUtils.isEmpty(payload.imageUrl)) {
                        showNotification(context, payload, msg, null);
                        return;
                    }
                    // The download runs through PushHelper.submitTask and this method returns
                    // before any notification exists. The new PushUtils instance receives the
                    // result in onBitmapLoaded.
                    PushHelper.submitTask(payload.imageUrl, new PushUtils(msg, context, payload));
                    return;
                case RICHPUSH_LANDINGPAGE:
                case RICHPUSH_POPUP:
                case RICHPUSH_INFOMATION:
                    // The row is stored before anything else so that isRichPushValid can find it
                    // and showNotification can later delete it by id and type.
                    insertRichPush(context, msg, payload);

                    // While an image download is already running, the row stays stored and no
                    // service is started for this message now.
                    if (RichPushIntents.getInstance().isDownloadingImage()) {
                        logDebug("obretor", "DownloadManager isDownloadImage...");
                        return;
                    }

                    // The service intent carries the whole message JSON, not just the payload.
                    Intent i = RichPushIntents.createServiceIntent(context, msg.toJson());
                    try {
                        context.startService(i);
                        return;
                    } catch (Exception e) {
                        logException(e);
                        return;
                    }
                // URL rich pushes are not stored, so the deleteRichPush call in showNotification
                // finds no row for them. An empty url means nothing is shown.
                case RICHPUSH_URL:
                    if (TextUtils.isEmpty(payload.url)) {
                        return;
                    } else {
                        showNotification(context, payload, msg, null);
                    }
            }
        }
    }

    /**
     * Builds the notification for the payload and posts it with msg.id as the id. For rich-push
     * types it then removes the stored row and kicks the service for the next stored one. Any
     * exception thrown while building or posting goes to the crash log and nothing is shown.
     */
    public static void showNotification(Context context, PushPayload payload, PushMessage msg, Bitmap bitmap) {
        logDebug("obretor", "show notification: " + payload.toJson());
        try {
            Intent intent;
            Notification notification;
            // The two defaults are OR-ed, so sound on and vibrate off gives DEFAULT_SOUND | 0,
            // which is just DEFAULT_SOUND.
            int flag = (payload.sound ? Notification.DEFAULT_SOUND : 0) | (payload.vibrate ? Notification.DEFAULT_VIBRATE : 0);
            // An empty ticker falls back to the app label. On the next line, an empty title falls
            // back to the content text.
            String ticker = TextUtils.isEmpty(payload.ticker) ? PushHelper.getAppLabel(context) : payload.ticker;
            String title = TextUtils.isEmpty(payload.title) ? payload.content : payload.title;
            // Icon cutting is used only when the message style is not 1 and NotificationBuilder
            // allows it for this context.
            boolean cutIcon = msg.style != 1 && (NotificationBuilder.canCutIcon(context));
            PendingIntent pendingIntent;
            // true when a download notification should be shown and its layout resources are present
            boolean showDownload = (!TextUtils.isEmpty(payload.downloadUrl)) && payload.isDownload;
            // getIdentifier returns 0 for a resource missing from the host package. So the layout
            // and all five view ids must exist, otherwise showDownload turns false even though a
            // download URL was given.
            if (showDownload) {
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                showDownload = (resources.getIdentifier("obretor_push_download", "layout", packageName) != 0)
                        && (resources.getIdentifier("obretor_push_download_icon", "id", packageName) != 0)
                        && (resources.getIdentifier("obretor_push_download_title", "id", packageName) != 0)
                        && (resources.getIdentifier("obretor_push_download_progress", "id", packageName) != 0)
                        && (resources.getIdentifier("obretor_push_download_percent", "id", packageName) != 0)
                        && (resources.getIdentifier("obretor_push_download_message", "id", packageName) != 0);
            }
            switch (MessageType.fromValue(payload.messageType)) {
                case PUSH_MESSGE:
                    // Tapping the notification sends the whole message back to this package as an
                    // encrypted broadcast with the command "intercept_push".
                    intent = createPushIntent(context, msg, "intercept_push");
                    notification = null;
                    if (!showDownload) {
                        // A download push that cannot use the download layout, or has an empty
                        // URL, gets no notification at all rather than a plain one.
                        if (payload.isDownload) {
                            notification = null;
                        } else {
                            // The random request code keeps each PendingIntent distinct, so a new
                            // notification does not reuse or overwrite the extras of one still
                            // pending. FLAG_ONE_SHOT lets it fire only once.
                            pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
                            notification = NotificationBuilder.build(context, bitmap, payload.iconUrl, title, ticker, payload.content, payload.clearable, flag, payload.priority, pendingIntent, cutIcon);
                        }
                    } else {
                        notification = DownloadNotification.build(context, payload, msg);
                    }
                    if (notification != null) {
                        PushUtils.setMiuiBadge(context, notification, msg.badge, msg.badgeEnabled);
                        // The id is the low 32 bits of msg.id, so 4294967297L becomes 1. Together
                        // with notifyTag, this id decides which posted notification a new one
                        // replaces.
                        NotificationBuilder.show(context, notification, payload.notifyTag, (int) msg.id);
                        return;
                    }
                    return;
                case RICHPUSH_LANDINGPAGE:
                case RICHPUSH_POPUP:
                case RICHPUSH_INFOMATION:
                case RICHPUSH_URL:
                    // Unlike plain pushes, rich-push intents carry the payload rather than the
                    // whole message, under the command "rich_push".
                    intent = createPushIntent(context, payload, "rich_push");
                    pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
                    notification = NotificationBuilder.build(context, bitmap, payload.iconUrl, title, ticker, payload.content, payload.clearable, flag, payload.priority, pendingIntent, cutIcon);
                    if (notification != null) {
                        // The stored row is removed only after a notification was built.
                        // checkRichPushData then starts the service for the newest row still
                        // stored.
                        PushUtils.deleteRichPush(context, msg);
                        PushUtils.setMiuiBadge(context, notification, msg.badge, msg.badgeEnabled);
                        NotificationBuilder.show(context, notification, payload.notifyTag, (int) msg.id);
                        checkRichPushData(context);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
            PushUtils.logCrash(exception);
        }
    }

    /**
     * Wraps the content in IntentData together with the command and this package name, encrypts
     * its JSON with PushHelper.encryptText, and puts it in the "com.obretor.PAYLOAD" extra.
     * setPackage limits delivery of the broadcast to this app.
     */
    private static Intent createPushIntent(Context context, MessageBase content, String action) {
        Intent intent = new Intent("com.obretor.action.BROADCAST");
        IntentData notificationData = new IntentData();
        notificationData.command = action;
        notificationData.payload = content;
        notificationData.packageName = context.getPackageName();
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.obretor.PAYLOAD", PushHelper.encryptText(notificationData.toJson()));
        return intent;
    }

    /**
     * Maps badgeValue to the count to show: a positive value is kept, -1 becomes 1 and anything
     * else becomes 0. The count is set through reflection on the notification only when the
     * launcher maps to "MI2". Every other launcher, and every reflection failure, falls back to
     * updateBadge with the raw badgeValue. There, -1 means the stored count plus one, so with 3
     * stored the reflection path shows 1 and the fallback shows 4.
     */
    private static void setMiuiBadge(Context context, Notification notification, int badgeValue, boolean badgeEnable) {
        int badge = 0;
        // With badges disabled nothing is set or stored, not even a reset.
        if (badgeEnable) {
            try {
                if (badgeValue > 0) {
                    badge = badgeValue;
                } else if (badgeValue == -1) {
                    badge = 1;
                }
                String launcherName = BadgeManager.getInstance(context).getLauncherName();
                String launcherPackageName = BadgeManager.BadgeStore.get(launcherName);
                // An unknown launcher name, a missing store entry, or any entry other than "MI2"
                // leaves the notification alone and updates the badge through BadgeManager
                // instead.
                if (TextUtils.isEmpty(launcherName) || TextUtils.isEmpty(launcherPackageName) || !"MI2".equals(launcherPackageName)) {
                    updateBadge(context, badgeValue);
                    return;
                }
                // entry format: "<ignored>&<notification field>&<setter method>"
                String[] badgeMap = BadgeManager.badgeMethods.get("MI2").split("&");
                // Entries that do not split into exactly three parts set no badge and take no
                // fallback.
                if (badgeMap.length == 3) {
                    try {
                        // getDeclaredField looks only at the notification's runtime class, not its
                        // superclasses. field.get runs without setAccessible, so a field that is
                        // not accessible throws IllegalAccessException and takes the fallback
                        // below.
                        Field field = notification.getClass().getDeclaredField(badgeMap[1]);
                        Object obj = field.get(notification);
                        Method m = obj.getClass().getDeclaredMethod(badgeMap[2], new Class[]{Integer.TYPE});
                        m.invoke(obj, new Object[]{Integer.valueOf(badge)});
                        // The stored count and cleared flag record what was set, so a later -1 in
                        // updateBadge counts up from it.
                        PushConfig.setBadgeCount(context.getPackageName(), badge);
                        if (badge == 0) {
                            PushConfig.setBadgeCleared(context.getPackageName(), 1);
                        } else {
                            PushConfig.setBadgeCleared(context.getPackageName(), 0);
                        }
                    } catch (NoSuchFieldException e) {
                        // Each reflection failure falls back to the BadgeManager path with the
                        // original badgeValue and is logged.
                        updateBadge(context, badgeValue);
                        PushUtils.logException(e);
                    } catch (IllegalAccessException e2) {
                        updateBadge(context, badgeValue);
                        PushUtils.logException(e2);
                    } catch (NoSuchMethodException e3) {
                        updateBadge(context, badgeValue);
                        PushUtils.logException(e3);
                    } catch (InvocationTargetException e4) {
                        updateBadge(context, badgeValue);
                        PushUtils.logException(e4);
                    }
                }
            } catch (Exception e5) {
                // Any other exception goes to the crash log and no badge is set.
                PushUtils.logCrash(e5);
            }
        }
    }

    /**
     * Turns badgeValue into an absolute count for setBadge. A positive value is used as is, and -1
     * means the stored count plus one, so 3 stored gives 4. Zero and other negatives give 0, which
     * setBadge turns into a full reset.
     */
    private static void updateBadge(Context context, int badgeValue) {
        int newBadge = 0;
        if (badgeValue > 0) {
            newBadge = badgeValue;
        } else {
            if (badgeValue == -1) {
                newBadge = PushConfig.getBadgeCount(context.getPackageName()) + 1;
            }
        }
        PushUtils.setBadge(context, newBadge);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (this.message.style == 1 || bitmap != null) {
            PushUtils.showNotification(this.context, this.pushData, this.message, bitmap);
        }
    }

    /**
     * Private, so the class is created only as the download callback inside prepareNotification.
     */
    private PushUtils(PushMessage msg, Context context, PushPayload payload) {
        this.message = msg;
        this.context = context;
        this.pushData = payload;
    }

    /**
     * Every provider call in this class uses this URI: the app's authority from AppInfo followed
     * by the path /richpush.
     */
    public static Uri getRichPushUri(Context context) {
        return Uri.parse("content://" + AppInfo.getAuthority(context) + "/richpush");
    }

    /**
     * Stores one rich-push row keyed by message id and type, with the message JSON and an
     * effective time in milliseconds. The method is synchronized on the class, like every other
     * synchronized static method here, so inserts, deletes, checks and log writes from threads of
     * this process do not interleave.
     */
    private static synchronized void insertRichPush(Context context, PushMessage msg, PushPayload payload) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("app_id", Integer.valueOf(msg.appId));
        contentValues.put("richpush_msg_id", Long.valueOf(msg.id));
        contentValues.put("richpush_msg_type", Integer.valueOf(msg.type));
        contentValues.put("richpush_msg_text", msg.toJson());
        PushUtils.logDebug("ServiceDataProvider", "server EffectiveTime is = " + payload.effectiveTime + "\u3002");
        // The server value is in seconds and is multiplied in long arithmetic, so 1200 becomes
        // 1200000.
        long effectiveTime = payload.effectiveTime * 1000L;
        PushUtils.logDebug("ServiceDataProvider", "db EffectiveTime is = " + effectiveTime + "\u3002");
        // A missing or non-positive time means the message expires one day from the adjusted
        // current time, that is getTimeAdjust plus 86400000 ms.
        if (payload.effectiveTime <= 0) {
            effectiveTime = PushUtils.getTimeAdjust(context) + DateUtils.DAY_IN_MILLIS;
        }
        contentValues.put("richpush_msg_effectivetime", Long.valueOf(effectiveTime));
        Uri uri = context.getContentResolver().insert(PushUtils.getRichPushUri(context), contentValues);
        // A null URI means the provider rejected the insert. The method returns without syncing
        // and without throwing.
        if (uri == null) {
            PushUtils.logDebug("ServiceDataProvider", "Uri is null, insert failed\u3002");
            return;
        }
        // Other processes are synced only after a successful insert.
        PushServiceImpl.syncServiceData(context);
        PushUtils.logDebug("ServiceDataProvider", "Uri is = " + uri.toString() + "insert ok\u3002");
    }

    /**
     * Deletes rows that match both message id and type, syncs only when at least one row went, and
     * returns the number of rows removed, which is 0 when nothing matched.
     */
    public static synchronized int deleteRichPush(Context context, PushMessage msg) {
        int ok = context.getContentResolver().delete(getRichPushUri(context), "richpush_msg_id = ? and richpush_msg_type= ? ", new String[]{String.valueOf(msg.id), String.valueOf(msg.type)});
        if (ok > 0) {
            logDebug("ServiceDataProvider", "message id = " + msg.id + ", message type = " + msg.type + " \uff0c delete ok\u3002");
            PushServiceImpl.syncServiceData(context);
        } else {
            logDebug("ServiceDataProvider", "message id = " + msg.id + ", message type = " + msg.type + "\u3000\uff0edelete failed\u3002");
        }
        return ok;
    }

    /**
     * Queries every stored row newest first by message id and starts the rich-push service for the
     * first one only, using its stored message JSON. An empty table does nothing apart from
     * closing the cursor.
     */
    public static synchronized void checkRichPushData(Context context) {
        PushUtils.logDebug("ServiceDataProvider", "checkRichpushData is start! ");
        Cursor cursor = context.getContentResolver().query(PushUtils.getRichPushUri(context), null, null, null, "richpush_msg_id DESC");
        // On a fresh cursor moveToNext moves to the first row and returns false when there are no
        // rows.
        if (cursor.moveToNext()) {
            PushUtils.logDebug("ServiceDataProvider", "cursor is not null! ");
            String content = cursor.getString(cursor.getColumnIndex("richpush_msg_text"));
            if (!TextUtils.isEmpty(content)) {
                PushUtils.logDebug("ServiceDataProvider", "json is: " + content);
                Intent i = RichPushIntents.createServiceIntent(context, content);
                try {
                    // A failed start is only logged and the row stays stored for a later check.
                    context.startService(i);
                } catch (Exception e) {
                    logException(e);
                }
            }
        }
        cursor.close();
    }

    /**
     * True only when a row with this id and type exists and its effective time is still later than
     * the adjusted current time. An effective time of 1000 against an adjusted now of 900 is
     * valid, and 900 against 900 is not.
     */
    public static boolean isRichPushValid(Context context, PushMessage msg) {
        boolean isValid;
        Cursor cursor = context.getContentResolver().query(getRichPushUri(context), null, "richpush_msg_id = ? and richpush_msg_type= ? ", new String[]{String.valueOf(msg.id), String.valueOf(msg.type)}, null);
        if (cursor.moveToNext()) {
            long effectiveTime = cursor.getLong(cursor.getColumnIndex("richpush_msg_effectivetime"));
            PushUtils.logDebug("ServiceDataProvider", "effitvietime is: " + effectiveTime);
            PushUtils.logDebug("ServiceDataProvider", "TimeUtil.getLocalCurrentTime is: " + PushUtils.getTimeAdjust(context));
            isValid = effectiveTime - PushUtils.getTimeAdjust(context) > 0;
        } else {
            isValid = false;
        }
        cursor.close();
        return isValid;
    }


    /**
     * Returns null for a null context. Every caller wraps the call in a try block, so the
     * resulting NullPointerException is logged and the caller's default is used. On API 11 and
     * later the file is opened with MODE_MULTI_PROCESS so that other processes reread values
     * written here.
     */
    @SuppressLint({"NewApi"})
    private static SharedPreferences getSettings(Context context) {
        SharedPreferences settings;
        if (context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings = context.getSharedPreferences("com.obretor.push.setting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } else {
            settings = context.getSharedPreferences("com.obretor.push.setting", Context.MODE_PRIVATE);
        }
        return settings;
    }

    /**
     * Stats count as enabled by default, and also when the settings cannot be read.
     */
    public static boolean isStatEnabled(Context context) {
        boolean res = true;
        try {
            res = getSettings(context).getBoolean("enable_stat", true);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    public static void setStatEnabled(Context context, boolean isEnable) {
        try {
            // commit writes synchronously, so the new value is on disk before this returns.
            getSettings(context).edit().putBoolean("enable_stat", isEnable).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Returns 0 when no fatal-error upload time has been stored yet, which never matches today's
     * date in uploadStat.
     */
    public static long getFatalErrorUploadTime(Context context) {
        long res = 0;
        try {
            res = getSettings(context).getLong("fatal_error_last_upload_time", 0);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    public static void setFatalErrorUploadTime(Context context, long time) {
        try {
            getSettings(context).edit().putLong("fatal_error_last_upload_time", time).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Same as the fatal-error time but for stat uploads, with 0 meaning nothing stored yet.
     */
    public static long getStatUploadTime(Context context) {
        long res = 0;
        try {
            res = getSettings(context).getLong("stat_last_upload_time", 0);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    public static void setStatUploadTime(Context context, long time) {
        try {
            getSettings(context).edit().putLong("stat_last_upload_time", time).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Only ever stores true, and no method in this class sets the flag back to false.
     */
    public static void markAppFirstInstall(Context context) {
        try {
            getSettings(context).edit().putBoolean("ap_first_install", true).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Defaults to false when the flag was never set or cannot be read.
     */
    public static boolean isAppFirstInstall(Context context) {
        boolean res = false;
        try {
            res = getSettings(context).getBoolean("ap_first_install", false);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    /**
     * Defaults to false when the flag was never set or cannot be read.
     */
    public static boolean isOtherSdkLoaded(Context context) {
        boolean res = false;
        try {
            res = getSettings(context).getBoolean("is_load_other_sdk_success", false);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    public static void setOtherSdkLoaded(Context context, boolean res) {
        try {
            getSettings(context).edit().putBoolean("is_load_other_sdk_success", res).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Returns -1 when no phone type has been stored or the settings cannot be read.
     */
    public static int getPhoneType(Context context) {
        int res = -1;
        try {
            res = getSettings(context).getInt("phone_type", -1);
        } catch (Exception e) {
            logException(e);
        }
        return res;
    }

    public static void setPhoneType(Context context, int type) {
        try {
            getSettings(context).edit().putInt("phone_type", type).commit();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Clears the launcher badge and records a count of 0 with the cleared flag set to 1.
     */
    public static void resetBadge(Context context) {
        try {
            BadgeManager.getInstance(context).setBadge(0);
            PushConfig.setBadgeCount(context.getPackageName(), 0L);
            PushConfig.setBadgeCleared(context.getPackageName(), 1);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Negative values are ignored, 0 resets the badge fully, and any positive value is shown and
     * stored with the cleared flag set to 0.
     */
    public static void setBadge(Context context, int val) {
        if (val >= 0) {
            if (val == 0) {
                resetBadge(context);
                return;
            }
            try {
                BadgeManager.getInstance(context).setBadge(val);
                PushConfig.setBadgeCount(context.getPackageName(), val);
                PushConfig.setBadgeCleared(context.getPackageName(), 0);
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Lazily created instance of StatInternalApi from the plugin class loader. It stays null while
     * the plugin cannot be loaded.
     */
    private static Object statApi;
    /**
     * Synchronized so that only one instance is created. When creation fails, the field stays null
     * and creation is tried again on the next call.
     */
    private static synchronized Object getStatApi(Context context) {
        if (statApi == null) {
            statApi = newStatInstance(context, "com.obretor.stat.api.StatInternalApi");
        }
        return statApi;
    }

    /**
     * Both the settings flag and a loaded plugin are needed. If stats are disabled, getStatApi is
     * not called, so the plugin is not loaded.
     */
    private static boolean isStatReady (Context context) {
        return isStatEnabled(context) && getStatApi(context) != null;
    }

    /**
     * Calls a plugin method that takes only a Context. Returns null when stats are off, the plugin
     * is missing, or the call fails.
     */
    private static Object callStatApi(Context context, String method) {
        if (!isStatReady(context)) return null;
        return invokeMethod(getStatApi(context), method, new Class[] {Context.class}, new Object[] {context});
    }

    public static void notifyHostCreate(Context context) {
        callStatApi(context, "onHostCreate");
    }

    public static void notifyHostDestroy(Context context) {
        callStatApi(context, "onHostDestroy");
    }

    /**
     * getMethod matches parameter types exactly, so type must equal the plugin's declared type.
     * setToken passes long.class with a boxed Long, which reflection unboxes.
     */
    private static Object callStatApiWithArg(Context context, String method, Object arg, Class<?> type) {
        if (!isStatReady(context)) return null;
        return invokeMethod(getStatApi(context), method, new Class[] {Context.class, type}, new Object[] {context, arg});
    }

    public static void setClientList(Context context, List<String> arg) {
        callStatApiWithArg(context, "setClientList", arg, List.class);
    }

    public static void addClient(Context context, String arg) {
        callStatApiWithArg(context, "addClient", arg, String.class);
    }

    public static void deleteClient(Context context, String arg) {
        callStatApiWithArg(context, "deleteClient", arg, String.class);
    }

    public static void setPrivateKey(Context context, String arg) {
        callStatApiWithArg(context, "setPrivateKey", arg, String.class);
    }

    public static void setToken(Context context, long arg) {
        callStatApiWithArg(context, "setToken", arg, long.class);
    }

    public static void setSdkVersion(Context context, String arg) {
        callStatApiWithArg(context, "setSdkVersion", arg, String.class);
    }

    public static String getHeadDailyAppStat(Context context) {
        // The plugin's result is cast to String, and the method returns null whenever stats are
        // not ready.
        return (String) callStatApi(context, "getHeadDailyAppStat");
    }

    public static void deleteHeadDailyAppStat(Context context) {
        callStatApi(context, "deleteHeadDailyAppStat");
    }

    public static void setLocation(Context context, String arg) {
        callStatApiWithArg(context, "setLocation", arg, String.class);
    }

    public static void setGpsLocation(Context context, double lat, double lon) {
        // Built by hand because the method takes two double arguments, which the one-argument
        // helper cannot express.
        if (!isStatReady(context)) return;
        invokeMethod(getStatApi(context), "setGpsLocation", new Class[] {Context.class, double.class, double.class}, new Object[] {context, lat, lon});
    }

    public static void onReceive(Context context, Intent intent) {
        callStatApiWithArg(context, "onReceive", intent, Intent.class);
    }

    public static int getVersion(Context context) {
        // Returns 0 when stats are off or the plugin is not loaded.
        if (!isStatReady(context)) return 0;
        return (Integer) callStatApi(context, "getVersion");
    }

    /**
     * Instantiates className with its no-argument constructor through the shared plugin class
     * loader, and returns null when no loader is available.
     */
    public static Object newStatInstance(Context context, String className) {
        ClassLoader loader = getPluginLoader(context);
        return createInstance(loader, className);
    }

    /**
     * getMethod finds public methods only, including inherited ones. Every exception, including
     * one thrown inside the target, is logged and turned into a null result.
     */
    public static Object invokeMethod(Object instance, String method, Class<?>[] argType, Object[] arg) {
        if (instance != null) {
            try {
                Method func = instance.getClass().getMethod(method, argType);
                logDebug("StatPluginLoader- " + method + " -invoke- ", "invoked");
                return func.invoke(instance, arg);
            } catch (Exception e) {
                logException(e);
            }
        }
        return null;
    }

    /**
     * Cached plugin loader. A null value means the next getPluginLoader call tries to load the
     * plugin again.
     */
    private static ClassLoader pluginLoader;
    /**
     * The dex file must exist. Optimized code goes to the app cache directory and the app's own
     * loader is the parent. A loader is returned only when both required stat classes load from
     * it.
     */
    private static ClassLoader loadDexPlugin(Context context, String pluginPath) {
        if(!TextUtils.isEmpty(pluginPath)&& new File(pluginPath).exists()){
            try {
                ClassLoader classLoader = new DexClassLoader(pluginPath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                return isValidPlugin(classLoader)?classLoader:null;
            } catch (Exception e) {
                logException(e);
            }
        }
        return null;
    }


    /**
     * loadClass throws ClassNotFoundException rather than returning null, so the catch block is
     * what turns a missing class into false.
     */
    private static boolean isValidPlugin(ClassLoader classLoader){
        try {
            if (classLoader.loadClass("com.obretor.stat.api.StatInternalApi") != null
                    && classLoader.loadClass("com.obretor.stat.api.StatProvider") != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * keyMd5 arrives as Base64 text and is RSA-decrypted by PushHelper before being compared,
     * ignoring case, with the file's MD5 from md5Stream. That hex form has no leading zeros, so
     * the decrypted value must be written the same way to match. Any failure gives false.
     */
    private static boolean verifyFileMd5(String pluginPath, String keyMd5) {
        if (TextUtils.isEmpty(pluginPath) || TextUtils.isEmpty(keyMd5)) return false;
        try{
            byte[] keyBytes = Base64.decode(keyMd5, Base64.DEFAULT);
            keyMd5 = PushHelper.rsaDecrypt(keyBytes);
            File file = new File(pluginPath);
            FileInputStream input = new FileInputStream(file);
            String fileMd5 = md5Stream(input);
            return keyMd5 != null && keyMd5.equalsIgnoreCase(fileMd5);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Picks and caches the plugin loader in this order. First comes a downloaded patch, used only
     * when its version is at least 21100, its MD5 matches and its own getVersion also reports at
     * least 21100; any rejected patch is cleared. Otherwise the local stat_plugin.jar is used,
     * recopied from assets when it is missing or differs. A null result is cached as null, so the
     * next call runs the whole selection again.
     */
    private static synchronized ClassLoader getPluginLoader(Context context) {
        if (pluginLoader == null) {
            ClassLoader classLoader = null;
            if(PluginManager.getPatchVersion(context) >= 21100){
                String pluginPath = PluginManager.getPatchPath(context);
                boolean patchValid = verifyFileMd5(pluginPath, PluginManager.getPatchMd5(context));
                classLoader = patchValid?loadDexPlugin(context, pluginPath):null;
                if(classLoader != null){
                    try {
                        Class<?> stat = classLoader.loadClass("com.obretor.stat.api.StatInternalApi");
                        Object statInstance = stat.newInstance();
                        // The version comes from the patch's own code, so a patch file that passes
                        // the MD5 check is still rejected when it reports a version below 21100.
                        int version = (Integer) invokeMethod(statInstance, "getVersion", new Class[]{Context.class}, new Object[]{context});
                        if(version < 21100){
                            classLoader = null;
                        }
                    } catch (Exception e) {
                        logException(e);
                        classLoader = null;
                    }
                }
                // Clearing the patch here means a rejected patch is not checked again on the next
                // call.
                if(classLoader == null)PluginManager.clearPatch(context);
            }
            if(classLoader == null){
                //加载本地插件及新包插件
                File pluginFile = context.getFileStreamPath("stat_plugin.jar");
                // A local copy is reused only when it exists and has the same MD5 as the bundled
                // asset. Otherwise the asset is copied over it and the path that
                // PushHelper.copyAsset returns is loaded.
                String pluginPath = pluginFile.exists()&&isPluginUpToDate(context,pluginFile) ?
                        pluginFile.getAbsolutePath(): PushHelper.copyAsset(context, "stat_plugin/stat_plugin.jar", pluginFile);
                classLoader = loadDexPlugin(context, pluginPath);
            }
            pluginLoader = classLoader;
        }
        return pluginLoader;
    }

    /**
     * Compares the MD5 of the local file with the MD5 of the bundled asset. Any read error counts
     * as out of date, which makes the caller copy the asset again.
     */
    private static boolean isPluginUpToDate(Context context, File plugin) {
        try {
            FileInputStream input = new FileInputStream(plugin);
            String localHash = md5Stream(input);
            InputStream assetStream = context.getAssets().open("stat_plugin/stat_plugin.jar");
            String assetHash = md5Stream(assetStream);
            return assetHash != null && assetHash.equalsIgnoreCase(localHash);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Class returned by PluginManager.loadMzPushClass, cached after the first successful load.
     */
    private static Class<?> mzPushClass;

    /**
     * While the class cannot be loaded, every call asks PluginManager again. The three mz methods
     * below return early when this is false.
     */
    private static boolean ensureMzLoaded(Context context) {
        if (mzPushClass == null) mzPushClass = PluginManager.loadMzPushClass(context);
        return mzPushClass != null;
    }

    public static void registerMzPush(Context context, String appId, String appKey) {
        logDebug("tag_other", "mz push  register");
        if (!ensureMzLoaded(context)) return;
        logDebug("tag_other", "mz push  register ok");
        // Calls the static register method with the context, app id and app key.
        invokeStaticMethod(mzPushClass, "register", new Class[]{Context.class, String.class, String.class}, new Object[]{context, appId, appKey});
    }

    public static void switchMzPush(Context context, String appId, String appKey, String alias, boolean enable) {
        if (!ensureMzLoaded(context)) return;
        logDebug("tag_other", "mz push  switchPush ok");
        Class[] argTypes = new Class[]{Context.class, String.class, String.class, String.class, int.class, boolean.class};
        // The fifth argument is always passed as int 0, and the boolean decides the requested
        // state.
        invokeStaticMethod(mzPushClass, "switchPush", argTypes, new Object[] {context, appId, appKey, alias, 0, enable});
    }

    public static void unregisterMzPush(Context context, String appId, String appKey) {
        logDebug("tag_other", "mz push unRegister");
        if (!ensureMzLoaded(context)) return;
        logDebug("tag_other", "mz push unRegister ok");
        // The method name "unRegister" must match the loaded class exactly, since reflection
        // lookup is case-sensitive.
        invokeStaticMethod(mzPushClass, "unRegister", new Class[]{Context.class, String.class, String.class}, new Object[]{context, appId, appKey});
    }

    /**
     * getDeclaredMethod looks only at methods declared on targetClass itself, not inherited ones,
     * but of any visibility; setAccessible lets private ones be called. instance is null for
     * static methods. Every failure is logged and gives null, so callers cannot tell a failed call
     * from a method returning null.
     */
    public static Object invokeDeclaredMethod(Class targetClass, Object instance, String method, Class[] argType, Object[] arg) {
        if (targetClass != null && !TextUtils.isEmpty(method)) {
            try {
                Method func = targetClass.getDeclaredMethod(method, argType);
                if (!func.isAccessible()) func.setAccessible(true);
                return func.invoke(instance, arg);
            } catch (IllegalAccessException e) {
                logException(e);
            } catch (InvocationTargetException e2) {
                logException(e2);
            } catch (NoSuchMethodException e3) {
                logException(e3);
            } catch (Exception e4) {
                logException(e4);
            }
        }
        return null;
    }

    /**
     * Static methods need no receiver, so null is passed as the instance.
     */
    public static Object invokeStaticMethod(Class targetClass, String method, Class[] argType, Object[] arg) {
        return invokeDeclaredMethod(targetClass, null, method, argType, arg);
    }


    /**
     * Encrypts the text's bytes, taken in the platform default charset, with aesEncrypt and
     * returns them as Base64 with no line wraps and no padding. Empty input and any failure give
     * an empty string.
     */
    public static String encryptToBase64(byte[] key, String text){
        if(TextUtils.isEmpty(text))return "";
        try {
            byte[] rawData = aesEncrypt(key,text.getBytes());
            if(rawData == null || rawData.length == 0)return "";
            rawData = Base64.encode(rawData,Base64.NO_WRAP|Base64.NO_PADDING);
            if(rawData == null || rawData.length == 0)return "";
            return new String(rawData,"UTF-8");
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }

    public static String decryptFromBase64(byte[] key, String base64Text){
        if(TextUtils.isEmpty(base64Text))return "";
        try {
            // Decoding must use the same flags that encryptToBase64 used, or the padding-free text
            // may not decode.
            byte[] encrypted = Base64.decode(base64Text,Base64.NO_WRAP|Base64.NO_PADDING);
            if(encrypted == null || encrypted.length == 0)return "";
            byte[] rawData = aesDecrypt(key, encrypted);
            if(rawData == null || rawData.length == 0)return "";
            return new String(rawData,"UTF-8");
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }
    /**
     * Returns null for a null or empty key or data. Any cipher error goes to the crash log and
     * also gives null. With no mode or padding named, the provider's default is used; aesDecrypt
     * uses the same transformation string, so the two reverse each other.
     */
    @SuppressLint({"GetInstance","TrulyRandom"})
    public static byte[] aesEncrypt(byte[] key,byte[] rawData) {
        byte[] encryptData = null;
        if (key == null || rawData == null || key.length==0 || rawData.length==0)
            return null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(padKey(key), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encryptData = cipher.doFinal(rawData);
        } catch (Exception e) {
            logCrash(e);
        }

        return encryptData;
    }

    @SuppressLint("GetInstance")
    public static byte[] aesDecrypt(byte[] key,byte[] rawData) {
        byte[] decryptData = null;
        if (key == null || rawData == null || key.length==0 || rawData.length==0)
            return null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(padKey(key), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decryptData = cipher.doFinal(rawData);
        } catch (Exception e) {
            logCrash(e);
        }
        return decryptData;
    }

    /**
     * Always returns 16 bytes, the AES-128 key size. Shorter keys are zero-filled at the end and
     * longer keys are cut, so a 5-byte key becomes those 5 bytes followed by 11 zeros.
     */
    private static byte[] padKey(byte[] source){
        byte[] keyBytes = new byte[16];
        System.arraycopy(source,0,keyBytes,0, Math.min(source.length,16));
        return keyBytes;
    }

    /**
     * Asks for up to 50 tasks. Returns null both when the list is empty and when the call fails,
     * never an empty list.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(50);
            if (info != null && !info.isEmpty()) {
                return info;
            }
        } catch (Exception e) {
            logException(e);
        }
        return null;
    }

    /**
     * Compares activityName with the class name of the top activity of the first task returned.
     * Every task is logged first. Returns false for an empty name or when no tasks are available.
     */
    public static boolean isTopActivity(Context context, String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return false;
        }
        boolean flag = false;
        List<ActivityManager.RunningTaskInfo> tasks = getRunningTasks(context);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo info : tasks) {
                logDebug("Richpush", "info.topActivity : " + info.topActivity.getClassName());
            }
        }
        if (tasks != null && activityName.equals(tasks.get(0).topActivity.getClassName())) {
            return true;
        }
        return flag;
    }
    /**
     * Reads the system property, removes every "V" and parses the rest, so "V12" gives 12. A
     * missing property or a value that does not parse leaves the default of 6.
     */
    public static int getMiuiVersion() {
        int vername = 6;
        try {
            String version = getSystemProperty("ro.miui.ui.version.name");
            if (version != null && !"".equals(version)) {
                vername = Integer.parseInt(version.replace("V", ""));
            }
        } catch (NumberFormatException e) {
            logException(e);
        } catch (Exception e3) {
            logCrash(e3);
        }
        return vername;
    }

    /**
     * Only runs when the brand and the Build.DISPLAY text match the strings in the condition. It
     * takes three characters around the first dot as the version, so "X 6.2.0" gives "6.2", that
     * is 6.2, and true. A version of exactly 5.0 is false, and any parse failure is logged and
     * gives false.
     */
    public static boolean isFlymeAboveV5() {
        boolean res = false;

        if ("Meizu".equalsIgnoreCase(Build.BRAND.trim())
                && (Build.DISPLAY.contains("Flyme") || Build.DISPLAY.contains("flyme"))) {
            try {
                int dot = Build.DISPLAY.indexOf(".");
                float version = Float.parseFloat(Build.DISPLAY.substring(dot - 1,dot + 2));
                if(version > 5.0){
                    res =  true;
                }
            } catch (Exception e) {
                logException(e);
            }
        }
        return res;
    }

    /**
     * Runs the getprop command for key and returns the first line of its output, or null when
     * there is none. IO and other exceptions are logged and also give null. The reader is closed
     * on every path.
     */
    public static String getSystemProperty(String key) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + key);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            PushUtils.logException(ex);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    PushUtils.logException(e);
                }
            }
            return null;
        } catch (Exception e2) {
            PushUtils.logException(e2);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e3) {
                    PushUtils.logException(e3);
                }
            }
            return null;
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e4) {
                    PushUtils.logException(e4);
                }
            }
            throw th;
        }
        try {
            input.close();
        } catch (IOException e5) {
            PushUtils.logException(e5);
        }
        return line;
    }

    /**
     * A registerID of 0 sends nothing. Otherwise a "register" result with the id as text is sent
     * through the context held by PushConfig.
     */
    public static void sendRegisterResult(String receiver, long registerID) {
        if (registerID != 0) {
            CommandResult result = new CommandResult();
            result.command = "register";
            result.target = receiver;
            result.addition = registerID + "";
            PushUtils.sendCommandResult(PushConfig.getContext(), result);
        }
    }
    /**
     * Sends code 1 with a fixed network error text for the given command.
     */
    public static void sendNetworkError(Context context, String packageName, String command) {
        CommandResult result = new CommandResult();
        result.command = command;
        result.target = packageName;
        result.code = 1;
        result.error = "Network not available";
        PushUtils.sendCommandResult(context, result);
    }

    /**
     * Sends code 4 with a fixed unregister error text for the given command.
     */
    public static void sendUnregisterError(Context context, String packageName, String command) {
        CommandResult result = new CommandResult();
        result.command = command;
        result.target = packageName;
        result.code = 4;
        result.error = "Unregister error";
        PushUtils.sendCommandResult(context, result);
    }

    /**
     * Broadcasts "com.obretor.action.RESULT" to the target package only, with the command and code
     * always included and the error and addition only when they are not null. A null target is
     * written to the fatal-error log and nothing is sent.
     */
    public static void sendCommandResult(Context context, CommandResult commandResult) {
        PushUtils.logDebug("ClientIntentUtil", "Target: " + commandResult.target + " Command: " + commandResult.command + " code: " + commandResult.code + " extra: " + commandResult.addition);
        if (commandResult.target == null) {
            PushUtils.logFatalError("no target to send result!");
            return;
        }
        try {
            Intent i = new Intent("com.obretor.action.RESULT");
            i.setPackage(commandResult.target);
            i.putExtra("com.obretor.COMMAND", commandResult.command);
            i.putExtra("com.obretor.CODE", commandResult.code);
            if (commandResult.error != null) {
                i.putExtra("com.obretor.ERROR", commandResult.error);
            }
            if (commandResult.addition != null) {
                i.putExtra("com.obretor.ADDITION", commandResult.addition);
            }
            context.sendBroadcast(i);
        } catch (Exception e) {
            PushUtils.logCrash(e);
        }
    }

    /**
     * Same delivery rules as sendCommandResult, but uses the "com.obretor.action.MESSAGE" action
     * and carries the message and addition extras.
     */
    public static void sendMessage(Context context, MessageResult messageResult) {

        if (messageResult.target == null) {
            PushUtils.logFatalError("no target to send");
            return;
        }

        try {
            Intent i = new Intent("com.obretor.action.MESSAGE");
            i.setPackage(messageResult.target);
            if (messageResult.message != null) {
                i.putExtra("com.obretor.MESSAGE", messageResult.message);
            }
            if (messageResult.addition != null) {
                i.putExtra("com.obretor.ADDITION", messageResult.addition);
            }
            context.sendBroadcast(i);
        } catch (Exception e) {
            PushUtils.logCrash(e);
        }

    }

    /**
     * Wraps the message JSON in a ClickMessage and sends its encoded form as the MESSAGE extra to
     * the target package. A null target is written to the fatal-error log only.
     */
    public static void sendNotificationClick(Context context, String target, String jsonMessage){
        if(target == null){
            PushUtils.logFatalError("no target to send");
        }else{
            try {
                Intent intent = new Intent("com.obretor.action.notification.CLICK");
                ClickMessage click = new ClickMessage();
                click.setContent(jsonMessage);
                intent.setPackage(target);

                intent.putExtra("com.obretor.MESSAGE", click.encode());
                context.sendBroadcast(intent);
            } catch (Exception e) {
                PushUtils.logCrash(e);
            }
        }
    }

    /**
     * Splits the last path segment of the URL on dots into a name and a suffix. "a/b.png" gives
     * ["b","png"] and "a/b.tar.gz" keeps only the last two parts, ["tar","gz"]. A name with no dot
     * yields one part; reading index 1 for the log line then throws, and the method returns null.
     */
    public static String[] splitFilenameSuffix(String fileUrl){
        String[] filename_suffix = null;
        try {
            filename_suffix = fileUrl.substring(fileUrl.lastIndexOf("/") + 1 ).split("\\.");
            if (filename_suffix == null || filename_suffix.length == 0) {
                filename_suffix = null;
            } else {
                if (filename_suffix.length > 2) {
                    filename_suffix = new String[]{filename_suffix[filename_suffix.length - 2], filename_suffix[filename_suffix.length - 1]};
                }
                PushUtils.logDebug("getFilenameFromUrl", "filename: " + filename_suffix[0] + ",suffix: "+ filename_suffix[1]);
            }
        } catch (Exception e) {
            PushUtils.logException(e);
            filename_suffix = null;
        }
        return filename_suffix;
    }

    /**
     * Renames the file in place by adding the prefix "success_" to its name in the same directory.
     * Returns the new path, or null when the file is null or the rename fails.
     */
    public static String renameToSuccess(final File successFile){
        if(successFile!=null&& !TextUtils.isEmpty(successFile.getAbsolutePath()))
        {
            String fileName=successFile.getAbsolutePath().substring(successFile.getAbsolutePath().lastIndexOf("/")+1);
            PushUtils.logDebug("Downloader", "reNameSucessFile. File name is :" + fileName+" .");
            PushUtils.logDebug("Downloader", "reNameSucessFile . File path is :" + successFile.getAbsolutePath()+" .");
            File  newPathFile=new File(successFile.getParent(),"success_"+fileName);
            // On failure the original file keeps its name, so isDownloadExists still reports false
            // for it.
            if (!successFile.renameTo(newPathFile)) return null;
            PushUtils.logDebug("Downloader", "reNameSucessFile. newPath path is :" + successFile.getAbsolutePath()+" .");
            return  newPathFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Checks for the "success_" sibling that renameToSuccess creates, not for the file itself.
     * Returns false for a null file or an empty name.
     */
    public static boolean isDownloadExists(final File successFile){
        if(successFile!=null&& !TextUtils.isEmpty(successFile.getAbsolutePath()))
        {
            String fileName=successFile.getAbsolutePath().substring(successFile.getAbsolutePath().lastIndexOf("/")+1);
            if(!TextUtils.isEmpty(fileName)){
                PushUtils.logDebug("Downloader", "isFileExists.File name is :" + fileName + " .");
                PushUtils.logDebug("Downloader", "isFileExists . File path is :" + successFile.getAbsolutePath() + " .");
                File newPathFile = new File(successFile.getParent(), "success_" + fileName);
                PushUtils.logDebug("Downloader", "isFileExists . newPath path is :" + newPathFile.getAbsolutePath() + " .");
                boolean exists = newPathFile.exists();
                if (exists) {
                    PushUtils.logDebug("Downloader", fileName + "文件已经存在");
                    return exists;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Deletes only existing regular files. Directories and missing paths give false.
     */
    public static boolean deleteFile(String sFileName) {
        File file = new File(sFileName);
        if(file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Builds a path in the public Downloads directory from the given name, or the last URL segment
     * when the name is empty, plus "_", the MD5 hex of the URL, a dot and the suffix. Name "app"
     * and suffix "apk" give "app_" + md5Hex(url) + ".apk". When the directory cannot be created
     * the file goes to the root of external storage, and any exception gives an empty string.
     */
    public static String buildDownloadFileName(HttpURLConnection conn, String url, String name, String suffix) {
        String fileName = null;
        if (conn != null) {
            fileName = conn.getHeaderField("Content-Disposition");
            if (fileName != null) {
                fileName = fileName.replaceAll("\\s|attachment;|filename=", "");
            }
        }
        if (TextUtils.isEmpty(name)) {
            String[] sArray = url.split("/");
            fileName = sArray[sArray.length - 1] + "_" + PushUtils.md5Hex(url) + "." + suffix;
        }
        if (!TextUtils.isEmpty(name)) {
            fileName = name + "_" + PushUtils.md5Hex(url) + "." + suffix;
        }
        try {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
                }
            }
            return directory.getAbsolutePath() + "/" + fileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the file's lines, each followed by "\n", so "a" and "b" come back as "a\nb\n". A
     * missing path or a directory gives null, and an error in the middle of reading returns what
     * was read so far.
     */
    public static String readFile(String filename) {
        String retVal = null;
        BufferedReader in = null;
        InputStreamReader sam = null;
        try {
            File f = new File(filename);
            if(f.isFile() && f.exists()) {
                sam = new InputStreamReader(new FileInputStream(f));
                in = new BufferedReader(sam);
                retVal = "";
                while(true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    } else {
                        retVal += line;
                        retVal += "\n";
                    }
                }
            }
        } catch (IOException exc) {
            logException(exc);
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (sam != null) {
                    sam.close();
                }
            } catch (IOException e) {
                logException(e);
            }
        }
        return retVal;
    }

    /**
     * Overwrites the file in the default charset. Returns false when opening or writing throws
     * IOException.
     */
    public static boolean writeFile(String filename, String text) {
        boolean retVal = true;
        FileWriter out = null;
        try {
            out = new FileWriter(filename);
            out.write(text);
            out.flush();
        } catch (IOException exc) {
            exc.printStackTrace();
            retVal = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
        }
        return retVal;
    }

    /**
     * Writes the app's version code as decimal text to a file named "ir" in the app's files
     * directory.
     */
    public static boolean saveIrConfig(Context context) {
        String content = PushHelper.getVersionCode(context) + "";
        return PushUtils.writeFile(context.getFilesDir().getAbsolutePath() + "/ir", content);
    }

    /**
     * Returns the gzip-compressed bytes, or the input unchanged when compression throws, so
     * callers cannot tell from the result whether it was compressed.
     */
    public static byte[] gzipCompress(byte[] rawData) {
        byte[] content = rawData;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(rawData);
            gzipStream.close();
            content = byteStream.toByteArray();
        } catch (IOException e) {
            logException(e);
        }
        return content;
    }

    /**
     * Reads the stream in 256-byte chunks until read returns -1. Input that is not gzip data
     * throws IOException, which is logged, and the input comes back unchanged.
     */
    public static byte[] gzipDecompress(byte[] rawData) {
        byte[] content = rawData;
        try {
            GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(rawData));
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            while (true) {
                int count = gzipStream.read(buffer);
                if (count <= 0) {
                    break;
                }
                byteStream.write(buffer, 0, count);
            }
            gzipStream.close();
            content = byteStream.toByteArray();
        } catch (IOException e) {
            logException(e);
        }
        return content;
    }

    /**
     * Looks for the flag file on every call, so creating or deleting it switches debug logging on
     * or off without a restart. Any error counts as disabled.
     */
    public synchronized static boolean isLogEnabled(){
        boolean enabled = false;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                enabled = new File(Environment.getExternalStorageDirectory(), "obretor/log_flag.txt").exists();
            }
        } catch (Throwable e) {}
        return enabled;
    }

    /**
     * Prefixes the message with the process and thread ids and appends it to obretor/log.txt, but
     * only while the flag file exists.
     */
    public synchronized static void logDebug(String tag, String message) {
        String log = "Process id: " + android.os.Process.myPid() + " " + "Thread id: " + Thread.currentThread().getId() + " " + message;

        if(isLogEnabled()){
            appendLog("obretor/log.txt", tag, log);
        }
    }

    /**
     * Same as logDebug but writes to obretor/register.txt.
     */
    public static synchronized void logRegister(String tag, String msg) {
        String logMessage = "Process id: " + android.os.Process.myPid() + " " + "Thread id: " + Thread.currentThread().getId() + " " + msg;
        if(isLogEnabled()){
            appendLog("obretor/register.txt", tag, logMessage);
        }
    }

    /**
     * Appends a timestamp and the stack trace to obretor/log.txt, only while debug logging is
     * enabled.
     */
    public static synchronized void logException(Exception e) {
        if(isLogEnabled()){
            writeThrowable(e, "obretor/log.txt");
        }
    }

    /**
     * The message goes to the debug log with the fixed tag "obretor".
     */
    public static synchronized void logException(String message) {
        logDebug("obretor", message);
    }

    /**
     * Opens the file on external storage in append mode, creating missing parent directories
     * first. Returns null on any failure, and the caller must close the stream.
     */
    private static FileOutputStream openExternalFile(String fileName) {
        FileOutputStream out = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file, true);
        } catch (Throwable e) {
            e.getMessage();
        }

        return out;
    }

    /**
     * Writes a timestamp line and then the full stack trace. Closing the PrintStream also closes
     * the file stream.
     */
    private static void writeThrowable(Throwable e, String fileName) {
        FileOutputStream out = openExternalFile(fileName);
        if (out != null) {
            PrintStream print = new PrintStream(out);
            try {
                print.write((getTimestamp() + "\n").getBytes());
                e.printStackTrace(print);
                print.close();
            } catch (Throwable t) {
                t.getMessage();
            }
        }
    }

    /**
     * Not gated by the log flag, so fatal errors are kept whenever storage is mounted. uploadStat
     * later sends and deletes them.
     */
    public static synchronized void logFatalError(String message) {
        appendLog("obretor/fatal_error.txt", "", message);
    }

    /**
     * Not gated by the log flag or the storage state, so every logged crash is appended as long as
     * the file can be opened.
     */
    public static synchronized void logCrash(Throwable e) {
            writeThrowable(e, "obretor/crash.txt");
    }

    /**
     * Appends one pipe-separated record to the fatal-error file. It holds a timestamp, the tracker
     * token, the code, the platform SDK level and str, with the stack trace placed inside the
     * brackets. Returns true once the record is written, and false when the file cannot be opened
     * or writing throws.
     */
    public static synchronized boolean reportAppEaseError(Context context, Throwable e, int code, String str) {
        FileOutputStream out = openExternalFile("obretor/fatal_error.txt");
        if (out != null) {
            PrintStream print = null;
            try {
                print = new PrintStream(out);
                String timestamp = getTimestamp() + "|fm=appEaseErrorTrace|tk=" + AppEaseTracker.getToken(context) + "|bd=" + code + "|sv=2.1.1|011|av=" + Build.VERSION.SDK_INT + "|ex=" + str + "|fl=[";
                print.write(timestamp.getBytes());
                if (e != null) {
                    e.printStackTrace(print);
                }
                print.append("]\n");
                print.flush();
                logDebug("AppEase", timestamp + (e != null ? e.getMessage() : null) + "]");
                print.close();
                return true;
            } catch (Throwable t) {
                t.getMessage();
            } finally {
                if (print != null) {
                    print.close();
                }
            }
        }
        return false;
    }

    /**
     * Writes one line of the form timestamp, space, tag, space, tab, message, then CRLF, and only
     * while external storage is mounted. Errors are ignored.
     */
    private static void appendLog(String fileName, String tag, String message) {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                FileOutputStream out = openExternalFile(fileName);
                if (out != null) {
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
                    bw.write(getTimestamp() + " " + tag + " \t" + message + "\r\n");
                    bw.close();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Calendar months start at 0, hence the +1. Fields are zero-padded to the shape year-month-day
     * hour:minute:second.millis.
     */
    private static String getTimestamp(){
        Calendar c = Calendar.getInstance();
        return String.format(
                Locale.getDefault(),
                "%d-%02d-%02d %02d:%02d:%02d.%03d",
                c.get(Calendar.YEAR),
                (c.get(Calendar.MONTH) + 1),
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND)
        );
    }

    /**
     * Reads in 8192-char chunks until end of file or until at least 64 KiB has been collected, so
     * eight full chunks (65536 chars) stop the loop. Returns null when the file is missing or
     * reading fails.
     */
    private static String readExternalFile(String fileName) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                char[] chars = new char[8192];
                int n;
                do {
                    n = br.read(chars);
                    if (n > 0) {
                        sb.append(chars, 0, n);
                    }
                } while (n > 0 && sb.length() < 64 * 1024);
                br.close();
                return sb.toString();
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Deletes the file under external storage, and any error is ignored.
     */
    private static void deleteExternalFile(String fileName) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            file.delete();
        } catch (Throwable e) {
            e.getMessage();
        }
    }

    /**
     * Returns at most about 64 KiB of the fatal-error log, or null when there is none.
     */
    public static synchronized String readFatalErrorLog() {
        return readExternalFile("obretor/fatal_error.txt");
    }

    /**
     * Returns at most about 64 KiB of the crash log, or null when there is none.
     */
    public static synchronized String readCrashLog(){
            return readExternalFile("obretor/crash.txt");
    }

    /**
     * Deletes the whole fatal-error file, including any part that readFatalErrorLog did not
     * return.
     */
    public static synchronized void clearFatalErrorLog() {
        deleteExternalFile("obretor/fatal_error.txt");
    }

    /**
     * Deletes the whole crash file, including any part that readCrashLog did not return.
     */
    public static synchronized void clearCrashLog() {
            deleteExternalFile("obretor/crash.txt");
    }

    /**
     * Runs at most once per calendar day as judged by PushHelper.isSameDay. Each non-empty log is
     * reported and then deleted. The upload time is stored even when there was nothing to send, so
     * the next attempt waits until another day.
     */
    public static void uploadStat(Context context) {
        long now = System.currentTimeMillis();
        if (PushHelper.isSameDay(getFatalErrorUploadTime(context), now)) return;
        String fatalError = readFatalErrorLog();
        if (!TextUtils.isEmpty(fatalError)) {
            PushHelper.reportStat(context, fatalError);
            clearFatalErrorLog();
        }
        String crash = readCrashLog();
        if (!TextUtils.isEmpty(crash)) {
            PushHelper.reportStat(context, crash);
            clearCrashLog();
        }
        setFatalErrorUploadTime(context, now);
    }

    /**
     * Loads the class through the given loader and calls its no-argument constructor. A null
     * loader or any failure gives null.
     */
    public static Object createInstance(ClassLoader classLoader, String clzInstance) {
        if (classLoader != null) {
            try {
                Class registerClazz = classLoader.loadClass(clzInstance);
                if (registerClazz != null) {
                    return registerClazz.newInstance();
                }
            } catch (Exception e) {
                PushUtils.logException(e);
            }
        }
        return null;
    }

    /**
     * Hashes the string's bytes in the platform default charset, and returns null when MD5 is
     * unavailable.
     */
    public static byte[] md5Bytes(String src) {
        return md5(src.getBytes());
    }

    /**
     * BigInteger drops leading zeros, so a digest whose first byte is 0x0f gives hex starting with
     * "f" and the string can be shorter than 32 characters. An error gives an empty string.
     */
    public static String md5Hex(String txt) {
        String s = "";
        try {
            byte[] digest = md5(txt.getBytes());
            s =(new BigInteger(1, digest)).toString(16);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return s;
    }

    /**
     * Same hex rules as md5Hex, but over the raw bytes given.
     */
    public static String md5HexBytes(byte[] src) {
        String s = "";
        try {
            byte[] digest = md5(src);
            s = (new BigInteger(1, digest)).toString(16);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return s;
    }

    /**
     * Returns the 16-byte digest, or null when MD5 is unavailable.
     */
    private static byte[] md5(byte[] src) {
        byte[] digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(src);
            digest = m.digest();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return digest;
    }

    /**
     * A fixed 16-byte value, the MD5 of a constant string, so it is the same on every call.
     */
    public static byte[] getPluginKeyHash(){
        return PushUtils.md5("com.obretor.push.plugin".getBytes());
    }

    /**
     * Reads the stream to its end and closes it through the DigestInputStream. Returns lowercase
     * hex without leading zeros, or null on any error.
     */
    public static String md5Stream(InputStream input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestInputStream digestStream = new DigestInputStream(input, digest);
            byte[] buff = new byte[8192];
            while((digestStream.read(buff, 0, buff.length)) != -1);
            digestStream.close();
            return (new BigInteger(1, digest.digest())).toString(16);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * Copies up to size elements starting at pos. Length 120, pos 100 and size 50 give end 120 and
     * 20 elements, and a pos at or past the end gives an empty array.
     */
    private static JSONArray sliceArray(JSONArray array, int pos, int size) {
        JSONArray res = new JSONArray();
        int end = Math.min(pos + size, array.length());
        for (int i = 0; i < end - pos; i++) {
            res.put(array.opt(pos + i));
        }
        return res;
    }

    /**
     * Splits the "wl" array into pages of 50 and passes each page to the callback as a
     * DailyStatLog with the same date and appId. For 120 entries the page count is (120+49)/50 =
     * 3, giving pages of 50, 50 and 20 with ids log.id+1 to log.id+3. log.data is set to null only
     * after the pages are sent, and a missing or empty array leaves log unchanged.
     */
    public static void splitWhiteList(DailyStatLog log, PageCallback callback) {
        JSONArray wl = null;
        try {
            wl = log.data.optJSONArray("wl");
            if (wl == null || wl.length() == 0) return;
        } catch (Exception e) {
            logException(e);
            return;
        }
        int size = 50;
        int pageCount = (wl.length() + size - 1) / size;
        for (int i = 0; i < pageCount; i++) {
            DailyStatLog pageData = new DailyStatLog();
            pageData.date = log.date;
            pageData.id = log.id + i + 1L;
            pageData.appId = log.appId;
            pageData.data = new JSONObject();
            try {
                JSONArray list = sliceArray(wl, i * size, size);
                pageData.data.putOpt("wl", list);
            } catch (Exception e) {
                logException(e);
            }
            callback.onPage(pageData);
        }
        log.data = null;
    }

    /**
     * Current time plus the offset stored under "time_adjusting" in a separate settings file,
     * default 0. Effective times for rich-push rows are written and checked against this same
     * adjusted clock.
     */
    public static long getTimeAdjust(Context context) {
        return System.currentTimeMillis() + context.getSharedPreferences("com.obretor.stat.setting", Context.MODE_PRIVATE).getLong("time_adjusting", 0);
    }
}
