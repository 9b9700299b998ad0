/*
 * Keeps two JSON sessions in a private SharedPreferences file. "current" gathers start and end
 * records while the app is in use; "last" is a copy of current taken at finish. Every change reads
 * current, edits the parsed object and writes it back with commit. The expected order is
 * startSession, records and stop time, finishSession, then resetSession, after which getData falls
 * back to last. It also parses stored PA request JSON into a PaDataPayload.
 */
package com.obretor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obretor.log.PushUtils;
import com.obretor.push.PaDataPayload;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's usage sessions for AppForegroundTracker, kept in SharedPreferences: the current
 * session and the last finished one (JSON), and parsing of stored PA requests.
 */
public class RequestParser {
    private static final String PREFS = "com.obretor.pa";
    private static final String CURRENT = "current";
    private static final String LAST = "last";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key and unparsable JSON both yield null; the parse error is logged.
     */
    private static JSONObject read(Context context, String key) {
        try {
            String json = prefs(context).getString(key, null);
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            PushUtils.logException(e);
            return null;
        }
    }

    private static void write(Context context, String key, JSONObject session) {
        // putString with null removes the key, which is how resetSession clears current; commit
        // writes before returning.
        prefs(context).edit().putString(key, session == null ? null : session.toString()).commit();
    }

    public static void startSession(Context context) {
        // Does nothing while a current session exists, so repeated calls keep its records; the new
        // session's id is its start time in milliseconds.
        if (read(context, CURRENT) == null) {
            JSONObject session = new JSONObject();
            try {
                session.put("id", System.currentTimeMillis());
                session.put("records", new JSONArray());
            } catch (Exception e) {
                PushUtils.logException(e);
            }
            write(context, CURRENT, session);
        }
    }

    public static void recordStart(Context context, long time, String activity, int tracked, int appId,
            String packageName, String appKey, String channel, String sdkVersion) {
        // A start record always has duration 0.
        addRecord(context, "start", time, 0, activity, tracked, appId, packageName, appKey, channel, sdkVersion);
    }

    public static void recordEnd(Context context, long time, long duration, String activity, int tracked,
            int appId, String packageName, String appKey, String channel, String sdkVersion) {
        addRecord(context, "end", time, duration, activity, tracked, appId, packageName, appKey, channel, sdkVersion);
    }

    private static void addRecord(Context context, String event, long time, long duration, String activity,
            int tracked, int appId, String packageName, String appKey, String channel, String sdkVersion) {
        JSONObject session = read(context, CURRENT);
        // Records that arrive with no current session, before startSession or after resetSession,
        // are dropped.
        if (session == null) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("event", event);
            record.put("time", time);
            record.put("duration", duration);
            record.put("activity", activity);
            record.put("tracked", tracked);
            record.put("appId", appId);
            record.put("packageName", packageName);
            record.put("appKey", appKey);
            record.put("channel", channel);
            record.put("sdkVersion", sdkVersion);
            session.getJSONArray("records").put(record);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        // Written back even when building the record failed, leaving the stored records as they
        // were.
        write(context, CURRENT, session);
    }

    public static void saveStopTime(Context context, long time) {
        JSONObject session = read(context, CURRENT);
        if (session != null) {
            try {
                // A later call overwrites the earlier stop time.
                session.put("stopTime", time);
            } catch (Exception e) {
                PushUtils.logException(e);
            }
            write(context, CURRENT, session);
        }
    }

    /** The current session becomes the last finished one. */
    public static void finishSession(Context context) {
        JSONObject session = read(context, CURRENT);
        // The copy leaves current in place, so getData keeps returning it until resetSession runs.
        if (session != null) {
            write(context, LAST, session);
        }
    }

    public static void resetSession(Context context) {
        write(context, CURRENT, null);
    }

    /** JSON of the current session, else of the last finished one. */
    public static String getData(Context context) {
        // Example: after finishSession and resetSession, current is gone, so the last session's
        // JSON is returned; with neither key present the result is null.
        JSONObject session = read(context, CURRENT);
        if (session == null) {
            session = read(context, LAST);
        }
        return session == null ? null : session.toString();
    }

    /** The app's own activities count as tracked. */
    public static boolean isTrackedActivity(Context context, String activityName) {
        // A plain prefix test on the package name: for package com.a, com.a.Main counts,
        // org.b.Main does not, and null gives false.
        return activityName != null && activityName.startsWith(context.getPackageName());
    }

    public static PaDataPayload parse(String json) {
        PaDataPayload payload = new PaDataPayload();
        payload.parse(json);
        return payload;
    }
}
