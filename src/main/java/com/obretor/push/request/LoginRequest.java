/*
 * Builds the body of the login command (command code 2) from stored session state, device details
 * and the registered app list. Before the list is encoded, any app that holds a push token but
 * reports a version below the threshold for the detected push platform is cleared through
 * PushConfig.updateApp. The service data is then synced and the list is read again. Login refuses
 * to go ahead with an empty encoded app list by throwing. The host app's id is attached when the
 * host package is found in the config.
 */
package com.obretor.push.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.AppConfig;
import com.obretor.push.AppListUtils;
import com.obretor.push.PushConfig;
import com.obretor.push.PushServiceImpl;

import java.util.ArrayList;

final class LoginRequest extends BaseRequest {
    @Override
    protected final void buildBody(final Object request) {
        super.setCommand((short) 2);
        message = new LoginBody();
        LoginBody body = (LoginBody) message;

        body.deviceId = PushHelper.getDeviceId(PushConfig.getContext());
        body.clientId = PushConfig.getClientId();
        body.networkType = PushHelper.getNetworkTypeIndex(PushConfig.getContext());
        body.sessionKey = PushConfig.getSessionKey();
        body.lastSessionTime = PushConfig.getLastSessionTime();
        body.sessionSequence = PushConfig.getSessionSequence();

        ArrayList<MessageBase> list = PushConfig.getAppList();
        Context context = PushConfig.getContext();
        if (context != null && PushHelper.isPlatformSupported(context)) {
            // minimum app version required on the device's push platform
            int minVersion;
            // Thresholds exist only for platform values 1, 2 and 3; any other value yields 0,
            // which turns off the version filtering below.
            switch (PushHelper.getPushPlatform(context)) {
                case 1:
                    minVersion = 18700;
                    break;
                case 2:
                    minVersion = 19200;
                    break;
                case 3:
                    minVersion = 19300;
                    break;
                default:
                    minVersion = 0;
                    break;
            }
            if (minVersion != 0) {
                // The loop keeps walking the list fetched before it started. Reassigning list only
                // changes which list is encoded at the end, so after any app is cleared the body
                // uses the freshly read list.
                for (MessageBase m : list) {
                    AppInfo info = (AppInfo) m;
                    if (info != null) {
                        AppConfig app = PushConfig.findAppById(info.appId);
                        String packageName = app.packageName;
                        // An app is cleared only when it has a package name, holds a push token
                        // and reports a version under the threshold. With threshold 19200, an app
                        // at version 19100 with a token is cleared, while one at 19200 is kept.
                        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(info.pushToken) && info.version < minVersion) {
                            PushConfig.updateApp(packageName, null);
                            PushServiceImpl.syncServiceData(context);
                            list = PushConfig.getAppList();
                        }
                    }
                }
            }
        }
        // The check runs after encoding, so an app list that encodes to nothing also blocks login,
        // not only an empty stored list.
        body.apps = AppListUtils.buildAppList(list);
        if (body.apps == null || body.apps.isEmpty()) {
            throw new RuntimeException("Cannot login, app list is empty!");
        }
        // The host package's app id is optional; when no config matches, appId keeps the body's
        // default.
        AppConfig app = PushConfig.findApp(PushConfig.getHostPackageName());
        if (app != null) {
            body.appId = app.appId;
        }
        body.sdkVersion = 21100;
        String phone = PushHelper.getPhoneNumber(PushConfig.getContext());
        // A missing or empty phone number is sent as null. Otherwise the number is encrypted with
        // the plugin key hash and sent as Base64.
        body.phone = (TextUtils.isEmpty(phone)) ? null : PushUtils.encryptToBase64(PushUtils.getPluginKeyHash(), phone);
        body.operator = PushHelper.getOperatorName(PushConfig.getContext());
        body.osVersion = Build.VERSION.RELEASE;
        body.brand = Build.BRAND.trim();
        body.model = Build.MODEL;
        body.sdkVersionName = "2.1.1|011";
        body.screenSize = PushHelper.getScreenSizeKey(PushConfig.getContext());
        body.elapsedTime = SystemClock.elapsedRealtime();
        body.clientType = 1;
        body.sdkInt = android.os.Build.VERSION.SDK_INT;
        // A first-install time of zero is treated as unknown and left at the body's default.
        long firstInstallTime = AppListUtils.getFirstInstallTime(PushConfig.getContext());
        if (firstInstallTime != 0) {
            body.firstInstallTime = firstInstallTime;
        }
        body.pushPlatform = PushHelper.getPushPlatform(PushConfig.getContext());
    }

    @Override
    public final RequestType getType() {
        return RequestType.LoginRequest;
    }


    @Override
    final int getVersion() {
        return getProtocolVersion();
    }

    @Override
    protected final MessageBase createEmptyBody() {
        return new LoginBody();
    }
}
