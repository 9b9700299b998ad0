package com.obretor.push.request;

/** A notification click reported to the server. */
public class ClickMessage extends MessageBase {
    public long taskId;
    public long msgId;
    public int appId;
}
