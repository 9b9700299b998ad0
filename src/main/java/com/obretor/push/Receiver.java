/*
 * Routes the SDK's action strings inside the host app. Some actions change a PushConfig setting,
 * some answer with a result broadcast, and some are passed to the push service through
 * CommandSender. The notification-click action is decoded and handled in onNotification. Any
 * exception from a branch, such as a non-numeric badge number, is logged and not rethrown. Unknown
 * actions do nothing.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obretor.data.CommandResult;
import com.obretor.data.PushHelper;
import com.obretor.log.PushPayload;
import com.obretor.log.PushUtils;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.PushMessage;

/** The app-side dispatcher of the SDK's commands, alarms and notification clicks. */
public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            // A missing action returns before PushConfig is initialised.
            return;
        }
        // Must run before any PushConfig read or write below.
        PushConfig.init(context);
        String pkg = context.getPackageName();
        try {
            if (action.equals("on_resume") || action.equals("on_pause")) {
                PushUtils.onReceive(context, intent);
            } else if (action.equals("resume_push") || action.equals("suspend_push")) {
                PushConfig.setSuspended(pkg, action.equals("suspend_push"));
                // The reply carries the new state as "true" or "false".
                sendResult(context, action, "" + PushConfig.isSuspended(pkg));
            } else if (action.equals("is_suspended")) {
                sendResult(context, action, "" + PushConfig.isSuspended(pkg));
            } else if (action.equals("list_tag")) {
                sendResult(context, action, PushHelper.tagsToJson(PushConfig.getTags(pkg)));
            } else if (action.equals("enable_stat") || action.equals("disable_stat")) {
                PushUtils.setStatEnabled(context, action.equals("enable_stat"));
            } else if (action.equals("app_control") || action.equals("push_control")) {
                // app_control sets the badge model to true and push_control to false.
                PushConfig.setAppBadgeModel(pkg, action.equals("app_control"));
            } else if (action.equals("set_badge_num") || action.equals("change_badge_num")) {
                IntentData data = new IntentData();
                data.parse(intent.getStringExtra(CommandSender.PAYLOAD));
                int num = Integer.parseInt(data.data);
                // Example: the stored count is 3 and the data is "2": set_badge_num gives 2,
                // change_badge_num gives 5. A negative number lowers the count.
                PushUtils.setBadge(context, action.equals("set_badge_num") ? num : PushConfig.getBadgeCount(pkg) + num);
            } else if (action.equals("clear_badge_num")) {
                PushUtils.resetBadge(context);
            } else if (action.equals("open_mi_badge") || action.equals("close_mi_badge")) {
                PushConfig.setMiBadge(pkg, action.equals("open_mi_badge"));
            } else if (action.equals("com.obretor.action.PICKUP")) {
                // Only starts the service class named by CommandSender.SERVICE in this package.
                context.startService(new Intent().setClassName(pkg, CommandSender.SERVICE));
            } else if (action.equals("com.obretor.action.WAKEUP_ALARM")) {
                CommandSender.sendControl(context, "wake_up_alarm", pkg);
            } else if (action.equals("com.obretor.action.STAT_ALARM") || action.equals("delete_ok")) {
                IntentData data = new IntentData();
                // A stat alarm becomes the log_statistics command, while delete_ok keeps its own
                // name.
                data.command = action.equals("delete_ok") ? action : "log_statistics";
                data.packageName = pkg;
                CommandSender.send(context, data);
            } else if (action.equals("com.obretor.action.BROADCAST")) {
                // The payload arrives encrypted and is decrypted before it is parsed.
                onNotification(context, PushHelper.decryptText(intent.getStringExtra(CommandSender.PAYLOAD)));
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static void sendResult(Context context, String command, String addition) {
        CommandResult result = new CommandResult();
        result.command = command;
        result.target = context.getPackageName();
        result.addition = addition;
        PushUtils.sendCommandResult(context, result);
    }

    /** A click on a notification: report it (intercept_push) or open the content (rich_push). */
    private static void onNotification(Context context, String json) {
        IntentData data = new IntentData();
        data.parse(json);
        if ("intercept_push".equals(data.command) && data.payload instanceof PushMessage) {
            PushMessage msg = (PushMessage) data.payload;
            ClickMessage click = new ClickMessage();
            click.taskId = msg.taskId;
            click.msgId = msg.msgId;
            click.appId = msg.appId;
            IntentData report = new IntentData();
            report.command = "click";
            report.packageName = context.getPackageName();
            report.payload = click;
            CommandSender.send(context, report);
            PushUtils.sendNotificationClick(context, context.getPackageName(), msg.toJson());
        } else if ("rich_push".equals(data.command) && data.payload instanceof PushPayload) {
            PushPayload payload = (PushPayload) data.payload;
            Intent open = TextUtils.isEmpty(payload.url)
                    ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(payload.url));
            if (open != null) {
                // A receiver context has no task of its own, so Android requires NEW_TASK to start
                // an activity from here.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
            }
        }
    }
}
