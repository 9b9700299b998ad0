package com.obretor.push.protocol;

import com.obretor.push.request.MessageBase;

/** An alias to bind to (or unbind from) an app on this device. */
public class AliasPayload extends MessageBase {
    public String alias;
    public int appId;
}
