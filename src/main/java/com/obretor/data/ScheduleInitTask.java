package com.obretor.data;

import android.content.Context;

import com.obretor.push.AppListUtils;

import java.io.File;

/** First install: the app list time and first-install time come from the app's data directory. */
class ScheduleInitTask implements Runnable {
    private final Context context;

    ScheduleInitTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        long time = PushHelper.lastModifiedTree(new File(context.getApplicationInfo().dataDir));
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        AppListUtils.setAppListTime(context, time);
        AppListUtils.setFirstInstallTime(context, time);
    }
}
