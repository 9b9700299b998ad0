/*
 * Stored record of one client app, serialized through MessageBase. toRegisterMessage copies its
 * identity into an AppInfo for registration lists.
 */
package com.obretor.push;

import com.obretor.push.request.AppInfo;
import com.obretor.push.request.MessageBase;

import java.util.List;

/** An app that uses the push service, as the service stores it. */
public class AppConfig extends MessageBase {
    public int appId;
    public String appKey;
    public String appSecret;
    public String packageName;
    public String platformUser;
    public String platformChannel;
    public String otherToken;
    public boolean registered;
    public int sdkVersion;
    public int pushType;
    public boolean suspended;
    public List<Short> tags;
    public long badgeCount;
    public int badgeCleared;
    public boolean appBadgeModel;
    public boolean miBadge;

    /**
     * appId fills both appId and id, and otherToken becomes pushToken. The key, secret, tags and
     * badge state are not copied.
     */
    public MessageBase toRegisterMessage() {
        AppInfo info = new AppInfo();
        info.appId = appId;
        info.id = appId;
        info.pushToken = otherToken;
        info.version = sdkVersion;
        info.packageName = packageName;
        return info;
    }
}
