/*
 * The contract PushService hands to its implementation: init receives the Service, then the usual
 * Service callbacks are forwarded with their arguments and results.
 */
package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** What PushService forwards to its implementation. */
public interface IPushService {
    void init(Service service);

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    void onDestroy();
}
