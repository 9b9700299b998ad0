package androidx.core.app;

import android.app.Activity;
import android.content.Context;

/** Test probe under the AndroidX name that PushSdkApiImpl looks up: checks as Android does and counts the requests. */
public class ActivityCompat {
    public static int requests;

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        requests++;
    }
}
