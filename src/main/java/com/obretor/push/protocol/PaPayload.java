package com.obretor.push.protocol;

import com.obretor.push.request.MessageBase;

/** App usage (PA) data sent to the server. */
public class PaPayload extends MessageBase {
    public String id;
    public int appId;
    public String data;
    public long startTime;
    public int type;
}
