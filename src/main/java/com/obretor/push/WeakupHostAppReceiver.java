/*
 * scheduleCheck sets a repeating alarm that first fires half an hour from now and then every half
 * hour. Each broadcast calls checkAndRevive for each registered app whose package is not this one.
 */
package com.obretor.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obretor.data.PushHelper;

/** A half-hourly check that revives the other registered apps' push components. */
public class WeakupHostAppReceiver extends BroadcastReceiver {
    static final String ACTION = "check_weather_weakup_app";

    public static void scheduleCheck(Context context) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        // Same request code and FLAG_UPDATE_CURRENT, so calling again replaces the existing alarm
        // instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime wakeup counts time spent asleep and wakes the device when the alarm is
        // due.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (AppConfig app : PushConfig.getApps()) {
            // Skips this package and apps that are not yet registered.
            if (app.registered && !context.getPackageName().equals(app.packageName)) {
                PushHelper.checkAndRevive(context, app.packageName);
            }
        }
    }
}
