/*
 * flush has PushHelper replay the stored requests into this object, and each callback hands its
 * request to the PushSession singleton through the same method a new request uses. Each request is
 * therefore saved again and queued under its usual key, replacing any pending request with that
 * key. Tag callbacks go straight to queueTags, so the 16-tag limit and the existence check are not
 * applied again.
 */
package com.obretor.push;

import com.obretor.data.PushHelper;
import com.obretor.push.request.AppInfo;
import com.obretor.push.request.BaseRequest;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.PushMessage;
import com.obretor.push.request.RequestType;
import com.obretor.stat.event.EventState;

import java.util.Set;

/** Puts the stored requests (PushHelper.loadRequests) back into the session. */
public class RequestQueue implements RequestCallback {
    private static RequestQueue instance;

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    public void flush() {
        PushHelper.loadRequests(this);
    }

    private static PushSession session() {
        return PushSession.getInstance();
    }

    @Override
    public void onAddApp(AppInfo app) {
        session().register(app);
    }

    @Override
    public void onDeleteApp(int appId) {
        session().unregister(appId);
    }

    @Override
    public void onAddTag(String appId, Set<Short> tags) {
        // Null tag sets are skipped, and a non-numeric appId throws NumberFormatException.
        if (tags != null) {
            session().queueTags(RequestType.AddTagRequest, Integer.parseInt(appId), tags);
        }
    }

    @Override
    public void onDeleteTag(String appId, Set<Short> tags) {
        if (tags != null) {
            session().queueTags(RequestType.DeleteTagRequest, Integer.parseInt(appId), tags);
        }
    }

    @Override
    public void onClick(PushMessage click) {
        ClickMessage message = new ClickMessage();
        // Rebuilds the click by passing the stored PushMessage JSON through ClickMessage's parser.
        message.parse(click.toJson());
        session().addClick(message);
    }

    @Override
    public void onStat(DailyStatLog log) {
        session().addDailyStat(log);
    }

    @Override
    public void onBindAlias(String alias, String appId) {
        // Swaps the arguments into the order PushSession expects.
        session().bindAlias(appId, alias);
    }

    @Override
    public void onUnbindAlias(String alias, String appId) {
        session().unbindAlias(appId, alias);
    }

    @Override
    public void onRequest(BaseRequest request) {
        session().addRequest(request);
    }

    @Override
    public void onEvent(String key, String json) {
        EventState event = new EventState();
        event.parse(json);
        session().addEvent(key, event);
    }

    @Override
    public void onPaRequest(Object data) {
        // Any other kind of object is dropped.
        if (data instanceof PaDataPayload) {
            session().addPaData(PushConfig.getContext(), (PaDataPayload) data);
        }
    }
}
