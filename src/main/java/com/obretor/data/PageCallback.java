package com.obretor.data;

import com.obretor.push.request.DailyStatLog;

/** Receives each page of a split white list (PushUtils.splitWhiteList). */
public interface PageCallback {
    void onPage(DailyStatLog log);
}
