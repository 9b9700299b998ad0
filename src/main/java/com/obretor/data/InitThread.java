package com.obretor.data;

import android.content.Context;

/** Reads the cached data files back at service start. */
class InitThread extends Thread {
    private final Context context;

    InitThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        PushHelper.loadCachedData(context);
    }
}
