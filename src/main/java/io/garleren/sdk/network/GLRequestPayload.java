/*
 * Copies device settings from GLSystemInformation at construction, and the other fields start
 * unset. Gson leaves out null fields by default, so boxed fields are sent only when set, while
 * primitives such as decimals are always sent, as 0 when unset.
 */
package io.garleren.sdk.network;

import android.content.Context;

import io.garleren.sdk.utils.GLSystemInformation;

/**
 * What the SDK tells the server; fields left null are not sent.
 */
public class GLRequestPayload {
    public int decimals;
    public Long ftime;
    public Double lat;
    public Double lon;
    public String advertId;
    public boolean advertIdEnabled;
    public String deviceName;
    public Integer connectionType;
    public boolean locationEnabled;
    public String apiVersion;

    public GLRequestPayload(Context context) {
        advertId = GLSystemInformation.advertId;
        advertIdEnabled = GLSystemInformation.advertIdEnabled;
        deviceName = GLSystemInformation.getDeviceName();
        // connectionType stays null, and so is not sent, unless network tracking is on.
        if (GLSystemInformation.trackNetworkInfo) {
            connectionType = GLSystemInformation.getConnectionType(context);
        }
        locationEnabled = GLSystemInformation.locationEnabled;
        apiVersion = GLSystemInformation.getApiVersion();
    }
}
