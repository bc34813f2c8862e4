package io.garleren.sdk.network;

public class GLResponse {
    //  The answer, read into the request's response class
    public Object responseObject;
}
