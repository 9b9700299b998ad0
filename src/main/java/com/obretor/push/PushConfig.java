/*
 * Stores the push service's state as one JSON object under the key data in private preferences;
 * last_check_time and the configure string sit in their own keys. init must run first, because
 * each method uses the static application context. Each getter parses the whole JSON again, and
 * each setter loads it, changes it and commits it. The app list is a JSON array under apps. The
 * per-app setters find an app by package, change one field and write the whole list back through
 * saveApp. setConfigure passes each stored configure string to the registered ConfigListener.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obretor.log.PushUtils;
import com.obretor.push.request.MessageBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The push service's state: one JSON object (token, session, packages and the app list) in the
 * preferences "com.obretor.push.config"; getServiceData/setServiceData are that JSON.
 */
public class PushConfig {
    private static final String PREFS = "com.obretor.push.config";
    private static final String DATA = "data";
    /**
     * The application context set by init. It is null before init, and prefs() then throws
     * NullPointerException.
     */
    private static Context context;
    private static ConfigListener configListener;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Missing data gives an empty object. Unparseable data is logged and also treated as empty, so
     * the next put stores a JSON object holding only that key.
     */
    private static JSONObject load() {
        try {
            return new JSONObject(prefs().getString(DATA, "{}"));
        } catch (JSONException e) {
            PushUtils.logException(e);
            return new JSONObject();
        }
    }

    /**
     * Synchronized read-modify-write of one key, committed synchronously. If put throws, the error
     * is logged and the unchanged object is written back.
     */
    private static synchronized void put(String key, Object value) {
        JSONObject data = load();
        try {
            data.put(key, value);
        } catch (JSONException e) {
            PushUtils.logException(e);
        }
        prefs().edit().putString(DATA, data.toString()).commit();
    }

    /**
     * The raw stored JSON, or null when nothing was ever stored; load() gives {} in that case.
     */
    public static String getServiceData() {
        return prefs().getString(DATA, null);
    }

    /**
     * Replaces the whole state, app list included, with json as given. The keys outside data are
     * kept.
     */
    public static synchronized void setServiceData(String json) {
        prefs().edit().putString(DATA, json).commit();
    }

    // ---- the app list ----

    public static List<AppConfig> getApps() {
        // A missing apps array gives an empty list. Each element is parsed into a fresh AppConfig,
        // so changes to the returned objects are not stored until saveApp.
        List<AppConfig> apps = new ArrayList<AppConfig>();
        JSONArray array = load().optJSONArray("apps");
        for (int i = 0; array != null && i < array.length(); i++) {
            AppConfig app = new AppConfig();
            app.parse(array.optJSONObject(i).toString());
            apps.add(app);
        }
        return apps;
    }

    /**
     * Builds the array from each app's toJson. A JSONException ends the loop, and the apps added
     * before it are still saved.
     */
    private static void putApps(List<AppConfig> apps) {
        JSONArray array = new JSONArray();
        try {
            for (AppConfig app : apps) {
                array.put(new JSONObject(app.toJson()));
            }
        } catch (JSONException e) {
            PushUtils.logException(e);
        }
        put("apps", array);
    }

