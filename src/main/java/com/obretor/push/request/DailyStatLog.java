package com.obretor.push.request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** One day's statistics of an app; its white list is the "wl" array of data. */
public class DailyStatLog extends MessageBase {
    public int appId;
    public long id;
    public String key;
    public String date;
    public JSONObject data;
    public List<Object> stats;
    public transient JSONArray whiteList;

    @Override
    public void parse(String json) {
        super.parse(json);
        whiteList = (data == null) ? null : data.optJSONArray("wl");
    }
}
