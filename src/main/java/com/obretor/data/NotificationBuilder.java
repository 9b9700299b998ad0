/*
 * Builds notifications for pushed messages and posts them by tag and id. build sets the texts, tap
 * intent and priority, turns only the sound and vibrate bits of flag into defaults, and can add
 * the app icon as the large icon and a big picture. It returns null on any exception. newBuilder
 * creates the channel on Android O and later, and getIcon supplies the small icon.
 */
package com.obretor.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.obretor.log.PushUtils;

/** Builds and shows the notifications of pushed messages. */
public class NotificationBuilder {
    static final String CHANNEL_ID = "obretor_push";

    public static Notification build(Context context, Bitmap bitmap, String iconUrl, String title, String ticker,
                                     String content, boolean clearable, int flag, int priority,
                                     PendingIntent pendingIntent, boolean cutIcon) {
        try {
            Notification.Builder builder = newBuilder(context);
            builder.setSmallIcon(getIcon(context))
                    .setContentTitle(title)
                    .setTicker(ticker)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(priority)
                    .setWhen(System.currentTimeMillis());
            int defaults = 0;
            // Only these two bits pass: DEFAULT_ALL (every bit set) becomes DEFAULT_SOUND |
            // DEFAULT_VIBRATE, and the lights bit is dropped.
            if ((flag & Notification.DEFAULT_SOUND) != 0) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if ((flag & Notification.DEFAULT_VIBRATE) != 0) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
            if (cutIcon) {
                Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
                // The cast expects a BitmapDrawable, which canCutIcon checks; any other drawable
                // throws into the catch, and build returns null.
                builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
            }
            if (bitmap != null) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(content));
            }
            Notification notification = builder.build();
            if (!clearable) {
                // Set on the built notification so that clearing all notifications leaves it in
                // place.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            return notification;
        } catch (Exception e) {
            PushUtils.logException(e);
            return null;
        }
    }

    /** The app icon can serve as the large icon when it is a plain bitmap. */
    public static boolean canCutIcon(Context context) {
        try {
            // An icon id of 0 means the app declares no icon; drawables that are not
            // BitmapDrawable also give false.
            return context.getApplicationInfo().icon != 0
                    && context.getPackageManager().getApplicationIcon(context.getApplicationInfo()) instanceof BitmapDrawable;
        } catch (Exception e) {
            PushUtils.logException(e);
            return false;
        }
    }

    public static void show(Context context, Notification notification, String tag, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, id, notification);
    }

    static Notification.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called on every build; creating a channel with an existing id only updates its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, PushHelper.getAppLabel(context),
                    NotificationManager.IMPORTANCE_DEFAULT));
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    /** The application icon, else the SDK's placeholder drawable. */
    static int getIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        if (icon == 0) {
            // Returns 0 when neither the app icon nor the placeholder drawable exists.
            icon = context.getResources().getIdentifier("obretor_push_icon", "drawable", context.getPackageName());
        }
        return icon;
    }
}
