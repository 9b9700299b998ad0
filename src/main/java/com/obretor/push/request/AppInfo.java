package com.obretor.push.request;

/** An app as the server knows it (register/login/add-app bodies). */
public class AppInfo extends MessageBase {
    public int appId;
    public int id;
    public String pushToken;
    public int version;
    public String packageName;
}