    /**
     * Linear scan over a freshly parsed list. The first match wins, entries with a null package
     * are skipped, and the result is a parsed copy.
     */
    public static AppConfig findApp(String packageName) {
        for (AppConfig app : getApps()) {
            if (app.packageName != null && app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * First app with that id. An app whose appId was never set holds 0.
     */
    public static AppConfig findAppById(int appId) {
        for (AppConfig app : getApps()) {
            if (app.appId == appId) {
                return app;
            }
        }
        return null;
    }

    /** Stores the app, replacing the one with the same package. */
    public static synchronized void saveApp(AppConfig app) {
        // A matching package is replaced in place, keeping list order. A new package is appended
        // at the end.
        List<AppConfig> apps = getApps();
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.equals(app.packageName)) {
                apps.set(i, app);
                putApps(apps);
                return;
            }
        }
        apps.add(app);
        putApps(apps);
    }

    /** Adds the app, or takes its credentials into the known one; true when the list changed. */
    public static synchronized boolean addApp(AppConfig app) {
        // Reentrant with saveApp, since both lock the class.
        AppConfig known = findApp(app.packageName);
        if (known == null) {
            saveApp(app);
            return true;
        }
        // Snapshot for the change check. Re-registering with the same seven values returns false
        // and writes nothing. registered, otherToken, suspended, tags and badge state of the known
        // app are kept.
        String before = known.toJson();
        known.appId = app.appId;
        known.appKey = app.appKey;
        known.appSecret = app.appSecret;
        known.sdkVersion = app.sdkVersion;
        known.pushType = app.pushType;
        known.platformUser = app.platformUser;
        known.platformChannel = app.platformChannel;
        if (before.equals(known.toJson())) {
            return false;
        }
        saveApp(known);
        return true;
    }

    /** Adds an app that registered through another push platform. */
    public static boolean addOtherApp(AppConfig app) {
        return addApp(app);
    }

    /**
     * Removes only the first entry with that package. An unknown package writes nothing.
     */
    public static synchronized void removeApp(String packageName) {
        List<AppConfig> apps = getApps();
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.equals(packageName)) {
                apps.remove(i);
                putApps(apps);
                return;
            }
        }
    }

    /** Sets the other push platform's token of the app (null clears it). */
    public static void updateApp(String packageName, String otherToken) {
        // Does nothing when the package isn't stored.
        setOtherToken(packageName, otherToken);
    }

    /**
     * One AppInfo per stored app, in stored order, built by toRegisterMessage.
     */
    public static ArrayList<MessageBase> getAppList() {
        ArrayList<MessageBase> list = new ArrayList<MessageBase>();
        for (AppConfig app : getApps()) {
            list.add(app.toRegisterMessage());
        }
        return list;
    }

    public static List<String> getPackageNames() {
        List<String> names = new ArrayList<String>();
        for (AppConfig app : getApps()) {
            names.add(app.packageName);
        }
        return names;
    }

    public static String getAppId(String packageName) {
        AppConfig app = findApp(packageName);
        // The id as a decimal string, so 12 gives "12". Returns null for an unknown package.
        return app == null ? null : "" + app.appId;
    }

    public static String getAppKey(String packageName) {
        AppConfig app = findApp(packageName);
        return app == null ? null : app.appKey;
    }

    public static String getAppSecret(String packageName) {
        AppConfig app = findApp(packageName);
        return app == null ? null : app.appSecret;
    }

    public static int getAppVersion(String packageName) {
        AppConfig app = findApp(packageName);
        return app == null ? 0 : app.sdkVersion;
    }

    public static boolean isRegistered(String packageName) {
        AppConfig app = findApp(packageName);
        return app != null && app.registered;
    }

    /**
     * Like the other per-app setters below, a missing package is ignored. Otherwise the whole app
     * list is rewritten with one field changed.
     */
    public static synchronized void setRegistered(String packageName, boolean registered) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.registered = registered;
            saveApp(app);
        }
    }

    public static String getOtherToken(String packageName) {
        AppConfig app = findApp(packageName);
        return app == null ? null : app.otherToken;
    }

    public static synchronized void setOtherToken(String packageName, String otherToken) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.otherToken = otherToken;
            saveApp(app);
        }
    }

    public static boolean isSuspended(String packageName) {
        AppConfig app = findApp(packageName);
        return app != null && app.suspended;
    }

    public static synchronized void setSuspended(String packageName, boolean suspended) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.suspended = suspended;
            saveApp(app);
        }
    }

    /**
     * A new set copied from the stored list, so duplicates collapse and changing it does not touch
     * storage.
     */
    public static Set<Short> getTags(String packageName) {
        Set<Short> tags = new HashSet<Short>();
        AppConfig app = findApp(packageName);
        if (app != null && app.tags != null) {
            tags.addAll(app.tags);
        }
        return tags;
    }

    public static synchronized void setTags(String packageName, Set<Short> tags) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            // Stored as a list in the set's iteration order.
            app.tags = new ArrayList<Short>(tags);
            saveApp(app);
        }
    }

    public static int getBadgeCount(String packageName) {
        AppConfig app = findApp(packageName);
        // The long count is narrowed to int, so values beyond the int range wrap.
        return app == null ? 0 : (int) app.badgeCount;
    }

    public static synchronized void setBadgeCount(String packageName, long count) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.badgeCount = count;
            saveApp(app);
        }
    }

    public static int getBadgeCleared(String packageName) {
        AppConfig app = findApp(packageName);
        return app == null ? 0 : app.badgeCleared;
    }

    public static synchronized void setBadgeCleared(String packageName, int cleared) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.badgeCleared = cleared;
            saveApp(app);
        }
    }

    public static boolean isAppBadgeModel(String packageName) {
        AppConfig app = findApp(packageName);
        return app != null && app.appBadgeModel;
    }

    public static synchronized void setAppBadgeModel(String packageName, boolean appModel) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.appBadgeModel = appModel;
            saveApp(app);
        }
    }

    public static boolean isMiBadge(String packageName) {
        AppConfig app = findApp(packageName);
        return app != null && app.miBadge;
    }

    public static synchronized void setMiBadge(String packageName, boolean on) {
        AppConfig app = findApp(packageName);
        if (app != null) {
            app.miBadge = on;
            saveApp(app);
        }
    }

    // ---- service state ----

    public static long getToken() {
        // optLong gives 0 when no token is stored.
        return load().optLong("token");
    }

    public static void setToken(long token) {
        put("token", token);
    }

    public static String getClientId() {
        // The null fallback makes a missing key return null.
        return load().optString("clientId", null);
    }

    public static void setClientId(String clientId) {
        put("clientId", clientId);
    }

    public static String getSessionKey() {
        return load().optString("sessionKey", null);
    }

    public static void setSessionKey(String sessionKey) {
        put("sessionKey", sessionKey);
    }

    public static long getLastSessionTime() {
        // 0 before any session time is stored.
        return load().optLong("lastSessionTime");
    }

    public static void setLastSessionTime(long time) {
        put("lastSessionTime", time);
    }

    public static int getSessionSequence() {
        // 0 before any sequence is stored.
        return load().optInt("sessionSequence");
    }

    public static void setSessionSequence(int sequence) {
        put("sessionSequence", sequence);
    }

    public static String getServicePackage() {
        // Null when unset. CommandSender.send then targets the caller's own package.
        return load().optString("servicePackage", null);
    }

    public static void setServicePackage(String packageName) {
        put("servicePackage", packageName);
    }

    /**
     * This process's own package, not the stored servicePackage.
     */
    public static String getHostPackageName() {
        return context.getPackageName();
    }

    /**
     * Kept in its own preference key outside the data JSON, so setServiceData does not replace it.
     */
    public static long getLastCheckTime() {
        return prefs().getLong("last_check_time", 0);
    }

    public static void setLastCheckTime(long time) {
        prefs().edit().putLong("last_check_time", time).commit();
    }

    // ---- the app's configure JSON ----

    public static void setConfigListener(ConfigListener listener) {
        // The new listener is called at once with the stored configure string, which is null if
        // none was stored.
        configListener = listener;
        if (listener != null) listener.onConfigure(getConfigure());
    }

    public static String getConfigure() {
        return prefs().getString("configure", null);
    }

    public static void setConfigure(String json) {
        // The string is stored before the listener is told. The field is read into a local, so a
        // concurrent setConfigListener(null) can't clear it between the null check and the call.
        prefs().edit().putString("configure", json).commit();
        ConfigListener listener = configListener;
        if (listener != null) {
            listener.onConfigure(json);
        }
    }
}
