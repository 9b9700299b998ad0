package com.obretor.push.protocol;

import com.obretor.push.request.MessageBase;

import java.util.List;

/** Apps (ids) to remove from the device's registration. */
public class DeleteAppPayload extends MessageBase {
    public List<Integer> appIds;
}
