package com.obretor.push.request;

/** Request types; the wire command of a type is its ordinal + 1. */
public enum RequestType {
    RegisterRequest,
    LoginRequest,
    AddAppRequest,
    DeleteAppRequest,
    AddTagRequest,
    DeleteTagRequest,
    BindAliasRequest,
    UnbindAliasRequest,
    ClickMessageRequest,
    LogStatisticsRequest,
    PARequest,
    EventStateRequest;

    public static RequestType fromValue(int ordinal) {
        RequestType[] all = values();
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : null;
    }
}
