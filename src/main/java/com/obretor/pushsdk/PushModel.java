package com.obretor.pushsdk;

/** Who sets the launcher badge: the app itself or the push messages. */
public enum PushModel {
    APP_MODEL,
    PUSH_MODEL
}
