/*
 * Fetches an image over HTTP with 15-second timeouts and decodes it. It calls the callback exactly
 * once, with null when the status is not 200, the bytes do not decode, or anything throws. The
 * callback runs on the task's own thread after the connection is closed.
 */
package com.obretor.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obretor.log.PushUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the image of a message, then hands it (or null) to the callback. */
public class SendRequestTask implements Runnable {
    private final String url;
    private final BitmapCallback callback;

    public SendRequestTask(String url, BitmapCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] data = PushHelper.readBytes(conn);
                // decodeByteArray returns null for bytes that are not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        callback.onBitmapLoaded(bitmap);
    }
}
