/*
 * Command envelope passed as JSON between the SDK, the service and the app. parse fills the plain
 * fields through MessageBase, then turns the nested payload object into a typed message chosen by
 * command.
 */
package com.obretor.push;

import com.obretor.log.PushPayload;
import com.obretor.log.PushUtils;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.MessageBase;
import com.obretor.push.request.PushMessage;
import com.obretor.push.request.TagMessage;

import org.json.JSONObject;

/** The command envelope between the SDK, the service and the app (extra com.obretor.PAYLOAD). */
public class IntentData extends MessageBase {
    public String command;
    public String packageName;
    public String data;
    public MessageBase payload;

    @Override
    public void parse(String json) {
        super.parse(json);
        try {
            JSONObject obj = new JSONObject(json).optJSONObject("payload");
            // Runs after super.parse, so command is already set. Without a payload object or a
            // command, payload stays unset.
            if (obj == null || command == null) {
                return;
            }
            // rich_push is checked before the other commands and yields a PushPayload.
            if (command.equals("rich_push")) {
                payload = new PushPayload(obj.toString());
                return;
            }
            MessageBase body = null;
            if (command.equals("register") || command.equals("register_other")) {
                body = new AppConfig();
            } else if (command.equals("add_tag") || command.equals("delete_tag")) {
                body = new TagMessage();
            } else if (command.equals("click")) {
                body = new ClickMessage();
            } else if (command.equals("send_pa_data") || command.equals("clear_pa_data")) {
                body = new PaDataPayload();
            } else if (command.equals("intercept_push")) {
                body = new PushMessage();
            }
            // Any other command leaves payload unset. Exceptions are logged and not rethrown.
            if (body != null) {
                body.parse(obj.toString());
                payload = body;
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
