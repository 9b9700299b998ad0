/*
 * Runs one end-to-end pass under Robolectric: it grants storage permission, listens for RESULT
 * broadcasts, registers app 1001 through the SDK, then creates the host driver and polls it. Each
 * poll calls deliver on the host, then reads every notification the shadowed NotificationManager
 * has recorded. The loop ends when the first notification is printed or ten minutes have passed.
 * After the loop the host is destroyed.
 */
package com.obretor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obretor.HostDriver;
import com.obretor.pushsdk.PushSdkApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The host's part of a run against the push server stand-in (see README): the app registers, the
 * host runs the PushService, and the notification made from a message typed into the server is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before registration and host start, so any permission check made during them
        // passes.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Registered before register is called, so a RESULT sent during registration is caught;
        // the code prints as 0 when the extra is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("RESULT " + intent.getStringExtra("com.obretor.COMMAND")
                        + ", code " + intent.getIntExtra("com.obretor.CODE", 0)
                        + ", token " + intent.getStringExtra("com.obretor.ADDITION"));
            }
        }, new IntentFilter("com.obretor.action.RESULT"));

        new PushSdkApiImpl().register(app, 1001, "example-key", "example-secret");
        HostDriver host = new HostDriver().create();
        System.out.println("Type '1001 <message>' into the push server's console.");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The deadline is 600000 ms, or ten minutes; with the 500 ms sleep below that is at most
        // about 1200 polls.
        long end = System.currentTimeMillis() + 600000L;
        while (System.currentTimeMillis() < end) {
            // deliver is called on every turn, before the notifications are checked.
            host.deliver();
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            if (!shown.isEmpty()) {
                // Only the first recorded notification is printed; title and text come from its
                // extras bundle, ticker from the field.
                Notification n = shown.get(0);
                System.out.println("NOTIFICATION title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ", text: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + ", ticker: " + n.tickerText);
                break;
            }
            Thread.sleep(500L);
        }
        host.destroy();
    }
}
