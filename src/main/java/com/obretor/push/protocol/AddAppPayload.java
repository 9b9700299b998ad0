package com.obretor.push.protocol;

import com.obretor.push.request.AppInfo;
import com.obretor.push.request.MessageBase;

import java.util.List;

/** Apps to add to the device's registration. */
public class AddAppPayload extends MessageBase {
    public List<AppInfo> apps;
}
