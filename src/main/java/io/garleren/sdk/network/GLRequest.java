/*
 * One POST for GLPostReqAsync: the JSON payload, the target URL and the class its answer is read
 * into.
 */
package io.garleren.sdk.network;

public class GLRequest {
    public GLRequestPayload payload;
    public String url;
    public Class<?> responseClass;

    public GLRequest(GLRequestPayload payload, String url, Class<?> responseClass) {
        this.payload = payload;
        this.url = url;
        this.responseClass = responseClass;
    }
}
