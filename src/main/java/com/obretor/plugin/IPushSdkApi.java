package com.obretor.plugin;

import android.content.Context;

/** The SDK API as a wrapper sees it. */
public interface IPushSdkApi {
    boolean isWrapperCompatible(Context context, int version);
}
