package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by another app (action PICKUP): starts this app's PushService and stops. */
public class MediateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent().setClassName(this, "com.obretor.push.PushService"));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
