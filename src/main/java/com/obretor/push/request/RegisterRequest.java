/*
 * Builds the register command body (command code 1) from the device id, the stored app list and
 * device details, and throws when there are no apps to register.
 */
package com.obretor.push.request;

import android.os.Build;
import android.text.TextUtils;

import com.obretor.data.PushHelper;
import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;

final class RegisterRequest extends BaseRequest {
    @Override
    protected final void buildBody(final Object request) {
        super.setCommand((short) 1);
        message = new RegisterBody();
        RegisterBody body = (RegisterBody) message;
        body.deviceId = PushHelper.getDeviceId(PushConfig.getContext());
        // The stored list is sent as it is, without the encoding and version filtering that login
        // applies.
        body.apps = PushConfig.getAppList();
        if (body.apps == null || body.apps.isEmpty()) {
            throw new RuntimeException("Cannot register, app list is empty!");
        }
        body.operator = PushHelper.getOperatorName(PushConfig.getContext());
        body.osVersion = android.os.Build.VERSION.RELEASE;
        body.brand = Build.BRAND.trim();
        body.model = Build.MODEL;
        body.sdkVersionName = "2.1.1|011";
        body.screenSize = PushHelper.getScreenSizeKey(PushConfig.getContext());
        // The token file is optional. An empty read leaves tokenDelta unset, and text that is not
        // a valid long is logged and ignored rather than failing the registration.
        String tokenDeltaStr = PushHelper.readTokenFile();
        if (!TextUtils.isEmpty(tokenDeltaStr)) {
            try {
                body.tokenDelta = Long.parseLong(tokenDeltaStr);
            } catch (Exception e1) {
                PushUtils.logException(e1);
            }
        }
    }

    @Override
    public final RequestType getType() {
        return RequestType.RegisterRequest;
    }


    @Override
    final int getVersion() {
        return getProtocolVersion();
    }

    @Override
    protected final MessageBase createEmptyBody() {
        return new RegisterBody();
    }
}
