/*
 * Implements the SDK's public entry points for a host app: most calls validate the context, then
 * forward a command name or an IntentData payload to the push service through CommandSender, while
 * a few read local state instead. Registration validates the credentials, re-attaches the
 * foreground tracker, initialises PushConfig, schedules a re-registration through the shared
 * handler, sets a flag and sends the register intent. When the context is an Activity, each
 * checked call may also prompt for external storage permission, using whichever compat library is
 * found by reflection. autoStart opens a manufacturer-specific auto-start or permission settings
 * screen on first launch unless the supplied model list matches the device.
 */
package com.obretor.pushsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.obretor.analytics.appease.AppEaseTracker;
import com.obretor.data.AppForegroundTracker;
import com.obretor.data.PushHelper;
import com.obretor.data.SdkInitializer;
import com.obretor.log.PushUtils;
import com.obretor.plugin.IPushSdkApi;
import com.obretor.push.AppConfig;
import com.obretor.push.CommandSender;
import com.obretor.push.IntentData;
import com.obretor.push.PushConfig;
import com.obretor.push.request.TagMessage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSdkApiImpl implements IPushSdkApi {
    /**
     * Request code passed with the permission request; the Activity receives the result under this
     * value.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Delay before the handler re-sends registration: 60 000 ms, one minute.
     */
    private static final int INTERVAL = 60 * 1000;

    /**
     * Shared by both registHostChecker overloads and created only once, so whichever overload runs
     * first fixes what the handler does. Later calls only post another delayed message to it.
     */
    Handler handler = null;

    /**
     * Fails fast on a null context for every public call that goes through it. An Activity context
     * also triggers the storage permission check, while application or service contexts skip it.
     */
    private static void checkContext(Context context) {
        if (context == null) {
            throw new RuntimeException("context should not be null");
        }
        if (context instanceof Activity)
            verifyStoragePermissions((Activity) context);
    }

    /**
     * Looks up ActivityCompat by reflection so the SDK needs no compile-time dependency on either
     * compat library. Class.forName throws rather than returning null, so the second lookup runs
     * only when the first class is absent. If neither exists, the stack trace is printed and
     * nothing is requested.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        Class compatClass = null;
        try
        {
            // The support library is tried first, so when both libraries are present its
            // ActivityCompat is the one used.
            compatClass = Class.forName("android.support.v4.app.ActivityCompat");
            if (compatClass != null)
                requestPermission(activity, compatClass);
        } catch (ClassNotFoundException e) {
            try
            {
                compatClass = Class.forName("androidx.core.app.ActivityCompat");
                if (compatClass != null)
                    requestPermission(activity, compatClass);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static void requestPermission(Context activity, Class compatClass) {
        try {
            Method checkSelfPermission = compatClass.getMethod("checkSelfPermission", Context.class, String.class);
            // The reflective call returns a boxed Integer, so it is turned into text and parsed
            // back to an int before the comparison. Any failure in lookup, invoke or parse is
            // printed and swallowed.
            String ret = "" + checkSelfPermission.invoke(null, activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            int permission = Integer.parseInt(ret);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Both read and write storage are requested together, although only the write
                // permission was checked.
                Method requestPermission = compatClass.getMethod("requestPermissions", Activity.class, String[].class, int.class);
                requestPermission.invoke(null, activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two lifecycle hooks only validate the context and forward on_resume or on_pause to the
     * service.
     */
    public void onResume(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "on_resume");
    }

    public void onPause(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "on_pause");
    }

    /**
     * Four-argument registration: all platform user and channel values are empty, so
     * sendRegisterIntent never sets platformUser or platformChannel. Unlike the longer overload,
     * it also sends delete_ok after the register intent.
     */
    public void register(Context context, int appid, String appkey, String appsecret) {
        checkContext(context);
        SdkInitializer.init();
        // An appid of 0 or an empty key or secret aborts before PushConfig or any flag is touched;
        // SdkInitializer.init has already run by then.
        if (appid == 0 || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appsecret)) {
            throw new RuntimeException("invalid args");
        }
        // Removing the tracker before adding it keeps repeated register calls, such as the one the
        // handler posts, from stacking the tracker when getInstance returns the same object.
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(
                    AppForegroundTracker.getInstance(context.getApplicationContext(), appid, appsecret, appkey));
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                    AppForegroundTracker.getInstance(context.getApplicationContext(), appid, appsecret, appkey));
        }
        PushConfig.init(context.getApplicationContext());
        // All four platform values are empty strings, so their order in the calls below has no
        // effect.
        String appchannel = "";
        String user_name_hw = "";
        String appchannelHW = "";
        String user_name_mz = "";
        // Scheduled before the intent is sent; after 60 seconds the handler runs the
        // eight-argument register with the values captured here.
        registHostChecker(context, appid, appkey, appsecret, appchannel, user_name_hw, appchannelHW, user_name_mz);
        PushHelper.saveFlag(context, 1, true);
        sendRegisterIntent(context, appid, appkey, appsecret, appchannel, user_name_hw, appchannelHW, user_name_mz);
        CommandSender.sendCommand(context, "delete_ok");
    }

    /**
     * Full registration with platform credentials. The user and channel pair for the detected
     * platform is attached only when both values are non-empty.
     */
    public void register(Context context, int appid, String appkey, String appsecret, String user_name_hw,
            final String appchannelHW, String user_name_mz, String appchannelMZ) {
        checkContext(context);
        SdkInitializer.init();
        if (appid == 0 || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appsecret)) {
            throw new RuntimeException("invalid args");
        }

        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(
                    AppForegroundTracker.getInstance(context.getApplicationContext(), appid, appsecret, appkey));

            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                    AppForegroundTracker.getInstance(context.getApplicationContext(), appid, appsecret, appkey));
        }
        PushConfig.init(context.getApplicationContext());
        // Each call posts another delayed message, and the handler's own call to register posts
        // the next one. Registration therefore repeats about every 60 seconds while the handler
        // lives, always with the arguments captured when the handler was first created.
        registHostChecker(context, appid, appkey, appsecret, user_name_hw, appchannelHW, user_name_mz, appchannelMZ);
        PushHelper.saveFlag(context, 1, true);
        // The AppConfig sent here is built fresh from the arguments, not read from PushConfig.
        sendRegisterIntent(context, appid, appkey, appsecret, user_name_hw,
                appchannelHW, user_name_mz, appchannelMZ);
    }

    /**
     * Matches this process's pid against the running app processes and returns that entry's name,
     * or null when no entry matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    private void registHostChecker(Context context, int appid, String appkey, String appsecret,
            String user_name_hw, String appchannelHW, String user_name_mz, String appchannelMZ) {
        // Below KITKAT nothing is scheduled, so no repeat registration happens there. Any
        // exception while creating the handler or posting to it is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (handler == null) {
                    final Context appContext = context.getApplicationContext();
                    // Created with the no-argument Handler constructor, so it binds to the looper
                    // of the thread that first calls register. The callback captures the
                    // application context rather than the caller's context.
                    handler = new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            register(appContext, appid, appkey, appsecret, user_name_hw, appchannelHW, user_name_mz, appchannelMZ);
                        };
                    };
                }
                // Pending messages are never removed, so several calls within 60 seconds leave
                // several re-registrations queued.
                handler.sendEmptyMessageDelayed(-1, INTERVAL);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Uses the same scheduling as the overload above, but when the message fires it resends a
     * register intent built from the stored config for this package. Nothing is sent when no
     * config is stored.
     */
    private void registHostChecker(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (handler == null) {
                    final Context appContext = context.getApplicationContext();
                    handler = new Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            IntentData intentData = createServiceIntent(appContext);
                            if (intentData != null) {
                                CommandSender.sendIntent(appContext, intentData);
                            }
                        };
                    };
                }
                handler.sendEmptyMessageDelayed(-1, INTERVAL);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Calls saveIrConfig before building the intent, then sends a new AppConfig for this package
     * marked unregistered, with sdkVersion 21100 and pushType 3.
     */
    final void sendRegisterIntent(Context context, int appid, String appkey, String appsecret,
            String user_name_hw, String appchannelHW, String user_name_mz, String appchannelMZ) {
        PushUtils.saveIrConfig(context);
        IntentData intentData = new IntentData();
        intentData.command = "register";
        AppConfig app = new AppConfig();
        app.appId = appid;
        app.appSecret = appsecret;
        app.appKey = appkey;
        app.registered = false;
        app.packageName = context.getPackageName();
        app.sdkVersion = 21100;
        app.pushType = 3;
        if (PushHelper.isPlatformSupported(context)) {
            // Only platform values 1 and 3 attach credentials: 1 takes the _hw pair and 3 the _mz
            // pair. Other platforms, or a pair with either value empty, leave both fields unset.
            switch (PushHelper.getPushPlatform(context)) {
                case 1:
                    if (!TextUtils.isEmpty(user_name_hw) && !TextUtils.isEmpty(appchannelHW)) {
                        app.platformUser = user_name_hw;
                        app.platformChannel = appchannelHW;
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(user_name_mz) && !TextUtils.isEmpty(appchannelMZ)) {
                        app.platformUser = user_name_mz;
                        app.platformChannel = appchannelMZ;
                    }
                    break;
                default:
                    break;
            }
        }
        intentData.packageName = app.packageName;
        intentData.payload = app;
        CommandSender.sendIntent(context, intentData);
    }

    /**
     * Reuses the stored AppConfig for this package, so the resent intent carries whatever
     * registration state is saved. Returns null and logs when the package has no config.
     */
    final IntentData createServiceIntent(Context context) {
        AppConfig app = PushConfig.findApp(context.getPackageName());
        IntentData intentData = null;
        if (app == null) {
            PushUtils.logRegister(context.getPackageName(), ":createServiceIntent app == null : ");
        } else {
            PushUtils.saveIrConfig(context);
            intentData = new IntentData();
            intentData.command = "register";
            intentData.packageName = app.packageName;
            intentData.payload = app;
        }
        return intentData;
    }

    /**
     * The command goes to the service first, then the local on/off state is updated; suspendPush
     * does the same in the other direction.
     */
    public void resumePush(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "resume_push");
        PushHelper.turnOnPush(context);
    }

    public void suspendPush(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "suspend_push");
        PushHelper.turnOffPush(context);
    }

    /**
     * A null or empty tag list is dropped silently after the context check. Otherwise the ids are
     * copied into a new list, so the payload does not share the caller's list object.
     */
    private void sendTagIntent(Context context, List<Short> tagids, String intentAction) {
        checkContext(context);
        if (tagids == null || tagids.isEmpty()) {
            return;
        }
        IntentData intentData = new IntentData();
        intentData.command = intentAction;
        intentData.packageName = context.getPackageName();
        TagMessage tag = new TagMessage();
        tag.tags = new ArrayList<Short>();
        tag.tags.addAll(tagids);
        intentData.payload = tag;
        CommandSender.sendIntent(context, intentData);
    }

    public void addTags(Context context, List<Short> tagids) {
        sendTagIntent(context, tagids, "add_tag");
    }

    public void deleteTags(Context context, List<Short> tagids) {
        sendTagIntent(context, tagids, "delete_tag");
    }

    /**
     * The alias is placed in data unchanged; neither a null nor an empty alias is rejected here.
     */
    private void sendAliasIntent(Context context, String alias, String intentAction) {
        checkContext(context);
        IntentData intentData = new IntentData();
        intentData.command = intentAction;
        intentData.packageName = context.getPackageName();
        intentData.data = alias;
        CommandSender.sendIntent(context, intentData);
    }

    public void bindAlias(Context context, String alias) {
        sendAliasIntent(context, alias, "bind_alias");
    }

    public void unbindAlias(Context context, String alias) {
        sendAliasIntent(context, alias, "unbind_alias");
    }

    public void listTags(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "list_tag");
    }

    /**
     * Returns nothing itself; it only sends the is_suspended query command.
     */
    public void isSuspended(Context context) {
        checkContext(context);
        CommandSender.sendCommand(context, "is_suspended");
    }

    public void enableStat(Context context, boolean enable) {
        checkContext(context);
        CommandSender.sendCommand(context, enable ? "enable_stat" : "disable_stat");
    }

    /**
     * Unlike the other calls, this sends a plain broadcast carrying the configure text as an
     * extra. Any failure while building or sending it is ignored.
     */
    public void configure(Context context, String configure) {
        checkContext(context);
        try {
            Intent intent = CommandSender.createIntent(context, "com.obretor.action.CONFIGURE");
            intent.putExtra("configure", configure);
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isWrapperCompatible(Context context, int version) {
        // The range is inclusive: 17000 and 21100 are accepted, while 16999 and 21101 are not.
        return version >= 17000 && version <= 21100;
    }

    public void setBadgeModel(Context context, PushModel model) {
        checkContext(context);
        String type = "";
        switch (model) {
            case APP_MODEL:
                type = "app_control";
                break;
            case PUSH_MODEL:
                type = "push_control";
                break;
        }
        CommandSender.sendCommand(context, type);
    }

    public void setBadgeNum(Context context, int badgeNum) {
        sendBadgeIntent(context, "set_badge_num", badgeNum);
    }

    public void incrBadge(Context context, int incr) {
        sendBadgeIntent(context, "change_badge_num", incr);
    }

    /**
     * Unlike the other badge calls, this skips checkContext, so it never triggers the storage
     * permission prompt.
     */
    public void clearBadge(Context context) {
        CommandSender.sendCommand(context, "clear_badge_num");
    }

    /**
     * The number travels as decimal text in data, so an incr of -3 becomes "-3". setBadgeNum and
     * incrBadge differ only in the command name.
     */
    private void sendBadgeIntent(Context context, String intentAction, int incr) {
        checkContext(context);
        IntentData intentData = new IntentData();
        intentData.command = intentAction;
        intentData.packageName = context.getPackageName();
        intentData.data = "" + incr;
        CommandSender.sendIntent(context, intentData);
    }

    public void openMIBadge(Context context, boolean turnOn) {
        checkContext(context);
        CommandSender.sendCommand(context, turnOn ? "open_mi_badge" : "close_mi_badge");
    }

    /**
     * Answers locally from PushConfig without contacting the service; any package not in app badge
     * mode reports PUSH_MODEL.
     */
    public PushModel getBadgeModel(Context context) {
        checkContext(context);
        return PushConfig.isAppBadgeModel(context.getPackageName()) ? PushModel.APP_MODEL : PushModel.PUSH_MODEL;
    }

    public boolean onAppEaseEvent(Context context, int appId, String type, int level,
            int badgeNum) {
        checkContext(context);
        // Both AppEase calls validate the context and return the tracker's result unchanged.
        return AppEaseTracker.onEvent(context, appId, type, level, badgeNum);
    }

    public boolean appEaseErrorTrace(Context context, Throwable throwable, int appId, String type) {
        checkContext(context);
        return AppEaseTracker.traceError(context, throwable, appId, type);
    }

    /**
     * Reports registered only when the file ir in the app's files directory exists and its trimmed
     * content equals the current version code as text. For version code 42, content "42\n" counts,
     * while "41" or an empty file does not, so an app update reads as unregistered until the file
     * is rewritten.
     */
    public boolean isAppRegistered(Context context) {
        File file = new File(context.getFilesDir(), "ir");
        if (file.exists()) {
            String content = PushUtils.readFile(context.getFilesDir().getAbsolutePath() + "/ir").trim();
            if (!TextUtils.isEmpty(content) && content.equals("" + PushHelper.getVersionCode(context))) {
                return true;
            }
        }
        return false;
    }

    public void autoStart(Context context, JSONArray autoStartMobileModels) {
        boolean needStart = false;

        try {
            // On LOLLIPOP and earlier the method does nothing at all, not even clearing the
            // first-launch flag.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                return;

            // Each array element is an object mapping a manufacturer name to an SDK level, where 0
            // matches any level. For example {"x": 0} matches a device whose manufacturer is "X"
            // on every version, because the key comparison ignores case. A match sets needStart,
            // which stops the settings screen below from opening.
            for (int i = 0; i < autoStartMobileModels.length(); i++) {
                JSONObject obj = autoStartMobileModels.getJSONObject(i);
                Iterator<String> iter = obj.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    int value = obj.getInt(key);
                    if (key.equalsIgnoreCase(Build.MANUFACTURER)
                            && (value == Build.VERSION.SDK_INT || value == 0)) {
                        needStart = true;
                        // This break only leaves the key loop; the check after it ends the array
                        // loop.
                        break;
                    }
                }
                if (needStart)
                    break;
            }
        } catch (Throwable t) {
            // Any parse failure, including a null array, counts as no match, so the screen may
            // still open.
            needStart = false;
        }
        // Runs only on first launch. Flag 1, which register sets to true, is cleared here before
        // anything else, so an unknown manufacturer or a failed launch is not retried.
        if (!needStart && PushHelper.isFirstLaunch(context)) {
            Intent intent = new Intent();
            try
            {
                PushHelper.saveFlag(context, 1, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String packageName = context.getPackageName();
                String manufacturer = Build.MANUFACTURER;
                // Each manufacturer branch sets a component. Where alternatives exist, it asks the
                // package manager whether any activity resolves and falls back to the next known
                // screen when none does.
                if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("extra_pkgname", packageName);
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    int size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.miui.securitycenter.permission.AppPermissionsEditor"));
                    }
                } else if ("Meizu".equalsIgnoreCase(manufacturer)) {
                    intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("packageName", packageName);
                } else if ("Honor".equalsIgnoreCase(manufacturer) ||
                        "HUAWEI".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("packageName", packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    else
                        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"));
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    int size = list.size();
                    if (size == 0)
                        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.permissionmanager.ui.MainActivity"));
                } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("packageName", packageName);
                    intent.setComponent(new ComponentName("com.coloros.safecenter",
                            "com.coloros.privacypermissionsentry.PermissionTopActivity"));
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    int size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.oppo.safe",
                                "com.oppo.safe.permission.PermissionTopActivity"));
                    }
                    // Fallbacks are tried in sequence: each query checks the component set last,
                    // and only an unresolved one is replaced, so the first resolvable screen in
                    // the chain is kept. If none resolves, the last one is launched anyway and the
                    // resulting exception is swallowed.
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.color.safecenter",
                                "com.color.safecenter.permission.PermissionTopActivity"));
                    }
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.oppo.safe",
                                "com.oppo.safe.permission.startup.StartupAppListActivity"));
                    }
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.color.safecenter",
                                "com.color.safecenter.permission.startup.StartupAppListActivity"));
                    }
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                    }
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                    }
                    list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    size = list.size();
                    if (size == 0) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter",
                                "com.coloros.privacypermissionsentry.PermissionTopActivity"));
                    }
                } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("packageName", packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                    else
                        intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    int size = list.size();
                    // In this branch an unresolvable screen ends the method without launching
                    // anything.
                    if (size == 0) {
                        return;
                    }
                } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("packageName", packageName);
                    intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                            "com.letv.android.letvsafe.AutobootManageActivity"));
                } else if ("lenovo".equalsIgnoreCase(manufacturer)) {
                    intent.putExtra("packageName", packageName);
                    intent.setComponent(new ComponentName("com.lenovo.security",
                            "com.lenovo.security.purebackground.PureBackgroundActivity"));
                } else {
                    // Other manufacturers return without launching, with the first-launch flag
                    // already cleared.
                    return;
                }
                // Branches without a resolve check can name a missing activity; the exception from
                // starting it is caught and ignored.
                context.startActivity(intent);
            } catch (Exception exception) {
            }
        }
    }
}
