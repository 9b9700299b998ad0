package com.obretor.data;

import android.graphics.Bitmap;

/** Receives the image that a SendRequestTask fetched (null when it could not be fetched). */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
