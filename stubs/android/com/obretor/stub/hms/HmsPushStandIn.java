package com.obretor.stub.hms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Huawei device push service (not part of the product): hands out one token per
 * package and keeps each package's receive-notifications switch.
 */
public class HmsPushStandIn {

    private static SharedPreferences getStore(Context context) {
        return context.getSharedPreferences("com.obretor.stub.hms", Context.MODE_PRIVATE);
    }

    public static synchronized String getToken(Context context) {
        String key = "token_" + context.getPackageName();
        String token = getStore(context).getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            getStore(context).edit().putString(key, token).commit();
        }
        return token;
    }

    public static void setReceiveNotify(Context context, boolean enable) {
        getStore(context).edit().putBoolean("notify_" + context.getPackageName(), enable).commit();
    }

    public static boolean isReceiveNotify(Context context) {
        return getStore(context).getBoolean("notify_" + context.getPackageName(), true);
    }
}
