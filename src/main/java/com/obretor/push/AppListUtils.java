/*
 * Keeps a JSON map from package name to {appId, time} in private preferences and copies it to the
 * ClientOpenTimes data file on each add or remove. restoreClients writes the given JSON into
 * preferences only. Two timestamps, app_list_time and first_install_time, are also stored; each
 * defaults to 0.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obretor.data.DataFile;
import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.request.MessageBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps' open times (the client data JSON: package -> {appId, time}, shared through the
 * ClientOpenTimes data file), the app-list time and the first-install time.
 */
public class AppListUtils {
    private static final String PREFS = "com.obretor.push.clients";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unparseable stored JSON is logged and treated as empty, so the next save keeps only the new
     * entry.
     */
    private static JSONObject clients(Context context) {
        try {
            return new JSONObject(prefs(context).getString("clients", "{}"));
        } catch (JSONException e) {
            PushUtils.logException(e);
            return new JSONObject();
        }
    }

    private static void saveClients(Context context, JSONObject clients) {
        String json = clients.toString();
        // commit() writes synchronously before the data file is written, so preferences get the
        // new state first.
        prefs(context).edit().putString("clients", json).commit();
        PushHelper.writeDataFile(json, DataFile.ClientOpenTimes);
    }

    /**
     * Synchronized with removeApp so their read-modify-write cycles don't interleave. Adding a
     * package again replaces its entry and resets time to now.
     */
    public static synchronized void addApp(Context context, int appId, String packageName) {
        JSONObject clients = clients(context);
        try {
            JSONObject client = new JSONObject();
            client.put("appId", appId);
            client.put("time", System.currentTimeMillis());
            clients.put(packageName, client);
        } catch (JSONException e) {
            PushUtils.logException(e);
        }
        saveClients(context, clients);
    }

    public static synchronized void removeApp(Context context, String packageName) {
        JSONObject clients = clients(context);
        clients.remove(packageName);
        saveClients(context, clients);
    }

    /** Takes the client data JSON read back from the data file. */
    public static synchronized void restoreClients(Context context, String json) {
        // Not written back to the data file. The string is stored exactly as given.
        prefs(context).edit().putString("clients", json).commit();
    }

    /** The apps a login carries: the given list, null when there is none. */
    public static List<MessageBase> buildAppList(ArrayList<MessageBase> list) {
        // Both null and an empty list give null; otherwise the same list object is returned.
        return list == null || list.isEmpty() ? null : list;
    }

    public static long getAppListTime(Context context) {
        return prefs(context).getLong("app_list_time", 0);
    }

    public static void setAppListTime(Context context, long time) {
        prefs(context).edit().putLong("app_list_time", time).commit();
    }

    public static long getFirstInstallTime(Context context) {
        return prefs(context).getLong("first_install_time", 0);
    }

    public static void setFirstInstallTime(Context context, long time) {
        prefs(context).edit().putLong("first_install_time", time).commit();
    }
}
