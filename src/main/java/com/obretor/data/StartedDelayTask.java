package com.obretor.data;

/** Runs 5 s after the app came to the foreground: the session stays open from then on. */
public class StartedDelayTask implements Runnable {
    private final AppForegroundTracker tracker;

    public StartedDelayTask(AppForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        RequestParser.startSession(tracker.context.getApplicationContext());
    }
}
