/*
 * Waits for a single location fix and removes itself from the LocationManager before passing the
 * fix to the callback, so no second fix is reported. When the current provider is disabled, it
 * drops that provider from the list and asks PushHelper to request updates from the next pick,
 * reusing this listener.
 */
package com.obretor.data;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/** One fix is enough: stops listening and reports it; a disabled provider hands over to the next. */
class LocationListenerImpl implements LocationListener {
    private final LocationCallback callback;
    private final LocationManager lm;
    private final List<String> providers;

    LocationListenerImpl(LocationCallback callback, LocationManager lm, List<String> providers) {
        this.callback = callback;
        this.lm = lm;
        this.providers = providers;
    }

    @Override
    public void onLocationChanged(Location location) {
        lm.removeUpdates(this);
        callback.onLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        lm.removeUpdates(this);
        // The list is changed in place, so a disabled provider cannot be picked again by later
        // hand-overs that share it.
        providers.remove(provider);
        PushHelper.requestLocation(PushHelper.pickProvider(providers, lm), lm, this, callback);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
