package com.obretor.log;

import org.json.JSONObject;

/** The content of a clicked notification as the app receives it in com.obretor.MESSAGE. */
public class ClickMessage {
    private String content;

    public void setContent(String content) {
        this.content = content;
    }

    public String encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return json.toString();
    }
}
