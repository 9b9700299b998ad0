/*
 * Holds one process-wide set of pending server requests and tracks which of them are out. Each add
 * method first stores its request through PushHelper and then files it under a string key, so a
 * later request with the same key replaces the earlier one. takeRequests sends at most one request
 * of each RequestType and marks it as out. onAnswer clears the mark for the answered type and
 * drops that request from the queue and from storage. onDisconnected clears every mark so those
 * requests go out again. Register and login answers update PushConfig's session state instead of
 * touching the queue.
 */
package com.obretor.push;

import android.content.Context;
import android.text.TextUtils;

import com.obretor.data.MessageResult;
import com.obretor.data.PushHelper;
import com.obretor.log.PushPayload;
import com.obretor.log.PushUtils;
import com.obretor.push.protocol.AddAppPayload;
import com.obretor.push.protocol.AliasPayload;
import com.obretor.push.protocol.DeleteAppPayload;
import com.obretor.push.protocol.PaPayload;
import com.obretor.push.request.AppInfo;
import com.obretor.push.request.BaseRequest;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.MessageBase;
import com.obretor.push.request.PushMessage;
import com.obretor.push.request.RequestType;
import com.obretor.push.request.TagMessage;
import com.obretor.stat.event.EventState;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The requests waiting for the server. Each one is stored (PushHelper.save…) until the server
 * answers it; at most one request of each type is out at a time. Also takes the server's answers
 * and push messages.
 */
public class PushSession {
    private static PushSession instance;

    /**
     * Maps each key to its pending request in insertion order, so takeRequests visits the oldest
     * first; a request stays here until its answer arrives.
     */
    private final LinkedHashMap<String, BaseRequest> queue = new LinkedHashMap<String, BaseRequest>();
    /**
     * At most one request per type counts as out: takeRequests sets the entry, and onAnswer or
     * onDisconnected clears it.
     */
    private final EnumMap<RequestType, BaseRequest> inFlight = new EnumMap<RequestType, BaseRequest>(RequestType.class);

    /**
     * Lazy singleton, locked on the class, so concurrent first calls still build only one
     * instance.
     */
    public static synchronized PushSession getInstance() {
        if (instance == null) {
            instance = new PushSession();
        }
        return instance;
    }

    public synchronized void register(MessageBase app) {
        // Callers must pass an AppInfo; any other MessageBase throws ClassCastException here,
        // before anything is saved.
        AppInfo info = (AppInfo) app;
        PushHelper.saveAddAppRequest(info);
        AddAppPayload payload = new AddAppPayload();
        payload.apps = new ArrayList<AppInfo>();
        payload.apps.add(info);
        put("add_app_" + info.id, RequestType.AddAppRequest, payload);
    }

    public synchronized void unregister(int appId) {
        PushHelper.saveDeleteApp(appId);
        DeleteAppPayload payload = new DeleteAppPayload();
        payload.appIds = new ArrayList<Integer>();
        payload.appIds.add(appId);
        put("delete_app_" + appId, RequestType.DeleteAppRequest, payload);
    }

    /** False when the app would have more than 16 tags. */
    public synchronized boolean addTags(TagMessage message) {
        // If findAppById returns null for this appId, this line throws NullPointerException and
        // nothing is stored.
        String packageName = PushConfig.findAppById(message.appId).packageName;
        Set<Short> tags = new HashSet<Short>(PushConfig.getTags(packageName));
        tags.addAll(message.tags);
        // Example: the app has 14 tags and the message adds 3 new ones, which makes 17, so it
        // returns false and nothing is saved or queued. Tags the app already has don't count,
        // because the set merges them.
        if (tags.size() > 16) {
            return false;
        }
        PushConfig.setTags(packageName, tags);
        // Only the requested tags go to the server, not the merged set kept in PushConfig.
        queueTags(RequestType.AddTagRequest, message.appId, new HashSet<Short>(message.tags));
        return true;
    }

    /** False when none of the tags exist. */
    public synchronized boolean deleteTags(TagMessage message) {
        String packageName = PushConfig.findAppById(message.appId).packageName;
        Set<Short> tags = new HashSet<Short>(PushConfig.getTags(packageName));
        Set<Short> removed = new HashSet<Short>(message.tags);
        // Keeps only the tags that really exist. For example, stored {1,2} and request {2,5} give
        // {2}, so only 2 is removed and sent.
        removed.retainAll(tags);
        if (removed.isEmpty()) {
            return false;
        }
        tags.removeAll(removed);
        PushConfig.setTags(packageName, tags);
        queueTags(RequestType.DeleteTagRequest, message.appId, removed);
        return true;
    }

