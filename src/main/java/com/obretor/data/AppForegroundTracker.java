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
    private static String currentActivityName;
    private static AppForegroundTracker ins;
    private static String channel;
    private static long lastActivityTime;
    private static int appId;
    private static String appKey;

    Context context;
    private int startedActivityCount;
    Handler delayHandler;
    private Handler stopHandler;
    private boolean firstStart;
    private boolean isbackground;

    static {
        currentActivityName = null;
        ins = null;
    }


    private AppForegroundTracker(Context pcontext) {
        startedActivityCount = 0;
        delayHandler = null;
        stopHandler = null;
        firstStart = true;
        isbackground = false;
        context = pcontext;
        delayHandler = new Handler();
        stopHandler = new Handler();
    }

    public static synchronized AppForegroundTracker getInstance(Context context,
                                                                int paramInt, String pAppKey, String pChannel) {
        appId = paramInt;
        appKey = pAppKey;
        channel = pChannel;
        if (ins == null)
            ins = new AppForegroundTracker(context);
        return ins;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle paramBundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        AppForegroundTracker.currentActivityName = activity.getComponentName()
                .getClassName();
        if (!AppForegroundTracker.currentActivityName
                .equals("com.obretor.push.PushActivity")) {
            try {
                stopHandler.removeCallbacksAndMessages(null);
            } catch (Exception ex) {
                PushUtils.logException(ex.getMessage()
                        + " removeCallbacksAndMessages has an exception.");
            }
            startedActivityCount++;
            if (firstStart || isbackground) {

                lastActivityTime = System.currentTimeMillis();
                this.delayHandler.postDelayed(new StartedDelayTask(this),
                        5000L);
                firstStart = false;
                isbackground = false;
                reportUsage(false);
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    final void reportUsage(boolean isexit) {
        try {
            IntentData mIntentData = new IntentData();
            mIntentData.command = "send_pa_data";
            mIntentData.packageName = context.getPackageName();
            PaDataPayload mPaDataPayload = new PaDataPayload();
            mPaDataPayload.appId = appId;
            mPaDataPayload.startTime = lastActivityTime;
            if (!isexit) {
                RequestParser.startSession(context.getApplicationContext());
                RequestParser.recordStart(
                        context.getApplicationContext(), lastActivityTime,
                        currentActivityName,
                        RequestParser.isTrackedActivity(context, currentActivityName) ? 1 : 0,
                        appId, context.getPackageName(), appKey, channel,
                        "2.1.1|011");
                mPaDataPayload.type = 0;
                mPaDataPayload.data = RequestParser.getData(context.getApplicationContext());
                mIntentData.payload = mPaDataPayload;
                CommandSender.send(context, mIntentData);
                mPaDataPayload.data = null;
            } else {
                isbackground = true;
                delayHandler.removeCallbacksAndMessages(null);
                RequestParser.recordEnd(context.getApplicationContext(), lastActivityTime,
                        (System.currentTimeMillis() - lastActivityTime),
                        currentActivityName,
                        RequestParser.isTrackedActivity(context, currentActivityName) ? 1 : 0,
                        appId, context.getPackageName(), appKey, channel,
                        "2.1.1|011");
                RequestParser.finishSession(context.getApplicationContext());
                RequestParser.resetSession(context.getApplicationContext());
                mPaDataPayload.type = 1;
                mPaDataPayload.data = RequestParser.getData(context.getApplicationContext());
                mIntentData.payload = mPaDataPayload;
                CommandSender.send(context, mIntentData);
                mPaDataPayload.data = null;
            }
        } catch (Throwable t) {
            PushUtils.logException(t.getMessage() + " an exception occured.");
        }
    }

    @Override
    public final void onActivityPaused(Activity paramActivity) {
    }

    @Override
    public final void onActivityStopped(Activity paramActivity) {
        try {
            if (!paramActivity.getComponentName().getClassName()
                    .equals("com.obretor.push.PushActivity")) {
                startedActivityCount--;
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
    public final void onActivitySaveInstanceState(Activity paramActivity,
                                                  Bundle paramBundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity paramActivity) {
    }
}
