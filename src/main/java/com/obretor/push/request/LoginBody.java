/*
 * Holds the login body's fields; MessageBase writes each public field under a JSON key equal to
 * its name, so renaming a field renames its key on the wire.
 */
package com.obretor.push.request;

import java.util.List;

/** Body of the login request (command 2). */
class LoginBody extends MessageBase {
    public long token;
    public int appId;
    public List<MessageBase> apps;
    public String deviceId;
    public String clientId;
    public int networkType;
    public String sessionKey;
    public long lastSessionTime;
    public int sessionSequence;
    public int sdkVersion;
    public String sdkVersionName;
    public String phone;
    public String operator;
    public String osVersion;
    public String brand;
    public String model;
    public Integer screenSize;
    public long elapsedTime;
    public int clientType;
    public int sdkInt;
    public long firstInstallTime;
    public int pushPlatform;
}