    /**
     * Folds every call for the same app and kind into one pending request: the new tags are merged
     * with those of the request already waiting under the key. For example, pending {3} plus new
     * {1,3} gives one request with {1,3}, sorted and without duplicates by the TreeSet. Add and
     * delete requests use separate keys, so both can wait for the same app at once.
     */
    synchronized void queueTags(RequestType type, int appId, Set<Short> tags) {
        boolean add = type == RequestType.AddTagRequest;
        String key = (add ? "add_tag_" : "delete_tag_") + appId;
        Set<Short> all = new TreeSet<Short>(tags);
        BaseRequest old = queue.get(key);
        if (old != null) {
            all.addAll(((TagMessage) old.getPayload()).tags);
        }
        if (add) {
            // Stores the merged set, not just the new tags, so a replay after restart holds
            // everything still pending.
            PushHelper.saveAddTag("" + appId, all);
        } else {
            PushHelper.saveDeleteTag("" + appId, all);
        }
        TagMessage message = new TagMessage();
        message.appId = appId;
        message.tags = new ArrayList<Short>(all);
        put(key, type, message);
    }

    public synchronized void bindAlias(String appId, String alias) {
        PushHelper.saveBindAlias(alias, appId);
        // The key holds only the alias, so two apps binding the same alias share one key and the
        // later call replaces the earlier request.
        put("bind_alias_" + alias, RequestType.BindAliasRequest, alias(appId, alias));
    }

    public synchronized void unbindAlias(String appId, String alias) {
        PushHelper.saveUnbindAlias(alias, appId);
        put("unbind_alias_" + alias, RequestType.UnbindAliasRequest, alias(appId, alias));
    }

    private static AliasPayload alias(String appId, String alias) {
        AliasPayload payload = new AliasPayload();
        payload.alias = alias;
        // A non-numeric appId throws NumberFormatException here.
        payload.appId = Integer.parseInt(appId);
        return payload;
    }

    public synchronized void addClick(ClickMessage message) {
        PushHelper.saveClick(message);
        // A second click with the same task and message ids replaces the pending one rather than
        // adding another.
        put("click_" + message.taskId + "_" + message.msgId, RequestType.ClickMessageRequest, message);
    }

    public synchronized void addDailyStat(DailyStatLog log) {
        if (TextUtils.isEmpty(log.key)) {
            // Default key, for example appId 7 and id 3 give "7_3". It is set before saving, so
            // the stored copy and the queue key match.
            log.key = log.appId + "_" + log.id;
        }
        PushHelper.saveStat(log);
        put("stat_" + log.key, RequestType.LogStatisticsRequest, log);
    }

    public synchronized void addPaData(Context context, PaDataPayload data) {
        if (TextUtils.isEmpty(data.id)) {
            // Default id, for example appId 5, type 2 and startTime 1000 give "5_2_1000". It is
            // set before saving and before it becomes part of the key.
            data.id = data.appId + "_" + data.type + "_" + data.startTime;
        }
        PushHelper.savePaRequest(data);
        PaPayload payload = new PaPayload();
        payload.id = data.id;
        payload.appId = data.appId;
        payload.data = data.data;
        payload.startTime = data.startTime;
        payload.type = data.type;
        put("send_pa_" + data.id, RequestType.PARequest, payload);
    }

    synchronized void addEvent(String key, EventState event) {
        put(key, RequestType.EventStateRequest, event);
    }

    synchronized void addRequest(BaseRequest request) {
        // Raw requests are keyed by their type's ordinal, so only one of each type waits here;
        // removing first moves the newest to the end.
        queue.remove("packet_" + request.getType().ordinal());
        queue.put("packet_" + request.getType().ordinal(), request);
    }

    private void put(String key, RequestType type, MessageBase payload) {
        // Re-putting a key that already exists in a LinkedHashMap keeps its old place, so the old
        // entry is removed first and the new request goes last.
        queue.remove(key);
        queue.put(key, BaseRequest.create(type, payload));
    }

    /** The requests to send now (one per type not already out); each is stored as sent. */
    public synchronized List<BaseRequest> takeRequests() {
        // Walks the queue in order and skips any type that is already out, including one marked
        // earlier in this same loop. For example, queue [AddTag app 1, AddTag app 2, Click]
        // returns AddTag app 1 and Click, and app 2 waits for the AddTag answer. The returned
        // requests stay in the queue.
        List<BaseRequest> list = new ArrayList<BaseRequest>();
        for (BaseRequest request : queue.values()) {
            if (!inFlight.containsKey(request.getType())) {
                inFlight.put(request.getType(), request);
                PushHelper.saveRequest(request);
                list.add(request);
            }
        }
        return list;
    }

