package io.garleren.sdk.network;

import android.content.Context;

import io.garleren.sdk.utils.GLSharedPreferences;

public class GLEndPoints {
    private static final String DEFAULT_URL = "https://api.garleren.io";

    //  The service URL that the server last gave, else the default
    public static String baseURL(Context context) {
        String serviceUrl = GLSharedPreferences.getServiceURL(context);
        return serviceUrl != null ? serviceUrl : DEFAULT_URL;
    }
}
