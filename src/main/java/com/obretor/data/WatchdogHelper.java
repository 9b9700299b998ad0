/*
 * Schedules and cancels a repeating wake-up alarm that starts a named service component with an
 * awaken_service IntentData in the com.obretor.PAYLOAD extra. Both methods build the PendingIntent
 * through pulse, so cancelWatchdog only matches when the component and action equal those given to
 * startWatchdog.
 */
package com.obretor.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obretor.push.IntentData;

/** A repeating alarm that starts the push service with a CONTROL pulse. */
public class WatchdogHelper {

    private static PendingIntent pulse(Context context, String component, String action) {
        IntentData data = new IntentData();
        data.command = "awaken_service";
        data.packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setComponent(ComponentName.unflattenFromString(component));
        intent.putExtra("com.obretor.PAYLOAD", data.toJson());
        // Request code 0 with FLAG_UPDATE_CURRENT makes calls with the same component and action
        // resolve to one PendingIntent, whose extras are replaced rather than a second one being
        // created.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startWatchdog(Context context, String component, String action, int seconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The multiplication is done in long, so 3600 seconds gives 3,600,000 ms. The first pulse
        // comes one interval from now.
        long interval = seconds * 1000L;
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval,
                pulse(context, component, action));
    }

    public static void cancelWatchdog(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String component = context.getPackageName() + "/" + context.getClass().getName();
        am.cancel(pulse(context, component, "com.obretor.action.CONTROL"));
    }
}
