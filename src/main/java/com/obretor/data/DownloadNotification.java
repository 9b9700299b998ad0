/*
 * Shows a custom-layout progress notification for a message with a download URL and fetches the
 * file on its own thread. build returns the first notification at 0% to the caller. The thread
 * then runs download, which reposts under the message's tag and id as progress moves, so each post
 * replaces the last. Layout and view ids are looked up by name in the app's resources at
 * construction. The download ends at 100% "Downloaded" or 0% "Download failed", and either end is
 * no longer ongoing.
 */
package com.obretor.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.obretor.log.PushPayload;
import com.obretor.log.PushUtils;
import com.obretor.push.request.PushMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The progress notification of a message that downloads a file (payload.downloadUrl). */
public class DownloadNotification {
    private final Context context;
    private final PushPayload payload;
    private final String tag;
    private final int id;
    private final int layout;
    private final int iconId;
    private final int titleId;
    private final int progressId;
    private final int percentId;
    private final int messageId;

    private DownloadNotification(Context context, PushPayload payload, PushMessage msg) {
        this.context = context.getApplicationContext();
        this.payload = payload;
        this.tag = payload.notifyTag;
        // The long message id is narrowed to the int that NotificationManager takes, keeping only
        // its low 32 bits.
        this.id = (int) msg.id;
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // getIdentifier returns 0 when the app has no resource of that name.
        layout = res.getIdentifier("obretor_push_download", "layout", pkg);
        iconId = res.getIdentifier("obretor_push_download_icon", "id", pkg);
        titleId = res.getIdentifier("obretor_push_download_title", "id", pkg);
        progressId = res.getIdentifier("obretor_push_download_progress", "id", pkg);
        percentId = res.getIdentifier("obretor_push_download_percent", "id", pkg);
        messageId = res.getIdentifier("obretor_push_download_message", "id", pkg);
    }

    /** Returns the notification at 0% and starts downloading in the background. */
    public static Notification build(Context context, PushPayload payload, PushMessage msg) {
        final DownloadNotification download = new DownloadNotification(context, payload, msg);
        // The caller gets this 0% notification; every later state comes from the thread through
        // update under the same tag and id.
        Notification notification = download.create(0, payload.content, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download.download();
            }
        }, "obretor-download").start();
        return notification;
    }

    Notification create(int percent, String message, boolean ongoing) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(iconId, NotificationBuilder.getIcon(context));
        // An empty title falls back to the content, and an empty ticker below does the same.
        views.setTextViewText(titleId, TextUtils.isEmpty(payload.title) ? payload.content : payload.title);
        views.setProgressBar(progressId, 100, percent, false);
        views.setTextViewText(percentId, percent + "%");
        views.setTextViewText(messageId, message);
        Notification.Builder builder = NotificationBuilder.newBuilder(context);
        builder.setSmallIcon(NotificationBuilder.getIcon(context))
                .setTicker(TextUtils.isEmpty(payload.ticker) ? payload.content : payload.ticker)
                .setContent(views)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    private void update(int percent, String message, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, id, create(percent, message, ongoing));
    }

    void download() {
        String url = payload.downloadUrl;
        HttpURLConnection conn = null;
        try {
            // When no name and suffix can be split from the URL, null and an empty suffix go to
            // buildDownloadFileName.
            String[] nameSuffix = PushUtils.splitFilenameSuffix(url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            File file = new File(PushUtils.buildDownloadFileName(conn, url,
                    nameSuffix == null ? null : nameSuffix[0], nameSuffix == null ? "" : nameSuffix[1]));
            // A file already downloaded is shown as done at once, without reading the body.
            if (PushUtils.isDownloadExists(file)) {
                update(100, "Downloaded", false);
                return;
            }
            // getContentLength is -1 when the server sends no length, which keeps the percentage
            // at 0 throughout the loop.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int shown = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // Example: total 1000 and done 130 give 130 * 100 / 1000 = 13%.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Posts only on a step of 5 points or more and never at 100 inside the loop. With
                // shown 10, 14% is skipped and 15% posts; 100% is left to the final update.
                if (percent >= shown + 5 && percent < 100) {
                    shown = percent;
                    update(percent, payload.content, true);
                }
            }
            out.close();
            in.close();
            update(100, "Downloaded", false);
            // Renamed only after a full read; an exception before this goes to the catch and
            // leaves the name unchanged.
            PushUtils.renameToSuccess(file);
        } catch (Exception e) {
            PushUtils.logException(e);
            // Any exception, from opening the URL to writing the file, ends in the failed state at
            // 0%.
            update(0, "Download failed", false);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
