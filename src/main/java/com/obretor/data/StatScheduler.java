/*
 * Starts, at most once per process, a daemon Timer that calls PushUtils.uploadStat one day after
 * the first schedule call and then once a day. The task keeps the Context from that first call,
 * and later calls return at once.
 */
package com.obretor.data;

import android.content.Context;

import com.obretor.log.PushUtils;

import java.util.Timer;
import java.util.TimerTask;

/** Uploads the stat logs once a day (PushUtils.uploadStat). */
public class StatScheduler {
    private static final long DAY = 86400000L;
    private static Timer timer;

    public static synchronized void schedule(final Context context) {
        if (timer != null) {
            return;
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PushUtils.uploadStat(context);
            }
        }, DAY, DAY);
    }
}
