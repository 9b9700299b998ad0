/*
 * Keeps one sync adapter per application context and hands out its binder. The adapter's
 * onPerformSync has an empty body, so a sync run through this binder does no work.
 */
package com.obretor.data;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/** Holds a plain sync adapter whose binder the push service hands out in onBind. */
public class SyncBinderProvider {
    private static SyncBinderProvider instance;
    private final Context context;
    private final AbstractThreadedSyncAdapter adapter;

    private SyncBinderProvider(Context context) {
        this.context = context;
        // The second argument, true, is AbstractThreadedSyncAdapter's autoInitialize flag.
        adapter = new AbstractThreadedSyncAdapter(context, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority,
                    ContentProviderClient provider, SyncResult syncResult) {
            }
        };
    }

    public static synchronized SyncBinderProvider getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is built only when none exists or the stored application context differs
        // from the caller's, so every Activity or Service of the same app gets the same one.
        if (instance == null || instance.context != app) {
            instance = new SyncBinderProvider(app);
        }
        return instance;
    }

    public IBinder getSyncAdapterBinder() {
        return adapter.getSyncAdapterBinder();
    }
}
