package com.obretor.push.request;

import java.util.List;

/** Tags to add or delete for one app. */
public class TagMessage extends MessageBase {
    public int appId;
    public List<Short> tags;
}
