/*
 * Stores app events as JSON under event keys in PushHelper, passes error traces to PushUtils, and
 * reads the token from PushConfig. onEvent and getToken call PushConfig.init first so the config
 * has a context before it is used.
 */
package com.obretor.analytics.appease;

import android.content.Context;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;
import com.obretor.stat.event.EventState;

/** App events and error traces for the server. */
public class AppEaseTracker {

    /** Stores the event; the service's RequestQueue turns it into an EventStateRequest. */
    public static boolean onEvent(Context context, int appId, String type, int level, int badgeNum) {
        PushConfig.init(context);
        EventState event = new EventState();
        // The millisecond time is both the event id and its storage key, so two events in the same
        // millisecond get the same key.
        event.eventId = System.currentTimeMillis();
        event.appId = appId;
        event.type = type;
        event.level = level;
        event.badgeNum = badgeNum;
        return PushHelper.putStringCommit(PushHelper.eventKey("" + event.eventId), event.toJson());
    }

    public static boolean traceError(Context context, Throwable throwable, int appId, String type) {
        return PushUtils.reportAppEaseError(context, throwable, appId, type);
    }

    public static String getToken(Context context) {
        PushConfig.init(context);
        // Concatenating with "" turns a null token into the text "null" rather than returning
        // null.
        return "" + PushConfig.getToken();
    }
}
