/*
 * The audience server's reply: each tag name mapped to its values, plus a service URL that has
 * only a getter.
 */
package io.garleren.sdk.audience;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audience server's answer.
 */
public class GLUserTags {
    public HashMap<String, ArrayList<String>> mapping;
    private String serviceUrl;

    public String getServiceUrl() {
        return serviceUrl;
    }
}
