/*
 * A single shared instance holds a flag marking that an image is being fetched. A static factory
 * builds the intent that starts RichPushService in the caller's own package, with the message JSON
 * as an extra.
 */
package com.obretor.data;

import android.content.Context;
import android.content.Intent;

import com.obretor.push.RichPushService;

/** Starts the rich-push service; knows whether it is fetching an image. */
public class RichPushIntents {
    public static final String EXTRA_MESSAGE = "com.obretor.MESSAGE";
    private static final RichPushIntents instance = new RichPushIntents();
    /**
     * volatile, so a change made on the fetching thread is seen by threads that check it.
     */
    private volatile boolean downloadingImage;

    public static RichPushIntents getInstance() {
        return instance;
    }

    public boolean isDownloadingImage() {
        return downloadingImage;
    }

    public void setDownloadingImage(boolean downloading) {
        downloadingImage = downloading;
    }

    public static Intent createServiceIntent(Context context, String pushMessageJson) {
        Intent intent = new Intent();
        // Addressed by class name in the context's own package, so only that app's service
        // receives it.
        intent.setClassName(context.getPackageName(), RichPushService.class.getName());
        intent.putExtra(EXTRA_MESSAGE, pushMessageJson);
        return intent;
    }
}
