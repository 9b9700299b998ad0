package com.obretor.push.protocol;

/** Where the device's IP address is. */
public class IpInfo {
    public String country;
    public String region;
    public String city;
}
