/*
 * Takes the PushMessage JSON from its start intent. An expired message is deleted and
 * checkRichPushData runs; a valid one is shown, and its image is downloaded first when there is
 * one. The service stops itself for this start at once, even while a download is still running,
 * and the download callback shows the notification with the application context.
 */
package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;

import com.obretor.data.BitmapCallback;
import com.obretor.data.PushHelper;
import com.obretor.data.RichPushIntents;
import com.obretor.log.PushPayload;
import com.obretor.log.PushUtils;
import com.obretor.push.request.PushMessage;

/** Shows a stored rich-push message (the PushMessage JSON in its intent) unless it has expired. */
public class RichPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a restarted service may receive, is treated like an empty message.
        String json = intent == null ? null : intent.getStringExtra(RichPushIntents.EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(json)) {
            final PushMessage msg = new PushMessage();
            msg.parse(json);
            if (!PushUtils.isRichPushValid(this, msg)) {
                PushUtils.logDebug("Richpush", "message " + msg.id + " expired");
                PushUtils.deleteRichPush(this, msg);
                PushUtils.checkRichPushData(this);
            } else {
                final PushPayload payload = new PushPayload(msg.payload);
                if (TextUtils.isEmpty(payload.imageUrl)) {
                    PushUtils.showNotification(this, payload, msg, null);
                } else {
                    // The flag stays set until the callback fires, and it is cleared before the
                    // notification is shown.
                    RichPushIntents.getInstance().setDownloadingImage(true);
                    PushHelper.submitTask(payload.imageUrl, new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            RichPushIntents.getInstance().setDownloadingImage(false);
                            PushUtils.showNotification(getApplicationContext(), payload, msg, bitmap);
                        }
                    });
                }
            }
        }
        // stopSelf(startId) stops the service only when no later start is pending.
        // START_NOT_STICKY means Android won't restart it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
