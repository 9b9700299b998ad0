/*
 * Wraps an Android Service around a PushServiceImpl that it builds in onCreate, and passes each
 * lifecycle call on to that impl, so the push work happens in the impl and not in this class.
 */
package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obretor.plugin.IPushService;

/** The service Android starts; PushServiceImpl does the work. */
public class PushService extends Service {
    private IPushService impl;

    @Override
    public void onCreate() {
        super.onCreate();
        impl = new PushServiceImpl();
        // init must run before the impl's onCreate, so the impl already holds this service when
        // its own setup starts.
        impl.init(this);
        impl.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return impl.onBind(intent);
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }
}
