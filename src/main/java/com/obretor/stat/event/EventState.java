package com.obretor.stat.event;

import com.obretor.push.request.MessageBase;

/** An app event (AppEaseTracker.onEvent) to report to the server. */
public class EventState extends MessageBase {
    public long eventId;
    public int appId;
    public String type;
    public int level;
    public int badgeNum;

    public long getEventId() {
        return eventId;
    }
}
