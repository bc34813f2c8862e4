/*
 * GLPostReqAsync calls one of these once, on success or on failure.
 */
package io.garleren.sdk.network;

public interface GLRequestDone {
    void GLRequestSuccess(GLResponse response);

    void GLRequestFailed(int statusCode, String statusMessage);
}
