/*
 * Holds the register body's fields; MessageBase writes each public one by name and leaves out null
 * ones, such as an unset screenSize.
 */
package com.obretor.push.request;

import java.util.ArrayList;

/** Body of the register request (command 1). */
class RegisterBody extends MessageBase {
    public String deviceId;
    public ArrayList<MessageBase> apps;
    public String operator;
    public String osVersion;
    public String brand;
    public String model;
    public String sdkVersionName;
    public Integer screenSize;
    public long tokenDelta;
}
