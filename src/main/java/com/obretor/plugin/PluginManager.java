/*
 * Manages vendor push plug-ins stored as jar files in the app's files directory, and a stat patch
 * record kept in separate preferences. loadPlugins picks the Xiaomi or Meizu plug-in from
 * PushHelper.getPushPlatform, loads its class through a DexClassLoader and records whether that
 * worked. A class that loads is cached and reused. register, enableNotify, disableNotify and
 * upgrade call static methods of the Xiaomi class by reflection and do nothing when it can't be
 * loaded.
 */
package com.obretor.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;

import java.io.File;

import dalvik.system.DexClassLoader;

/** Vendor push plug-ins in files/ (Xiaomi mi_351.jar, Meizu mz_3317.jar) and the stat patch info. */
public class PluginManager {
    private static final String MI_PLUGIN = "mi_351.jar";
    private static final String MZ_PLUGIN = "mz_3317.jar";
    private static final String MI_CLASS = "com.obretor.plugin.mi.MiPushPlugin";
    private static final String MZ_CLASS = "com.obretor.plugin.mz.MzPushPlugin";

    private static Class<?> miPushClass;
    private static Class<?> mzPushClass;

    /**
     * The patch record has its own preferences file. Version 0 and a null path or md5 mean no
     * patch is recorded.
     */
    private static SharedPreferences getPatchInfo(Context context) {
        return context.getSharedPreferences("com.obretor.plugin.patch", Context.MODE_PRIVATE);
    }

    public static int getPatchVersion(Context context) {
        return getPatchInfo(context).getInt("version", 0);
    }

    public static String getPatchPath(Context context) {
        return getPatchInfo(context).getString("path", null);
    }

    public static String getPatchMd5(Context context) {
        return getPatchInfo(context).getString("md5", null);
    }

    /**
     * Deletes the patch file first. Then commit() clears every key synchronously, so
     * getPatchVersion returns 0 afterwards.
     */
    public static void clearPatch(Context context) {
        String path = getPatchPath(context);
        if (path != null) {
            new File(path).delete();
        }
        getPatchInfo(context).edit().clear().commit();
    }

    /** Version of the vendor plug-in in files/ (351 for mi_351.jar), 0 when there is none. */
    public static int getVersion(Context context) {
        String fileName = PushHelper.getPluginFileName(context);
        if (TextUtils.isEmpty(fileName) || !new File(context.getFilesDir(), fileName).exists()) {
            return 0;
        }
        // Keeps only the digits of the file name, so mi_351.jar gives 351. A name with no digits
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(fileName.replaceAll("\\D", ""));
    }

    /** sig: Base64 of the RSA-encrypted MD5 of data, as the update server sends it. */
    public static boolean verifySign(String sig, byte[] data) {
        // Base64-decodes sig and RSA-decrypts it through PushHelper. The result is compared
        // case-insensitively with the hex MD5 of data, and a null decryption result fails the
        // check.
        String md5 = PushHelper.rsaDecrypt(Base64.decode(sig, Base64.DEFAULT));
        return md5 != null && md5.equalsIgnoreCase(PushUtils.md5HexBytes(data));
    }

    public static void loadPlugins(Context context) {
        boolean loaded;
        // Platform 1 loads the Xiaomi class and platform 3 the Meizu class. Any other value
        // returns without logging or setting the loaded flag.
        switch (PushHelper.getPushPlatform(context)) {
            case 1:
                loaded = loadMiPushClass(context) != null;
                break;
            case 3:
                loaded = loadMzPushClass(context) != null;
                break;
            default:
                return;
        }
        PushUtils.logDebug("tag_other", loaded ? "plugin loaded" : "plugin not loaded");
        PushUtils.setOtherSdkLoaded(context, loaded);
    }

    /**
     * A null result is not cached, so a later call retries, for example once the jar exists in
     * files/.
     */
    public static synchronized Class<?> loadMzPushClass(Context context) {
        if (mzPushClass == null) {
            mzPushClass = loadPluginClass(context, MZ_PLUGIN, MZ_CLASS);
        }
        return mzPushClass;
    }

    private static synchronized Class<?> loadMiPushClass(Context context) {
        if (miPushClass == null) {
            miPushClass = loadPluginClass(context, MI_PLUGIN, MI_CLASS);
        }
        return miPushClass;
    }

    private static Class<?> loadPluginClass(Context context, String fileName, String className) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return null;
        try {
            // Optimized dex output goes to the cache directory. The app's class loader is the
            // parent, so plug-in code resolves the app's classes through it.
            ClassLoader loader = new DexClassLoader(file.getAbsolutePath(),
                    context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
            // Any exception, such as a bad jar or a missing class, is logged and yields null.
            return loader.loadClass(className);
        } catch (Exception e) {
            PushUtils.logException(e);
        }
        return null;
    }

    private static void invokeMiPush(Context context, String method, Class[] argTypes, Object[] args) {
        Class<?> miClass = loadMiPushClass(context);
        if (miClass != null) {
            // argTypes must match the plug-in's static method, for example register(Context,
            // String, String).
            PushUtils.invokeStaticMethod(miClass, method, argTypes, args);
        }
    }

    public static void register(Context context, String appId, String appKey) {
        invokeMiPush(context, "register", new Class[]{Context.class, String.class, String.class},
                new Object[]{context, appId, appKey});
    }

    public static void enableNotify(Context context, Object arg) {
        invokeMiPush(context, "enableNotify", new Class[]{Context.class, Object.class}, new Object[]{context, arg});
    }

    public static void disableNotify(Context context, Object arg) {
        invokeMiPush(context, "disableNotify", new Class[]{Context.class, Object.class}, new Object[]{context, arg});
    }

    public static void upgrade(Context context) {
        invokeMiPush(context, "upgrade", new Class[]{Context.class}, new Object[]{context});
    }
}
