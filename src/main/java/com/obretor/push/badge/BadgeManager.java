/*
 * Keeps a single BadgeManager tied to the application context. setBadge sends three launcher
 * broadcasts at once, one after another, without checking which launcher is running.
 * getLauncherName reports the package of the default home screen. The static maps are filled once
 * when the class loads.
 */
package com.obretor.push.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.obretor.log.PushUtils;

import java.util.HashMap;
import java.util.Map;

/** Sets the app's badge number on the common launchers. */
public class BadgeManager {
    /** launcher package -> launcher kind */
    public static final Map<String, String> BadgeStore = new HashMap<String, String>();
    /** launcher kind -> "<class>&<notification field>&<setter taking the count>" */
    public static final Map<String, String> badgeMethods = new HashMap<String, String>();
    private static BadgeManager instance;

    static {
        BadgeStore.put("com.miui.home", "MI2");
        // Two Samsung launcher packages share the one kind.
        BadgeStore.put("com.sec.android.app.launcher", "SAMSUNG");
        BadgeStore.put("com.sec.android.app.twlauncher", "SAMSUNG");
        BadgeStore.put("com.lge.launcher2", "LG");
        BadgeStore.put("com.sonyericsson.home", "SONY");
        BadgeStore.put("com.htc.launcher", "HTC");
        // MI2 is the only kind with a method entry.
        badgeMethods.put("MI2", "android.app.MiuiNotification&extraNotification&setMessageCount");
    }

    private final Context context;

    private BadgeManager(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized BadgeManager getInstance(Context context) {
        // The context from the first call wins, and later ones are ignored.
        if (instance == null) {
            instance = new BadgeManager(context);
        }
        return instance;
    }

    /** Package of the default HOME activity, "" when there is none. */
    public String getLauncherName() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the lookup to activities that can handle a default intent.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return "";
        }
        return info.activityInfo.packageName;
    }

    public void setBadge(int count) {
        String packageName = context.getPackageName();
        // Stays empty when the app has no launch intent, and the broadcasts below then carry an
        // empty class name.
        String className = "";
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null && launch.getComponent() != null) {
            className = launch.getComponent().getClassName();
        }
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            // Carries the raw count, with the package and the launch activity class.
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", packageName);
            intent.putExtra("badge_count_class_name", className);
            context.sendBroadcast(intent);

            intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            intent.putExtra("android.intent.extra.update_application_component_name",
                    new ComponentName(packageName, className).flattenToString());
            // Text is empty at 0 to clear the badge; otherwise the count as text, so 5 gives "5".
            intent.putExtra("android.intent.extra.update_application_message_text", count == 0 ? "" : "" + count);
            context.sendBroadcast(intent);

            intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", className);
            // SHOW_MESSAGE is false at 0, which hides the badge.
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", "" + count);
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
