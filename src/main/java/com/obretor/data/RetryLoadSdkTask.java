/*
 * Retries in the background: it downloads the vendor plug-in, loads plug-ins on success, and
 * registers with the given app id and key only when PushHelper and PushUtils both see the vendor
 * SDK loaded. If the SDK is still absent, it does nothing.
 */
package com.obretor.data;

import android.content.Context;

import com.obretor.log.PushUtils;
import com.obretor.plugin.PluginManager;

/** Fetches the vendor plug-in again and registers with the vendor push when it loads. */
class RetryLoadSdkTask implements Runnable {
    private final Context context;
    private final String appId;
    private final String appKey;

    RetryLoadSdkTask(Context context, String appId, String appKey) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void run() {
        if (PushHelper.downloadPlugin(context)) {
            PluginManager.loadPlugins(context);
        }
        if (PushHelper.isOtherSdkLoaded(context) && PushUtils.isOtherSdkLoaded(context)) {
            PushHelper.registerWithCredentials(context, appId, appKey);
        }
    }
}
