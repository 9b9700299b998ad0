/*
 * Posts one stat report as a form to the stat server. The form holds the device info, the JSON
 * data and a signature of the data made with the session key, each URL-encoded as UTF-8. Any
 * failure, from building the info to posting, is logged and dropped without a retry.
 */
package com.obretor.data;

import android.content.Context;

import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a stat report (device info, data, signature) to the stat server. The obretor.stat.server
 * property (host:port) overrides the address.
 */
class ReportStatTask implements Runnable {
    /**
     * The default host:port, used when the obretor.stat.server system property is unset.
     */
    private static final String STAT_SERVER = "update.vendor.example:8095";

    private final Context context;
    private final String json;

    ReportStatTask(Context context, String json) {
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            String info = PushHelper.buildDeviceInfo(context, 1, PushUtils.isOtherSdkLoaded(context) ? 1 : 0);
            Map<String, String> map = new HashMap<String, String>();
            map.put("info", URLEncoder.encode(info, "UTF-8"));
            map.put("data", URLEncoder.encode(json, "UTF-8"));
            // The signature covers the raw JSON before URL-encoding, so the server has to decode
            // first to check it.
            map.put("sign", URLEncoder.encode(PushHelper.signData(json, PushConfig.getSessionKey()), "UTF-8"));
            PushHelper.postForm("http://" + System.getProperty("obretor.stat.server", STAT_SERVER) + "/stat/report.php", map);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }
}
