/*
 * Reads the configure JSON and, only when its location flag is true, asks PushHelper for a device
 * position. The latitude and longitude from the callback are stored through
 * PushUtils.setGpsLocation.
 */
package com.obretor.push;

import android.content.Context;

import com.obretor.data.LocationCallback;
import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;

import org.json.JSONObject;

/** Locates the device when the configure JSON asks for it ("location": true); the fix goes to the stats. */
public class LocationTask implements Runnable {
    private final PushServiceImpl impl;
    private final String json;

    public LocationTask(PushServiceImpl impl, String json) {
        this.impl = impl;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            // optBoolean gives false for a missing or non-boolean key, so no location is
            // requested. Invalid JSON is logged by the catch.
            if (!new JSONObject(json).optBoolean("location")) {
                return;
            }
            final Context context = impl.service;
            PushHelper.locateDevice(context, new LocationCallback() {
                @Override
                public void onLocation(double lat, double lon) {
                    PushUtils.setGpsLocation(context, lat, lon);
                }
            });
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
