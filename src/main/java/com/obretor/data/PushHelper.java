package com.obretor.data;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.obretor.plugin.PluginManager;
import com.obretor.push.AppConfig;
import com.obretor.push.AppListUtils;
import com.obretor.push.CommandSender;
import com.obretor.push.IntentData;
import com.obretor.push.PaDataPayload;
import com.obretor.push.PushConfig;
import com.obretor.push.RequestCallback;
import com.obretor.push.RequestQueue;
import com.obretor.push.protocol.AddAppPayload;
import com.obretor.push.protocol.AliasPayload;
import com.obretor.push.request.AppInfo;
import com.obretor.push.request.BaseRequest;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.protocol.DeleteAppPayload;
import com.obretor.push.protocol.IpInfo;
import com.obretor.push.request.MessageBase;
import com.obretor.push.protocol.PaPayload;
import com.obretor.push.request.PushMessage;
import com.obretor.push.request.RequestType;
import com.obretor.push.request.TagMessage;
import com.obretor.stat.event.EventState;
import com.obretor.thirdpush.hw.HWPushManager;
import com.obretor.log.PushUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {

    public static void submitTask(String url, BitmapCallback listener) {
        SdkInitializer.submit(new SendRequestTask(url, listener));
    }

    private PushHelper() {
    }

    private SharedPreferences prefs;
    private static PushHelper instance;

    private static synchronized PushHelper getInstance() {
        if (instance == null) {
            instance = new PushHelper();
        }
        return instance;
    }

    public static String getAllRequestsJson() {
        JSONObject jsonObj = new JSONObject();
        Map<String, String> all = null;
        try {
            all = (Map<String, String>) getPrefs().getAll();
        } catch (Exception e) {
            return "";
        }

        for (Map.Entry<String, String> record : all.entrySet()) {
            String key = record.getKey();
            try {
                jsonObj.putOpt(key, record.getValue());
            } catch (Exception e) {
                PushUtils.logException(e);
            }
        }

        return jsonObj.toString();
    }

    public static void restoreRequests(String keyVal) {
        try {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.clear();

            JSONObject jsonObject = new JSONObject(keyVal);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    editor.putString(key, jsonObject.getString(key));
                }
            }
            editor.commit();
        } catch (JSONException e) {
            PushUtils.logException(e);
        }
    }

    public static void loadRequests(RequestCallback callback) {
        Map<String, String> all = null;
        try {
            all = (Map<String, String>) getPrefs().getAll();
        } catch (Exception e) {
            PushUtils.logException(e);
            return;
        }

        if (all == null || all.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : all.entrySet()) {
            try {
                String key = entry.getKey();
                String jsonObj = entry.getValue();
                if (key.startsWith("add_app_")) {
                    AppInfo app = new AppInfo();
                    app.parse(jsonObj);
                    callback.onAddApp(app);

                } else if (key.startsWith("delete_app_")) {
                    callback.onDeleteApp(Integer.parseInt(jsonObj));

                } else if (key.startsWith("add_tag_")) {
                    callback.onAddTag(key.substring(8), tagsFromJson(jsonObj));

                } else if (key.startsWith("delete_tag_")) {
                    callback.onDeleteTag(key.substring(11), tagsFromJson(jsonObj));

                } else if (key.startsWith("click_")) {
                    PushMessage msg = new PushMessage();
                    msg.parse(jsonObj);
                    callback.onClick(msg);
                } else if (key.startsWith("stat_")) {
                    DailyStatLog log = new DailyStatLog();
                    log.parse(jsonObj);
                    callback.onStat(log);

                } else if (key.startsWith("bind_alias_")) {
                    callback.onBindAlias(key.substring(11), jsonObj);

                } else if (key.startsWith("unbind_alias_")) {
                    callback.onUnbindAlias(key.substring(13), jsonObj);

                } else if (key.startsWith("packet_")) {
                    int typeVal = Integer.parseInt(key.substring(7));
                    MessageBase requestPayload = MessageBase.create(typeVal);
                    if (requestPayload != null) {
                        requestPayload.parse(jsonObj);
                        callback.onRequest(BaseRequest.create(RequestType.fromValue(typeVal), requestPayload));
                    }

                } else if (key.startsWith("event_")) {
                    callback.onEvent(key, jsonObj);
                } else if (key.startsWith("send_pa_")) {
                    callback.onPaRequest(RequestParser.parse(jsonObj));
                }
            } catch (Exception e) {
                PushUtils.logException(e);
            }
        }
    }

    private static SharedPreferences getPrefs() {
        PushHelper c = PushHelper.getInstance();
        if (c.prefs == null) {
            Context context = PushConfig.getContext();
            c.prefs = (context == null) ? null : context.getSharedPreferences("com.obretor.requests", Context.MODE_PRIVATE);
        }
        return c.prefs;
    }

    private static String addAppKey(String packageName) {
        return "add_app_" + packageName;
    }

    private static String paKey(String packageName) {
        return "send_pa_" + packageName;
    }

    public static void removeRequest(BaseRequest request) {
        if (request == null) return;
        try {
            getPrefs().edit().remove(packetKey(request.getType())).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static void saveAddAppRequest(AppInfo request) {
        try {
            getPrefs().edit().putString(addAppKey("" + request.id), request.toJson()).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static void savePaRequest(PaDataPayload request) {
        try {
            getPrefs().edit().putString(paKey("" + request.id), request.toJson()).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static String deleteAppKey(int appId) {
        return "delete_app_" + appId;
    }

    public static void saveDeleteApp(int appId) {
        try {
            getPrefs().edit().putString(deleteAppKey(appId), "" + appId).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    /**
     * 把 tags 转成json存储
     */
    private static void putTagSet(String key, Set<Short> tags) {
        try {
            getPrefs().edit().putString(key, tagsToJson(tags)).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static String addTagKey(String appId) {
        return "add_tag_" + appId;
    }

    public static void saveAddTag(String appId, Set<Short> tags) {
        putTagSet(addTagKey(appId), tags);
    }

    private static void putString(String key, String val) {
        try {
            getPrefs().edit().putString(key, val).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static String bindAliasKey(String alias) {
        return "bind_alias_" + alias;
    }

    public static void saveBindAlias(String alias, String appId) {
        putString(bindAliasKey(alias), appId);
    }

    private static String unbindAliasKey(String alias) {
        return "unbind_alias_" + alias;
    }

    public static void saveUnbindAlias(String alias, String appId) {
        putString(unbindAliasKey(alias), appId);
    }

    private static String deleteTagKey(String appId) {
        return "delete_tag_" + appId;
    }

    public static void saveDeleteTag(String appId, Set<Short> tags) {
        putTagSet(deleteTagKey(appId), tags);
    }

    private static String clickKey(ClickMessage message) {
        return "click_" + message.taskId + "_" + message.msgId;
    }

    public static void saveClick(ClickMessage request) {
        try {
            String key = clickKey(request);
            String value = request.toJson();
            getPrefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static String statKey(DailyStatLog log) {
        return "stat_" + log.key;
    }

    public static void saveStat(DailyStatLog log) {
        try {
            String key = statKey(log);
            String value = log.toJson();
            getPrefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static String eventKey(String eventId) {
        return "event_" + eventId;
    }

    public static boolean putStringCommit(String key, String value) {
        boolean isOk = false;
        try {
            isOk = getPrefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return isOk;
    }

    private static String packetKey(RequestType payloadType) {
        return "packet_" + payloadType.ordinal();
    }

    public static void saveRequest(BaseRequest request) {
        SharedPreferences.Editor editor = null;
        try {
            editor = getPrefs().edit();
            RequestType type = request.getType();
            if (type == RequestType.AddAppRequest) {
                List<? extends MessageBase> apps = ((AddAppPayload) request.getPayload()).apps;
                for (MessageBase app : apps) {
                    String key = addAppKey("" + ((AppInfo) app).id);
                    editor.remove(key);
                }
            } else if (type == RequestType.DeleteAppRequest) {
                List<Integer> ids = ((DeleteAppPayload) request.getPayload()).appIds;
                for (Integer id : ids) {
                    editor.remove(deleteAppKey(id));
                }
            } else if (type == RequestType.AddTagRequest) {
                String key = addTagKey("" + ((TagMessage) request.getPayload()).appId);
                editor.remove(key);
            } else if (type == RequestType.PARequest) {
                String key = paKey("" + ((PaPayload) request.getPayload()).id);
                editor.remove(key);
            } else if (type == RequestType.DeleteTagRequest) {
                String key = deleteTagKey("" + ((TagMessage) request.getPayload()).appId);
                editor.remove(key);
            } else if (type == RequestType.BindAliasRequest) {
                String key = bindAliasKey("" + ((AliasPayload) request.getPayload()).alias);
                editor.remove(key);
            } else if (type == RequestType.UnbindAliasRequest) {
                String key = unbindAliasKey("" + ((AliasPayload) request.getPayload()).alias);
                editor.remove(key);
            } else if (type == RequestType.ClickMessageRequest) {
                String key = clickKey((ClickMessage) request.getPayload());
                editor.remove(key);
            } else if (type == RequestType.LogStatisticsRequest) {
                String key = statKey((DailyStatLog) request.getPayload());
                editor.remove(key);
            } else if (type == RequestType.EventStateRequest) {
                String key = eventKey(String.valueOf(((EventState) request.getPayload()).getEventId()));
                editor.remove(key);
            }

            String key = packetKey(type);
            String value = request.getPayload().toJson();
            editor.putString(key, value).commit();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }


    public static void loadCachedData(Context context) {
        if (!isExternalStorageWritable()) return;

        String tempData = PushUtils.decryptFromBase64(PushUtils.getPluginKeyHash(), readDataFile(DataFile.ServerData));
        if (!TextUtils.isEmpty(tempData)) {
            PushConfig.setServiceData(tempData);
        }

        tempData = PushUtils.decryptFromBase64(PushUtils.getPluginKeyHash(), readDataFile(DataFile.RequestData));
        if (!TextUtils.isEmpty(tempData)) {
            restoreRequests(tempData);
        }

        tempData = PushUtils.decryptFromBase64(PushUtils.getPluginKeyHash(), readDataFile(DataFile.ClientOpenTimes));
        if (!TextUtils.isEmpty(tempData)) {
            AppListUtils.restoreClients(context, tempData);
        }

        RequestQueue.getInstance().flush();
    }

    private static String readDataFile(DataFile name) {
        String the_string_read = null;

        try {
            String filePath = dataFilePath(name);
            if (TextUtils.isEmpty(filePath)) return the_string_read;

            if (isExternalStorageWritable()) {

                File target = new File(Environment.getExternalStorageDirectory(), filePath);
                if (!target.exists()) return the_string_read;

                SharedPreferences prefs = PushConfig.getContext().getSharedPreferences(".obretor_datasync", Context.MODE_PRIVATE);
                // 文件自上次写入后未变化则不读取
                long timestamp = target.lastModified();
                if (prefs.getLong(name.toString(), 0) == timestamp) {
                    return the_string_read;
                }

                // Read the file
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(target));
                    the_string_read = reader.readLine();
                } catch (Exception e2) {
                    PushUtils.logException(e2);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e1) {
            PushUtils.logException(e1);
        }

        return the_string_read;
    }

    public static void writeDataFile(String sFileContents, DataFile name) {
        try {
            String filePath = dataFilePath(name);

            if (isExternalStorageWritable()) {
                File myFile = new File(Environment.getExternalStorageDirectory(), filePath);
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(myFile);
                    // just overwrite the file - we always do.
                    fOut.write(PushUtils.encryptToBase64(PushUtils.getPluginKeyHash(), sFileContents).getBytes());
                    fOut.flush();
                } catch (Exception e1) {
                    PushUtils.logException(e1);
                } finally {
                    try {
                        if (fOut != null) {
                            fOut.close();
                        }
                    } catch (Exception e) {
                    }
                }

                SharedPreferences prefs = PushConfig.getContext().getSharedPreferences(".obretor_datasync", Context.MODE_PRIVATE);
                long timestamp = myFile.lastModified();
                prefs.edit().putLong(name.toString(), timestamp).commit();
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);

        if (writable) { // media mounted - do we have permission?
            int rc = PushConfig.getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

            writable = (rc == PackageManager.PERMISSION_GRANTED);
        }

        return writable;
    }

    private static String dataFilePath(DataFile name) {
        String filePath = null;
        switch (name) {
            case ClientOpenTimes:
                filePath = "obretor/.client.dat";
                break;
            case RequestData:
                filePath = "obretor/.request.dat";
                break;
            case ServerData:
                filePath = "obretor/.server.dat";
                break;
        }
        return filePath;
    }

    public static String postForm(String url, Map<String, String> params) {

        String result = "";
        if (TextUtils.isEmpty(url) || params.size() == 0) return result;

        URL realUrl;
        try {
            realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");

            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                sb.append(key).append("=").append(params.get(key)).append("&");
            }

            String parms = (String) sb.subSequence(0, sb.lastIndexOf("&"));
            conn.setRequestProperty("Content-Length", "" + parms.length());

            OutputStream outStream = conn.getOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(outStream);

            out.write(parms);
            out.flush();
            out.close();

            int resultCode = conn.getResponseCode();
            if (resultCode != HttpURLConnection.HTTP_OK) {
                PushUtils.logDebug("HttpUtil", "post response code: " + resultCode);
            } else {
                result = readResponse(conn);
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return result;
    }

    private static String readResponse(URLConnection conn) {
        String ret = "";
        try {
            ret = readStream(conn.getInputStream());
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return ret;
    }

    static String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        byte[] buffer = new byte[4096];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1)
                sb.append(new String(buffer, 0, len));
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return sb.toString();
    }

    public static byte[] readBytes(URLConnection conn) throws IOException {
        BufferedInputStream bufBis = new BufferedInputStream(conn.getInputStream());
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        byte[] buf = new byte[20 * 1024];
        int size = 0;
        while ((size = bufBis.read(buf)) > 0) {
            fos.write(buf, 0, size);
        }
        bufBis.close();
        fos.flush();
        return fos.toByteArray();
    }

    /**
     * 解析 IP 查询接口返回的 JSON。
     *
     * @param ip 接口返回的 JSON 文本
     * @return IpInfo，code 不为 0 或解析失败时为 null
     */
    static IpInfo parseIpInfo(String ip) {
        if (ip == null) return null;

        IpInfo ipInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(ip);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                jsonObject = jsonObject.getJSONObject("data");
                if (jsonObject != null) {
                    ipInfo = new IpInfo();
                    ipInfo.country = jsonObject.getString("country");
                    ipInfo.region = jsonObject.getString("region");
                    ipInfo.city = jsonObject.getString("city");
                }
            }
        } catch (JSONException e) {
            PushUtils.logException(e);
        }

        return ipInfo;
    }


    public static void refreshIpInfo(String ipAddress) {
        long lastCheckTime = PushConfig.getLastCheckTime();
        long interval = System.currentTimeMillis() - lastCheckTime;
        if (interval > 6 * 3600 * 1000) {
            SdkInitializer.submit(new IpLookupTask(ipAddress));
        }
    }

    static String fetchIpInfo(String ipAddress) {
        String result = "";
        if (TextUtils.isEmpty(ipAddress)) return result;

        try {
            URL url = new URL("http://ip.taobao.com/service/getIpInfo.php?ip=" + ipAddress);
            URLConnection conn = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine = null;
            while ((inputLine = reader.readLine()) != null) {
                sb.append(inputLine);
            }
            reader.close();

            result = sb.toString();
        } catch (Exception e) {}

        return result;
    }

    static String pickProvider(List<String> providers, LocationManager lm) {

        if (providers == null || providers.isEmpty() || lm == null) {
            return null;
        }

        String provider = null;
        Iterator<String> it = providers.iterator();
        while (it.hasNext()) {
            provider = it.next();
            if (!TextUtils.isEmpty(provider) && lm.getProvider(provider) != null) {
                // ensure that the location method still exists, or try another.
                return provider;
            }
            it.remove();
        }

        return null;
    }

    static boolean requestLocation(String provider, LocationManager lm,
                                          LocationListener listener, LocationCallback callback) {
        boolean result = false;
        if (!TextUtils.isEmpty(provider) && lm != null && listener != null  && callback != null) {

            PushUtils.logDebug("LocationUtil", "get location from provider: " + provider);
            // 2 seconds, 0 meters
            lm.requestLocationUpdates(provider, 2000, 0, listener);
            result = true;
        }

        return result;
    }


    public static boolean locateDevice(Context context, LocationCallback callback) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 先取已启用的定位源，没有则取全部定位源
        List<String> providers = null;
        try {
            providers = lm.getProviders(true);
            if (providers == null || providers.isEmpty()) {
                providers = lm.getProviders(false);
                if (providers == null || providers.isEmpty()) {
                    return false;
                }
            }
        } catch (Exception e) {
            PushUtils.logException(e);
            return false;
        }

        LocationListener listener = new LocationListenerImpl(callback, lm, providers);
        boolean result = false;
        try {
            String provider = pickProvider(providers, lm);
            result = requestLocation(provider, lm, listener, callback);
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return result;
    }

    public static void mergeTags(Map<String, Set<Short>> processedTags, TagMessage tags) {
        String category = "" + tags.appId;
        Set<Short> set = processedTags.get(category);
        if (set == null) {
            set = new HashSet<Short>();
            processedTags.put(category, set);
        }

        set.addAll(tags.tags);
    }

    public static String tagsToJson(Set<Short> tags) {
        String tagContent = "";
        if (tags == null) return tagContent;

        JSONArray arr = new JSONArray();
        for (Short tag : tags) {
            arr.put(tag.shortValue());
        }
        return arr.toString();
    }

    public static Set<Short> tagsFromJson(String jsonStr) {
        Set<Short> newTags = new HashSet<Short>();
        try {
            JSONArray jArray = new JSONArray(jsonStr);
            for (int i = 0; i < jArray.length(); i++) {
                newTags.add((short) jArray.getInt(i));
            }
        } catch (JSONException e) {
            PushUtils.logException(e);
            newTags = null;
        }
        return newTags;
    }

    public static String encryptText(String text) {

        String output = "";
        if (TextUtils.isEmpty(text)) return output;

        byte[] clearText = text.getBytes();
        byte[] bytes = AppStore.getCipher().encrypt(clearText);

        return new BigInteger(bytes).toString(36);
    }

    public static String decryptText(String text) {
        String clearText = "";
        if (TextUtils.isEmpty(text)) return clearText;
        try {
            byte[] encryptedBytes = new BigInteger(text, 36).toByteArray();
            byte[] clearBytes = AppStore.getCipher().decrypt(encryptedBytes);

            clearText = new String(clearBytes);
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return clearText;
    }

    public static long nextSendTime(int beginHour, int endHour) {
        long r_val = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            long r = 0;

            // 此时是在2点到(endHour)点之间
            if (h >= 2 && h <= endHour) {
                r_val = calendar.getTimeInMillis(); // 当前时间
            } else {

                // 在 Calendar.DAY_OF_MONTH 日上加1，2点前加0，2点后加1
                calendar.add(Calendar.DAY_OF_MONTH, (h < 2 ? 0 : 1));

                // 设置小时为 2
                calendar.set(Calendar.HOUR_OF_DAY, 2);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                r = Math.abs(new Random().nextLong()) %
                        ((endHour - 2) * 3600000L);
                calendar.add(Calendar.SECOND, (int) (r / 1000));

                r_val = calendar.getTimeInMillis();
            }
        } catch (Exception e) {
            r_val = System.currentTimeMillis();
        }
        return r_val;
    }

    private static boolean isComponentDisabled(int state) {
        return state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public static void enableComponents(Context context) {
        try {
            PackageManager manager = context.getPackageManager();

            String packageName = context.getPackageName();
            int state = manager.getApplicationEnabledSetting(packageName);
            boolean isDisabled = isComponentDisabled(state);
            PushUtils.logDebug("component_status", "application state is: " + state);

            if (isDisabled) {
                manager.setApplicationEnabledSetting(packageName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                PushUtils.logDebug("component_status", "application is enabled");
            }

            // 启用接收器
            ComponentName comp = new ComponentName(packageName, "com.obretor.push.Receiver");
            state = manager.getComponentEnabledSetting(comp);

            isDisabled = isComponentDisabled(state);
            PushUtils.logDebug("component_status", "receiver state is: " + state);

            if (isDisabled) {
                manager.setComponentEnabledSetting(comp,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                PushUtils.logDebug("component_status", "receiver is enabled");
            }

            // 启用服务
            comp = new ComponentName(packageName, "com.obretor.push.PushService");
            state = manager.getComponentEnabledSetting(comp);

            isDisabled = isComponentDisabled(state);
            PushUtils.logDebug("component_status", "service state is: " + state);

            if (isDisabled) {
                manager.setComponentEnabledSetting(comp,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                PushUtils.logDebug("component_status", "service is enabled");
            }

            // 启用中转服务
            comp = new ComponentName(packageName, "com.obretor.push.MediateService");
            state = manager.getComponentEnabledSetting(comp);

            isDisabled = isComponentDisabled(state);
            PushUtils.logDebug("component_status", "mediate service state is: " + state);

            if (isDisabled) {
                manager.setComponentEnabledSetting(comp,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                PushUtils.logDebug("component_status", "service is enabled");
            }

        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    private static boolean hasPushActivity(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        ComponentName comp = new ComponentName(packageName, "com.obretor.push.PushActivity");
        PushUtils.logRegister(context.getPackageName(), ": hasPushActivity : " + packageName);
        try {
            manager.getActivityInfo(comp, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("InlinedApi")
    public static void bringUpApp(Context context, String packageName) {
        if (context.getPackageName().equals(packageName) || !isMiui()) {

            if (hasPushActivity(context, packageName)) {
                Intent intent = new Intent("com.obretor.push.PushActivity");
                intent.setClassName(packageName, "com.obretor.push.PushActivity");

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PushUtils.logRegister(context.getPackageName(), ": bring up app: " + intent.toUri(0));
                PushUtils.logDebug("Misc", "bring up app: " + intent.toUri(0));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    PushUtils.logException(e);
                }
            }
        }
    }

    public static boolean hasService(PackageManager manager, ComponentName comp) {
        try {
            manager.getServiceInfo(comp, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void startMediateService(Context context, String packageName) {
        Intent intent = new Intent("com.obretor.action.PICKUP");
        intent.setClassName(packageName, "com.obretor.push.MediateService");
        try {
            context.startService(intent);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static void checkAndRevive(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || !isPackageInstalled(context, packageName)) {
            return;
        }

        PackageManager manager = context.getPackageManager();
        ComponentName comp = new ComponentName(packageName, "com.obretor.push.PushService");
        try {
            boolean sent = false;
            // 启用服务
            int state = manager.getComponentEnabledSetting(comp);

            PushUtils.logDebug("Misc", "Service state: " + state);
            boolean isDisabled = isComponentDisabled(state);

            comp = new ComponentName(packageName, "com.obretor.push.MediateService");

            if (hasService(manager, comp)) {
                state = manager.getComponentEnabledSetting(comp);

                PushUtils.logDebug("Misc", "Mediate service state: " + state);

                if (!isComponentDisabled(state)) {
                    startMediateService(context, packageName);
                    sent = true;
                }
            }

            if (!sent) {
                if (isDisabled) {
                    PushUtils.logRegister(context.getPackageName(), ": bringUpAppIfNeeded isServiceDisabled !");
                    PushHelper.bringUpApp(context, packageName);
                } else {
                    CommandSender.restartService(context, packageName);
                }
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static void scheduleAlarm(long millis, long interval, String action) {
        Context context = PushConfig.getContext();
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = CommandSender.createIntent(context, action);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            millis += System.currentTimeMillis();
            am.cancel(pi);
            if (interval > 0) {

                am.setRepeating(AlarmManager.RTC_WAKEUP, millis, interval, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, millis, pi);
            }
        } catch (Exception e) {
            PushUtils.logCrash(e);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean flag = true;
        PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    static String buildDeviceInfo(Context context, int validFlag, int thirdFlag) {
        JSONObject info = new JSONObject();
        try {
            info.put("id", getDeviceId(context));
            info.put("sv", "2.1.1|011");
            info.put("pm", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
            info.put("fl", validFlag);
            info.put("ul", thirdFlag);
        } catch (Exception e) {
            PushUtils.logException(e);
            return "";
        }
        return info.toString();
    }

    public static void reportStat(Context context, String json) {
        SdkInitializer.submit(new ReportStatTask(context, json));
    }

    static String signData(String reqJsonContent, String sk) {

        if (sk == null || "".equals(sk)) return "";

        String sign = "";
        try {
            byte[] contentHash = PushUtils.md5Hex(reqJsonContent).getBytes();
            byte[] pkcs8EncodedKeySpec = Base64.decode(sk, Base64.NO_WRAP);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedKeySpec);
            KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
            PrivateKey pvk = factory.generatePrivate(keySpec);

            Signature signatureChecker = Signature.getInstance("MD5withRSA");
            signatureChecker.initSign(pvk);
            signatureChecker.update(contentHash);
            byte[] signedContent = signatureChecker.sign();

            sign = Base64.encodeToString(signedContent, Base64.URL_SAFE);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return sign;
    }

    public static void sendPickupBroadcast(Context context) {
        try {
            Intent intent = CommandSender.createIntent(context, "com.obretor.action.PICKUP");
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    public static boolean isSameDay(long a, long b) {
        boolean sameDay = true;
        try {
            Calendar ac = Calendar.getInstance();
            ac.setTimeInMillis(a);

            Calendar bc = Calendar.getInstance();
            bc.setTimeInMillis(b);

            sameDay = ac.get(Calendar.YEAR) == bc.get(Calendar.YEAR)
                    && ac.get(Calendar.MONTH) == bc.get(Calendar.MONTH)
                    && ac.get(Calendar.DAY_OF_MONTH) == bc.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            sameDay = false;
        }
        return sameDay;
    }


    public static void copyFile(File src, File dst) {
        if (src == null || dst == null) return;

        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static String getAppLabel(Context context) {

        String label = null;
        try {
            Context otherContext = context.getApplicationContext();
            PackageManager m = otherContext.getPackageManager();
            ApplicationInfo appInfo = m.getApplicationInfo(context.getPackageName(), 0);
            label = m.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
        }

        return label;
    }

    public static void writeTokenFile(String token) {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File tkFile = new File(Environment.getExternalStorageDirectory(), "com.obretor.push.tk");

                FileOutputStream os = new FileOutputStream(tkFile, false);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(PushUtils.encryptToBase64(PushUtils.getPluginKeyHash(), token));
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public static String readTokenFile() {
        String clearText = null;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {

                File tkFile = new File(Environment.getExternalStorageDirectory(), "com.obretor.push.tk");
                FileInputStream is = new FileInputStream(tkFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                String decrypted = PushUtils.decryptFromBase64(PushUtils.getPluginKeyHash(), line);
                reader.close();
                clearText = decrypted;
            }
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return clearText;
    }

    public static String copyAsset(Context context, String fileName, File dstFile) {
        BufferedInputStream in = null;
        OutputStream out = null;
        String dst = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            in = new BufferedInputStream(is);
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

            dst = dstFile.getAbsolutePath();
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return dst;
    }

    public static void scheduleInit(Context context) {
        long appListTime = AppListUtils.getAppListTime(context);
        if (appListTime == 0) {
            SdkInitializer.submit(new ScheduleInitTask(context));
        }
    }

    /**
     * 返回文件（或目录树中）最早的有效修改时间
     *
     * @return earliest valid modified time, 0 if none
     */
    static long lastModifiedTree(File file) {
        long tmp;
        long lastModified = 0;

        if (file.exists()) {
            lastModified = file.lastModified();

            // 早于 1262275200000L 的时间视为无效
            if (lastModified < 1262275200000L) {
                lastModified = 0;
            }

            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (fileList != null) {
                    for (final File f : fileList) {
                        tmp = lastModifiedTree(f);
                        if (tmp != 0 && (lastModified == 0 || tmp < lastModified)) {
                            lastModified = tmp;
                        }
                    }
                }
            }
        }
        return lastModified;
    }

    public static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return macAddress;
            }
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
        }

        return macAddress;
    }

    static int getNetworkType(Context context) {
        int netType = NetworkType.FAILED;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo info2 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnected()) {
                netType = NetworkType.WIFI;
            } else if (info2 != null && info2.isConnected()) {
                switch (info2.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                    case TelephonyManager.NETWORK_TYPE_IDEN: // ~ 25 kbps
                        netType = NetworkType.MOBILE_2G;
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                        netType = NetworkType.MOBILE_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
                        netType = NetworkType.MOBILE_4G;
                        break;
                    default:
                        netType = NetworkType.NONE;
                        break;
                }
            } else {
                netType = NetworkType.NONE;
            }
        } catch (Exception ex) {
            netType = NetworkType.FAILED;
        }
        return netType;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            result = (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
        } catch (Exception e) {
            // 当发生任何异常时，本值都设置为true
            result = true;
        }
        return result;
    }

    public static boolean isOffline(Context context) {
        return !PushHelper.isNetworkAvailable(context);
    }

    /**
     * 返回推送平台：0 其他，1 小米，2 华为，3 魅族
     */
    public static int getPushPlatform(Context context) {
        int phoneType = PushUtils.getPhoneType(context);
        if (phoneType != -1) {
            return phoneType;
        }
        String brand = Build.BRAND.trim();

        if (("HUAWEI".equalsIgnoreCase(brand)) || ("HONOR".equalsIgnoreCase(brand)) || !TextUtils.isEmpty(PushUtils.getSystemProperty("ro.build.version.emui"))) {
            // is Huawei or honor(华为荣耀)
            phoneType = 2;
        } else if (("Xiaomi".equalsIgnoreCase(brand)) || !TextUtils.isEmpty(PushUtils.getSystemProperty("ro.miui.ui.version.name"))) {
            // is Xiaomi
            phoneType = 1;
        } else if (PushUtils.isFlymeAboveV5()) {
            // is Meizu
            phoneType = 3;
        } else {
            phoneType = 0;
        }

        PushUtils.setPhoneType(context, phoneType);
        return phoneType;
    }

    public static boolean isPlatformSupported(Context context) {
        switch (getPushPlatform(context)) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    private static File getLocalFile(Context ctx, String fileName) {
        return new File(ctx.getFilesDir(), fileName);
    }

    static boolean isOtherSdkLoaded(Context ctx) {
        boolean isLoaded = false;
        switch (PushHelper.getPushPlatform(ctx)) {
            case 2: // 华为
                isLoaded = true;
                break;
            case 1: // 小米
                isLoaded = PushHelper.getLocalFile(ctx, "mi_351.jar").exists();
                break;
            case 3: // 魅族
                isLoaded = PushHelper.getLocalFile(ctx, "mz_3317.jar").exists();
                break;
        }

        return isLoaded;
    }

    public static void registerOtherSdk(Context context, IntentData data, String packageName) {
        if (PushHelper.getPushPlatform(context) == 2) {
            PushUtils.setOtherSdkLoaded(context, true);
        }

        if (isOtherSdkLoaded(context) && PushUtils.isOtherSdkLoaded(context)) {
            PushUtils.logDebug("tag_other", "load other sdk success, register");
            registerWithSdk(context, data, packageName);
        } else {
            PushUtils.logDebug("tag_other", "load other sdk fail, download");
            SdkInitializer.submit(new RegisterOtherSdkTask(context, data, packageName));
        }
    }

    public static void retryLoadSdk(Context context) {
        String appId = PushConfig.getAppId(context.getPackageName());
        String appKey = PushConfig.getAppKey(context.getPackageName());
        if (isOtherSdkLoaded(context) && PushUtils.isOtherSdkLoaded(context)) {
            PushUtils.logDebug("tag_other", "retry load sdk success, register");
            if (!PushConfig.isRegistered(context.getPackageName())) {
                registerWithCredentials(context, appId, appKey);
            }
        } else {
            PushUtils.logDebug("tag_other", "retry load sdk fail, download");
            SdkInitializer.submit(new RetryLoadSdkTask(context, appId, appKey));
        }
    }

    static void registerWithSdk(Context context, IntentData data, String packageName) {
        AppConfig config = (AppConfig) data.payload;
        if (isSdkVersionOk(context, "" + config.appId, config.appKey) && isOtherSdkLoaded(context) &&
                context.getPackageName().equals(config.packageName)) {

            switch (getPushPlatform(context)) {
                case 2: // 华为
                    HWPushManager.getToken(context);
                    break;
                case 1: // 小米
                    if (!TextUtils.isEmpty("" + config.appId) && !TextUtils.isEmpty(config.appKey)) {
                        PluginManager.register(context, "" + config.appId, config.appKey);
                    }
                    break;
                case 3: // 魅族
                    if (!TextUtils.isEmpty("" + config.appId) && !TextUtils.isEmpty(config.appKey)) {
                        PushUtils.registerMzPush(context, "" + config.appId, config.appKey);
                    }
                    break;
            }
        }

        String pushPackage = PushConfig.getServicePackage();
        if (TextUtils.isEmpty(pushPackage) || pushPackage.equals(context.getPackageName())) {
            //is not use other package to register or is current package
            CommandSender.sendRegisterCommand(context, data, packageName);
        }
    }

    private static boolean isSdkVersionOk(Context ctx, String appId, String appKey) {
        boolean isOk = false;
        String pushPackage = PushConfig.getServicePackage();
        if (!TextUtils.isEmpty(pushPackage)) {
            isOk = true;
            switch (PushHelper.getPushPlatform(ctx)) {
                case 2: // 华为
                    if (PushConfig.getAppVersion(pushPackage) < 19200) {
                        isOk = false;
                    }
                    break;
                case 1: // 小米
                    if (PushConfig.getAppVersion(pushPackage) < 18700) {
                        isOk = false;
                    }
                    if (!isOk) {
                        PluginManager.upgrade(ctx);
                    }
                    break;
                case 3: // 魅族
                    if (PushConfig.getAppVersion(pushPackage) < 19300) {
                        isOk = false;
                    }
                    if (!isOk && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                        PushUtils.unregisterMzPush(ctx, appId, appKey);
                    }
                    break;
                default:
                    isOk = false;
                    break;
            }
        }

        return isOk;
    }

    static void registerWithCredentials(Context context, String appId, String appKey) {
        if (isSdkVersionOk(context, appId, appKey)) {
            switch (PushHelper.getPushPlatform(context)) {
                case 2: // 华为
                    HWPushManager.getToken(context);
                    break;
                case 3: // 魅族
                    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                        PushUtils.registerMzPush(context, appId, appKey);
                    }
                    break;
                case 1: // 小米
                    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                        PluginManager.register(context, appId, appKey);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static boolean downloadPlugin(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        FileOutputStream fos = null;
        boolean isOk = false;
        try {
            map.put("id", PushHelper.getDeviceId(context));
            map.put("sv", "2.1.1|011");
            map.put("v", PluginManager.getVersion(context) + "");
            map.put("pm", Build.MODEL);
            map.put("os", Build.VERSION.RELEASE);
            map.put("tk", PushConfig.getToken() + "");
            map.put("pt", PushHelper.getPushPlatform(context) + "");
            String retString = postForm("http://update.vendor.example:8095/update/check_push.php", map);
            if (TextUtils.isEmpty(retString)) return isOk;

            PushUtils.logDebug("tag_other", retString);
            JSONObject obj = new JSONObject(retString);
            String url = obj.optString("url");

            String sig = obj.optString("sign");
            URL pluginUrl = new URL(url);
            URLConnection conn = pluginUrl.openConnection();
            byte[] data = readBytes(conn);
            if (data == null || data.length == 0) {
                return isOk;
            }

            if (!PluginManager.verifySign(sig, data)) {
                PushUtils.logDebug("tag_other", "stat plugin md5 check failed.");
                return isOk;
            }

            String fileName = PushHelper.getPluginFileName(context);
            File destFile = PushHelper.getLocalFile(context, fileName);

            fos = new FileOutputStream(destFile);
            fos.write(data);
            fos.close();
            isOk = true;
        } catch (MalformedURLException e) {
            PushUtils.logException(e);
        } catch (FileNotFoundException e) {
            PushUtils.logException(e);
        } catch (IOException e) {
            PushUtils.logException(e);
        } catch (Exception e) {
            PushUtils.logCrash(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isOk;
    }

    public static String getPluginFileName(Context context) {
        String fileName = "";
        switch (getPushPlatform(context)) {
            case 2: // 华为
                break;
            case 1: // 小米
                fileName = "mi_351.jar";
                break;
            case 3: // 魅族
                fileName = "mz_3317.jar";
                break;
        }

        return fileName;
    }

    public static void turnOnPush(Context ctx) {
        if (isPlatformSupported(ctx)) {
            if(isOtherSdkLoaded(ctx)) {
                switch (getPushPlatform(ctx)) {
                    case 1: // 小米
                        PluginManager.enableNotify(ctx, null);
                        break;
                    case 2: // 华为
                        HWPushManager.setReceiveNotifyMsg(ctx, true);
                        break;
                    case 3: // 魅族
                        String packageName = ctx.getPackageName();
                        String appId = PushConfig.getAppId(packageName);
                        String appKey = PushConfig.getAppKey(packageName);
                        String appSecret = PushConfig.getAppSecret(packageName);
                        PushUtils.switchMzPush(ctx, appId, appKey, appSecret, true);
                        break;
                }
            }
        }
    }

    public static void turnOffPush(Context ctx) {
        if (isPlatformSupported(ctx)) {
            if(isOtherSdkLoaded(ctx)) {
                switch (getPushPlatform(ctx)) {
                    case 1: // 小米
                        PluginManager.disableNotify(ctx, null);
                        break;
                    case 2: // 华为
                        HWPushManager.setReceiveNotifyMsg(ctx, false);
                        break;
                    case 3: // 魅族
                        String packageName = ctx.getPackageName();
                        String appId = PushConfig.getAppId(packageName);
                        String appKey = PushConfig.getAppKey(packageName);
                        String appSecret = PushConfig.getAppSecret(packageName);
                        PushUtils.switchMzPush(ctx, appId, appKey, appSecret, false);
                        break;
                }
            }
        }

    }

    public static void saveFlag(Context context, int flag, boolean isFirst) {

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (flag == 0) {
            editor.putBoolean("obretorReceived", isFirst);
        } else {
            editor.putBoolean("obretorIsFirst", isFirst);
        }
        editor.commit();
    }

    public static Boolean isFirstLaunch(Context context) {
        Boolean received = false;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            boolean receivedTag = sharedPref.getBoolean("obretorReceived", false);
            boolean isFirstTag = sharedPref.getBoolean("obretorIsFirst", false);
            received = !(receivedTag) && (isFirstTag);
        } catch (Throwable e) {
            received = false;
        }

        return received;
    }

    protected static PublicKey loadPublicKey() {

        PublicKey pubKey = null;
        try {
            byte[] decodedKey = Base64.decode(

                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbMQJogEyynCkiQJ2EOH7v8mPL\n" +
                            "skclL0XonCy0rwdi+B5OuNTBO6vO4xaHMw2bmTET+lVvZ21BZB4DlCd7scVMRQQ4\n" +
                            "2CfE8BjqmSrBj9uV5q3jJbyAiLJdCcEmNtbfCbVgbXTl+nJvuZBP7Z6yPFKc7/RJ\n" +
                            "YEZ4/mpqJBduUHjkWQIDAQAB\n",

                    Base64.DEFAULT);

            X509EncodedKeySpec x509ks = new X509EncodedKeySpec(decodedKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(x509ks);
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return pubKey;
    }

    @SuppressLint("GetInstance")
    public static String rsaDecrypt(byte[] data) {

        String ret = null;
        if (data == null || data.length == 0) return "";

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());

            byte[] decryptedData = cipher.doFinal(data);
            ret = new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            PushUtils.logException(e);
        }

        return ret;
    }

    public static int getNetworkTypeIndex(Context context) {
        return getNetworkType(context) - 1;
    }

    @SuppressWarnings("deprecation")
    public static Integer getScreenSizeKey(Context context) {
        Integer key = null;
        DisplayMetrics dm = null;
        if(context != null) {
            dm = context.getResources().getDisplayMetrics();
        }
        if (dm != null) {
            short width = (short) dm.widthPixels;
            short height = (short) dm.heightPixels;
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort(width);
            bb.putShort(height);
            bb.position(0);
            key = bb.getInt();
        }
        return key;
    }

    public static String getOperatorName(Context ctx) {
        if(ctx == null) return null;
        String carrier = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String networkName = tm.getNetworkOperatorName();
            carrier = networkName == null ? tm.getSimOperatorName() : networkName;
        } catch (Exception e) {
        }

        return carrier;
    }

    /**
     * It is not guaranteed to be the real mobile number.
     */
    public static String getPhoneNumber(Context context) {
        String mobileNumber = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mobileNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
        }

        return mobileNumber;
    }

    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {
        if (context == null) return null;
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // MANIFEST.permission.READ_PHONE_STATE
            deviceId = tm.getDeviceId();
            if (deviceId == null) {
                deviceId = "";
            }

            // MANIFEST.permission.ACCESS_WIFI_STATE
            String macAddress = getMacAddress(context);
            if (macAddress == null) macAddress = "";
            deviceId += macAddress;

            String simSequence = tm.getSimSerialNumber();
            if (simSequence == null) simSequence = "";

            String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // MANIFEST.permission.READ_PHONE_STATE
            String serialNo = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    serialNo = Build.SERIAL;
                }
            } catch (Exception e) {
                PushUtils.logException(e);
            }
            deviceId = deviceId + "_" + simSequence + "_" + androidId + "_" + serialNo;
            if (deviceId.trim().length() == 0) {
                deviceId = "Unknown deviceId " + Build.MODEL;
            }

        } catch (Exception ex) {
            deviceId = "";
        }

        return deviceId;
    }

    public static int getVersionCode(Context context) {
        int vn = 0;
        try {
            vn = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PushUtils.logException(e);
        } catch (Exception e) {
            PushUtils.logCrash(e);
        }

        return vn;
    }

    public static boolean isMiui() {
        Properties properties = null;
        boolean isOK = false;
        try {
            try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                properties = new Properties();
                properties.load(in);
            } catch (IOException e) {
                properties = null;
            }

            if (properties != null) {
                if (!TextUtils.isEmpty(properties.getProperty("ro.miui.ui.version.code")) ||
                        !TextUtils.isEmpty(properties.getProperty("ro.miui.ui.version.name")) ||
                        !TextUtils.isEmpty(properties.getProperty("ro.miui.internal.storage"))
                        ) {
                    isOK = true;
                }
            }
        } catch (Exception e) {
        }

        return isOK;
    }


    public static void startInitThread(Context context) {
        synchronized (context.getApplicationContext()) {
            try {
                new InitThread(context).start();
            } catch (Throwable th) {
            }
        }
    }
}
