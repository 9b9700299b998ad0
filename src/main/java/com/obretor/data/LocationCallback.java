package com.obretor.data;

/** Receives the device's location fix. */
public interface LocationCallback {
    void onLocation(double lat, double lon);
}
