/*
 * Registers a receiver for the configure action on PushConfig's current context and copies each
 * broadcast's "configure" extra into PushConfig. start may be called repeatedly. A new receiver is
 * added only when the context differs from the one used last time.
 */
package com.obretor.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obretor.push.PushConfig;

/** Listens for the app's configure broadcast and stores its JSON in PushConfig. */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private Context registered;

    public static ConfigManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        Context context = PushConfig.getContext();
        // Compared by identity, so a repeat call with the same context registers nothing.
        if (context == registered) {
            return;
        }
        registered = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                PushConfig.setConfigure(intent.getStringExtra("configure"));
            }
        }, new IntentFilter("com.obretor.action.CONFIGURE"));
    }
}
