package com.obretor.push;

import com.obretor.push.request.MessageBase;

/** App usage (PA) data from the app side (send_pa_data). */
public class PaDataPayload extends MessageBase {
    public int appId;
    public String id;
    public String data;
    public long startTime;
    public int type;
}
