/*
 * Holds a pushed message's display and delivery settings, filled from JSON by MessageBase.parse.
 * The String constructor parses immediately.
 */
package com.obretor.log;

import com.obretor.push.request.MessageBase;

/** What a pushed message shows (the PushMessage's payload JSON). */
public class PushPayload extends MessageBase {
    /**
     * Ordinal of a MessageType. MessageType.fromValue turns it into a constant.
     */
    public int messageType;
    public String title;
    public String content;
    public String ticker;
    public String iconUrl;
    public String imageUrl;
    public String url;
    public String downloadUrl;
    public boolean isDownload;
    public String notifyTag;
    public boolean clearable;
    public boolean sound;
    public boolean vibrate;
    public int priority;
    public long effectiveTime;

    public PushPayload() {
    }

    public PushPayload(String json) {
        parse(json);
    }
}
