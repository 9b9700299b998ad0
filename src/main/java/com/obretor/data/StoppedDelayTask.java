package com.obretor.data;

/** Runs 5 s after the app's last activity stopped: the session ends and is reported. */
public class StoppedDelayTask implements Runnable {
    private final AppForegroundTracker tracker;

    public StoppedDelayTask(AppForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.reportUsage(true);
    }
}
