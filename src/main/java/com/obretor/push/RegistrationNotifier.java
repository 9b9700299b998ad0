package com.obretor.push;

import com.obretor.log.PushUtils;

/** Tells an app its registration result (RESULT broadcast "register" with the token). */
public class RegistrationNotifier {
    public static void notifyRegistered(AppConfig app) {
        PushUtils.sendRegisterResult(app.packageName, PushConfig.getToken());
    }
}
