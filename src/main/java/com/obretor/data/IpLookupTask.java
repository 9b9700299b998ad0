package com.obretor.data;

import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;
import com.obretor.push.protocol.IpInfo;

/** Looks up where the device's IP address is and hands it to the stat plug-in. */
class IpLookupTask implements Runnable {
    private final String ipAddress;

    IpLookupTask(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public void run() {
        IpInfo info = PushHelper.parseIpInfo(PushHelper.fetchIpInfo(ipAddress));
        if (info != null) {
            PushUtils.setLocation(PushConfig.getContext(), info.country + "," + info.region + "," + info.city);
        }
        PushConfig.setLastCheckTime(System.currentTimeMillis());
    }
}