    /** The connection is gone: what was out goes again on the next connection. */
    public synchronized void onDisconnected() {
        // The queue is left as it is, so the next takeRequests hands out the same requests again.
        inFlight.clear();
    }

    /** The server's answer to the request with this command. */
    public void onAnswer(int command, String body) {
        // A command number is one above its type's value, so command 5 looks up fromValue(4).
        // Unknown commands are ignored.
        RequestType type = RequestType.fromValue(command - 1);
        if (type == null) {
            return;
        }
        JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (Exception e) {
            PushUtils.logException(e);
            // A body that can't be parsed becomes an empty object. A register answer then has no
            // token and is dropped, while a login answer still advances the session time and
            // sequence.
            answer = new JSONObject();
        }
        if (type == RequestType.RegisterRequest) {
            onRegistered(answer);
            return;
        }
        if (type == RequestType.LoginRequest) {
            onSession(answer);
            return;
        }
        BaseRequest request;
        synchronized (this) {
            // Answers carry no request id, so they are matched by type alone, which works because
            // only one request per type is out.
            request = inFlight.remove(type);
            if (request != null) {
                queue.values().remove(request);
            }
        }
        // An answer for a type with nothing out, for example after onDisconnected, is ignored.
        if (request == null) {
            return;
        }
        PushHelper.removeRequest(request);
        // Only apps not yet marked registered are marked and notified, so a repeated add-app
        // answer sends no second notification.
        if (type == RequestType.AddAppRequest) {
            for (AppInfo info : ((AddAppPayload) request.getPayload()).apps) {
                AppConfig app = PushConfig.findAppById(info.appId);
                if (app != null && !app.registered) {
                    PushConfig.setRegistered(app.packageName, true);
                    RegistrationNotifier.notifyRegistered(app);
                }
            }
        }
    }

    /**
     * A token of 0, whether the field is missing or the body was unparsable, means the answer did
     * nothing.
     */
    private void onRegistered(JSONObject answer) {
        long token = answer.optLong("token");
        if (token == 0) {
            return;
        }
        List<AppConfig> apps = PushConfig.getApps();
        for (AppConfig app : apps) {
            PushConfig.setRegistered(app.packageName, true);
        }
        // The token is stored before the notifications below, because RegistrationNotifier reads
        // it from PushConfig.
        PushConfig.setToken(token);
        PushHelper.writeTokenFile("" + token);
        onSession(answer);
        for (AppConfig app : apps) {
            RegistrationNotifier.notifyRegistered(app);
        }
    }

    /**
     * Client id and session key are replaced only when the answer has them. The time and the
     * sequence, which goes up by 1, advance on every register or login answer.
     */
    private void onSession(JSONObject answer) {
        if (answer.has("clientId")) {
            PushConfig.setClientId(answer.optString("clientId"));
        }
        if (answer.has("sessionKey")) {
            PushConfig.setSessionKey(answer.optString("sessionKey"));
        }
        PushConfig.setLastSessionTime(System.currentTimeMillis());
        PushConfig.setSessionSequence(PushConfig.getSessionSequence() + 1);
    }

    /** A message the server pushed: a notification when it has content, else a MESSAGE broadcast. */
    public void onPushMessage(String body) {
        PushMessage message = new PushMessage();
        message.parse(body);
        AppConfig app = PushConfig.findAppById(message.appId);
        // Messages for an unknown app, or for one the user suspended, are only logged.
        if (app == null || PushConfig.isSuspended(app.packageName)) {
            PushUtils.logDebug("sdk_push_service", "message for unknown or suspended app: " + body);
            return;
        }
        Context context = PushConfig.getContext();
        PushPayload payload = new PushPayload(message.payload);
        // The badge is kept only when both the message asks for it and the app turned it on.
        message.badgeEnabled = message.badgeEnabled && PushConfig.isMiBadge(app.packageName);
        // With content it becomes a notification. Without content the raw payload goes to the app
        // as a message, with the msgId as its addition.
        if (!TextUtils.isEmpty(payload.content)) {
            PushUtils.prepareNotification(message, context);
        } else {
            MessageResult result = new MessageResult();
            result.target = app.packageName;
            result.message = message.payload;
            result.addition = "" + message.msgId;
            PushUtils.sendMessage(context, result);
        }
    }
}
