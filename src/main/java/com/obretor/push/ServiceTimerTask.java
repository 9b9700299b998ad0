package com.obretor.push;

import android.content.Intent;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;

import java.util.TimerTask;

/**
 * Watches the network each second: when it goes away the service gets CONTROL "suspend_worker",
 * when it comes back "resume_worker". Ends once the service has let go of its lock.
 */
public class ServiceTimerTask extends TimerTask {
    private final PushServiceImpl impl;
    private Boolean online;

    public ServiceTimerTask(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void run() {
        try {
            if (impl.singletonLock == null) {
                cancel();
                return;
            }
            boolean now = PushHelper.isNetworkAvailable(impl.service);
            if (online != null && now != online) {
                IntentData data = new IntentData();
                data.command = now ? "resume_worker" : "suspend_worker";
                data.packageName = impl.service.getPackageName();
                Intent intent = new Intent("com.obretor.action.CONTROL");
                intent.setClassName(impl.service, impl.service.getClass().getName());
                intent.putExtra("com.obretor.PAYLOAD", data.toJson());
                impl.service.startService(intent);
            }
            online = now;
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
