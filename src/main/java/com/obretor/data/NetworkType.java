package com.obretor.data;

/** Network kinds of PushHelper.getNetworkType; the login index is the value minus one (FAILED = -1). */
public class NetworkType {
    public static final int FAILED = 0;
    public static final int NONE = 1;
    public static final int WIFI = 2;
    public static final int MOBILE_2G = 3;
    public static final int MOBILE_3G = 4;
    public static final int MOBILE_4G = 5;
}
