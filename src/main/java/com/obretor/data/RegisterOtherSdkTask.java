/*
 * Runs in the background: it downloads the vendor plug-in and loads plug-ins when the download
 * reports success. If both PushHelper and PushUtils see the vendor SDK loaded, it registers
 * through it. Otherwise it logs and sends the plain register command for the package to the push
 * server.
 */
package com.obretor.data;

import android.content.Context;

import com.obretor.log.PushUtils;
import com.obretor.plugin.PluginManager;
import com.obretor.push.CommandSender;
import com.obretor.push.IntentData;

/** Fetches the vendor plug-in, then registers through it; without it registers with the push server alone. */
class RegisterOtherSdkTask implements Runnable {
    private final Context context;
    private final IntentData data;
    private final String packageName;

    RegisterOtherSdkTask(Context context, IntentData data, String packageName) {
        this.context = context;
        this.data = data;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        if (PushHelper.downloadPlugin(context)) {
            PluginManager.loadPlugins(context);
        }
        // Both checks must hold; a plug-in loaded earlier still counts even when this download
        // returns false.
        if (PushHelper.isOtherSdkLoaded(context) && PushUtils.isOtherSdkLoaded(context)) {
            PushHelper.registerWithSdk(context, data, packageName);
        } else {
            PushUtils.logDebug("tag_other", "other sdk not loaded, register with push server only");
            CommandSender.sendRegisterCommand(context, data, packageName);
        }
    }
}
