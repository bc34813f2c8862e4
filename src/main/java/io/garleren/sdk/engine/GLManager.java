package io.garleren.sdk.engine;

public class GLManager {
    //  For testing only: every getAudiences call then asks the server
    public static boolean disableCaching = false;
}
