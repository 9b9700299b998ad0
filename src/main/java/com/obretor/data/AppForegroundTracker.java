/*
 * Detects when the app moves between foreground and background by counting started activities,
 * ignoring the push activity, and reports each usage session. The first start, or the first start
 * after a background transition, stamps the session start time, schedules a delayed task five
 * seconds later and sends a type 0 "send_pa_data" record. When the count falls to zero the stop
 * time is saved and a stopped task is scheduled five seconds later. A new start inside that window
 * cancels it, so the session continues. The exit path of reportUsage records the session end,
 * marks the tracker as background and sends a type 1 record.
 */
package com.obretor.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.obretor.log.PushUtils;
import com.obretor.push.CommandSender;
import com.obretor.push.IntentData;
import com.obretor.push.PaDataPayload;

public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Class name of the most recently started activity; both the start record and the end record
     * use it.
     */
    private static String currentActivityName;
    private static AppForegroundTracker instance;
    private static String channel;
    /**
     * Set on each foreground transition; it is the session start time and the base for the exit
     * duration.
     */
    private static long lastActivityTime;
    private static int appId;
    private static String appKey;

    Context context;
    /**
     * Counts started activities other than the push activity; it reaches zero only after every one
     * of them has stopped.
     */
    private int startedActivityCount;
    Handler delayHandler;
    private Handler stopHandler;
    /**
     * Either firstStart or isBackground being true makes the next counted start open a new
     * session.
     */
    private boolean firstStart;
    private boolean isBackground;

    private AppForegroundTracker(Context context) {
        startedActivityCount = 0;
        firstStart = true;
        isBackground = false;
        this.context = context;
        delayHandler = new Handler();
        stopHandler = new Handler();
    }

    /**
     * Each call overwrites the static appId, appKey and channel, even when the instance already
     * exists; the context is used only by the first call.
     */
    public static synchronized AppForegroundTracker getInstance(Context context,
                                                                int appId, String appKey, String channel) {
        AppForegroundTracker.appId = appId;
        AppForegroundTracker.appKey = appKey;
        AppForegroundTracker.channel = channel;
        if (instance == null)
            instance = new AppForegroundTracker(context);
        return instance;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        AppForegroundTracker.currentActivityName = activity.getComponentName()
                .getClassName();
        // The push activity is excluded so that showing it neither counts as app usage nor ends a
        // session.
        if (!AppForegroundTracker.currentActivityName
                .equals("com.obretor.push.PushActivity")) {
            try {
                // Drops a pending stopped task, so returning within five seconds of the last stop
                // keeps the current session instead of closing it.
                stopHandler.removeCallbacksAndMessages(null);
            } catch (Exception ex) {
                PushUtils.logException(ex.getMessage()
                        + " removeCallbacksAndMessages has an exception.");
            }
            startedActivityCount++;
            // Only the first start after launch or after a background transition opens a session;
            // further activity switches only change the count.
            if (firstStart || isBackground) {

                lastActivityTime = System.currentTimeMillis();
                this.delayHandler.postDelayed(new StartedDelayTask(this),
                        5000L);
                firstStart = false;
                isBackground = false;
                reportUsage(false);
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    /**
     * With isExit false, opens and records a session start and sends it as type 0; with isExit
     * true, records the end with its duration, closes and resets the session, and sends it as type
     * 1.
     */
    final void reportUsage(boolean isExit) {
        try {
            IntentData intentData = new IntentData();
            intentData.command = "send_pa_data";
            intentData.packageName = context.getPackageName();
            PaDataPayload payload = new PaDataPayload();
            payload.appId = appId;
            payload.startTime = lastActivityTime;
            if (!isExit) {
                RequestParser.startSession(context.getApplicationContext());
                RequestParser.recordStart(
                        context.getApplicationContext(), lastActivityTime,
                        currentActivityName,
                        RequestParser.isTrackedActivity(context, currentActivityName) ? 1 : 0,
                        appId, context.getPackageName(), appKey, channel,
                        "2.1.1|011");
                payload.type = 0;
                payload.data = RequestParser.getData(context.getApplicationContext());
                intentData.payload = payload;
                CommandSender.send(context, intentData);
                // The data is dropped from the payload once the intent has been built and sent.
                payload.data = null;
            } else {
                // Marks background so the next counted start opens a new session, and cancels the
                // pending started task.
                isBackground = true;
                delayHandler.removeCallbacksAndMessages(null);
                // Duration is now minus the session start; for example, a start at 1000 and an
                // exit at 13000 record 12000 ms.
                RequestParser.recordEnd(context.getApplicationContext(), lastActivityTime,
                        (System.currentTimeMillis() - lastActivityTime),
                        currentActivityName,
                        RequestParser.isTrackedActivity(context, currentActivityName) ? 1 : 0,
                        appId, context.getPackageName(), appKey, channel,
                        "2.1.1|011");
                RequestParser.finishSession(context.getApplicationContext());
                RequestParser.resetSession(context.getApplicationContext());
                payload.type = 1;
                payload.data = RequestParser.getData(context.getApplicationContext());
                intentData.payload = payload;
                CommandSender.send(context, intentData);
                payload.data = null;
            }
        } catch (Throwable t) {
            PushUtils.logException(t.getMessage() + " an exception occured.");
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        try {
            if (!activity.getComponentName().getClassName()
                    .equals("com.obretor.push.PushActivity")) {
                startedActivityCount--;
                // Zero means no counted activity is still started, so the app may be going to the
                // background.
                if (startedActivityCount == 0) {
                    RequestParser.saveStopTime(context.getApplicationContext(),
                            System.currentTimeMillis());
                    stopHandler
                            .postDelayed(new StoppedDelayTask(this), 5000L);
                }
            }
        } catch (Exception ex) {
            PushUtils.logException(ex.getMessage()
                    + "line 154 an exception occured.");
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity,
                                                  Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
