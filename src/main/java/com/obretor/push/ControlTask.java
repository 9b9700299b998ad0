package com.obretor.push;

import com.obretor.push.request.WorkerController;

/** The watchdog pulse's upkeep: while this service holds the lock, a running worker sends what is queued. */
public class ControlTask implements Runnable {
    private final PushServiceImpl impl;

    public ControlTask(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void run() {
        if (impl.singletonLock != null && WorkerController.isRunning()) {
            WorkerController.flush();
        }
    }
}
