package com.obretor.push.request;

/** A message pushed by the server; payload is a PushPayload JSON. */
public class PushMessage extends MessageBase {
    public long id;
    public long msgId;
    public long taskId;
    public int appId;
    public int type;
    public int style;
    public int badge;
    public boolean badgeEnabled;
    public String payload;
}
