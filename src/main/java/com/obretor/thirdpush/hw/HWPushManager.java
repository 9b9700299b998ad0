/*
 * Sends the HMS token to the push service. getToken looks up the AppConfig stored for this
 * package, or makes a new one holding only the package name, sets its otherToken and passes it as
 * the payload of a register_other command to CommandSender. setReceiveNotifyMsg passes the
 * notification switch straight through.
 */
package com.obretor.thirdpush.hw;

import android.content.Context;

import com.obretor.push.AppConfig;
import com.obretor.push.CommandSender;
import com.obretor.push.IntentData;
import com.obretor.push.PushConfig;
import com.obretor.stub.hms.HmsPushStandIn;

/** Huawei device push: its token goes to the push service as the app's other token. */
public class HWPushManager {

    public static void getToken(Context context) {
        String packageName = context.getPackageName();
        AppConfig app = PushConfig.findApp(packageName);
        if (app == null) {
            app = new AppConfig();
            app.packageName = packageName;
        }
        app.otherToken = HmsPushStandIn.getToken(context);

        IntentData data = new IntentData();
        data.command = "register_other";
        data.packageName = packageName;
        data.payload = app;
        CommandSender.send(context, data);
    }

    public static void setReceiveNotifyMsg(Context context, boolean enable) {
        HmsPushStandIn.setReceiveNotify(context, enable);
    }
}
