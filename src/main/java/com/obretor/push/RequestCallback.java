/*
 * Lists one callback per kind of stored request, so an implementer can rebuild each pending
 * request after storage is replayed.
 */
package com.obretor.push;

import com.obretor.push.request.AppInfo;
import com.obretor.push.request.BaseRequest;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.PushMessage;

import java.util.Set;

/** What PushHelper.loadRequests finds in the stored requests. */
public interface RequestCallback {
    void onAddApp(AppInfo app);

    void onDeleteApp(int appId);

    void onAddTag(String appId, Set<Short> tags);

    void onDeleteTag(String appId, Set<Short> tags);

    void onClick(PushMessage click);

    void onStat(DailyStatLog log);

    /**
     * The alias comes before the appId here, the reverse of PushSession's bindAlias and
     * unbindAlias.
     */
    void onBindAlias(String alias, String appId);

    void onUnbindAlias(String alias, String appId);

    void onRequest(BaseRequest request);

    void onEvent(String key, String json);

    /**
     * Takes an Object, so implementers must check the type themselves.
     */
    void onPaRequest(Object data);
}
