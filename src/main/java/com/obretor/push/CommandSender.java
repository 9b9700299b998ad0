package com.obretor.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;

/** Carries the SDK's commands to the push service (INVOKE/CONTROL) and to the app's Receiver. */
public class CommandSender {
    static final String SERVICE = "com.obretor.push.PushService";
    static final String RECEIVER = "com.obretor.push.Receiver";
    static final String PAYLOAD = "com.obretor.PAYLOAD";

    public static Intent createIntent(Context c, String action) {
        return new Intent(action).setPackage(c.getPackageName());
    }

    /** To the PushService of the service package, else of this package. */
    public static void send(Context c, IntentData data) {
        String pkg = PushConfig.getServicePackage();
        sendTo(c, data, TextUtils.isEmpty(pkg) ? c.getPackageName() : pkg);
    }

    public static void sendTo(Context c, IntentData data, String pkg) {
        startService(c, "com.obretor.action.INVOKE", data, pkg);
    }

    /** The SDK's IntentData calls: register goes through the vendor push first, badges to the Receiver. */
    public static void sendIntent(Context c, IntentData data) {
        if ("register".equals(data.command)) {
            PushHelper.registerOtherSdk(c, data, c.getPackageName());
        } else if ("set_badge_num".equals(data.command) || "change_badge_num".equals(data.command)) {
            Intent intent = new Intent(data.command).setClassName(c.getPackageName(), RECEIVER);
            intent.putExtra(PAYLOAD, data.toJson());
            c.sendBroadcast(intent);
        } else {
            send(c, data);
        }
    }

    public static void sendRegisterCommand(Context c, IntentData data, String pkg) {
        send(c, data);
    }

    /** The bare command as the action of a broadcast to this app's Receiver. */
    public static void sendCommand(Context c, String cmd) {
        c.sendBroadcast(new Intent(cmd).setClassName(c.getPackageName(), RECEIVER));
    }

    public static void restartService(Context c, String pkg) {
        sendControl(c, "restart_service", pkg);
    }

    static void sendControl(Context c, String cmd, String pkg) {
        IntentData data = new IntentData();
        data.command = cmd;
        data.packageName = c.getPackageName();
        startService(c, "com.obretor.action.CONTROL", data, pkg);
    }

    private static void startService(Context c, String action, IntentData data, String pkg) {
        Intent intent = new Intent(action).setClassName(pkg, SERVICE);
        intent.putExtra(PAYLOAD, data.toJson());
        try {
            c.startService(intent);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
