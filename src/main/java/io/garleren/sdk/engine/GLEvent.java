package io.garleren.sdk.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The caller's callback for audience tags.
 */
public interface GLEvent {
    void garlerenTagsUpdated(HashMap<String, ArrayList<String>> tags);

    void tagsUpdateError(int statusCode, String statusMessage);
}
