package com.obretor.push;

import com.obretor.data.PageCallback;
import com.obretor.push.request.DailyStatLog;

/** Queues each white-list page as a daily stat of the service's session. */
public class WhiteListCallback implements PageCallback {
    private final PushServiceImpl impl;

    public WhiteListCallback(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onPage(DailyStatLog log) {
        impl.pushSession.addDailyStat(log);
    }
}
