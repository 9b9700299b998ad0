package com.obretor.push;

import android.content.Context;

/** Authority of the rich-push provider of this app. */
public class AppInfo {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".obretor.richpush";
    }
}
