/*
 * Fetches audience tag mappings for the device and passes them to a GLEvent callback. If caching
 * is on and the last successful update is recent enough, it uses the stored map instead of the
 * network. Otherwise getAudiences builds a payload, adding location rounded to the requested
 * number of decimals when one is given, and posts it asynchronously to the audience endpoint. A
 * non-empty returned map goes to the callback and is then saved with the current date, and any
 * service URL in the response is saved as well.
 */
package io.garleren.sdk.audience;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.network.GLEndPoints;
import io.garleren.sdk.network.GLPostReqAsync;
import io.garleren.sdk.network.GLRequest;
import io.garleren.sdk.network.GLRequestDone;
import io.garleren.sdk.network.GLRequestPayload;
import io.garleren.sdk.network.GLResponse;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GLAudienceManager {

    private String apiToken;
    private int tagCacheExpireSeconds;

    public GLAudienceManager(String apiToken, int maxTagFrequency) {
        this.apiToken = apiToken;
        // The cache window is capped at 90 seconds: 300 gives 90 and 30 gives 30, while zero or a
        // negative value means a cached map is never used.
        this.tagCacheExpireSeconds = Math.min(maxTagFrequency, 90);
    }

    /**
     * Rounds to n decimal places by scaling, rounding and scaling back: 59.33467 with n 2 becomes
     * round(5933.467) = 5933, then 59.33.
     */
    private static double roundToN(double value, int n) {
        double scale = Math.pow(10.0, n);
        return Math.round(value * scale) / scale;
    }

    public void getAudiences(final Context context, final Location loc, final GLEvent callback, final int decimals) {
        // With no callback there is nowhere to deliver tags, so neither the cache nor the network
        // is touched.
        if (callback == null) {
            return;
        }

        long millis = new Date().getTime() - GLSharedPreferences.getLastAudienceUpdateDate(context).getTime();
        if (GLManager.disableCaching) {
            Log.d("GarlerenSDK", "#Caching disabled, please enable for production - Garleren");
        }

        // millis > 0 rejects a stored date later than now, which forces a fetch. With a 90 second
        // window, an update 45 seconds ago is served from the cache.
        if (!GLManager.disableCaching  && millis > 0 && TimeUnit.MILLISECONDS.toSeconds(millis) < tagCacheExpireSeconds) {
            //  Restore cached data
            HashMap<String, ArrayList<String>> tempMap = GLSharedPreferences.getAudienceResponseMap(context);
            // If no map was stored, control falls through to a network fetch.
            if (tempMap != null) {
                //  Use last tag update
                callback.garlerenTagsUpdated(tempMap);
                return;
            }
        }

        //  Get new data
        GLRequestPayload payload = new GLRequestPayload(context);
        // The payload carries decimals even when no location is given.
        payload.decimals = decimals;
        if (loc != null) {
            payload.ftime = loc.getTime();
            payload.lat = roundToN(loc.getLatitude(), decimals);
            payload.lon = roundToN(loc.getLongitude(), decimals);
        }

        // Passing GLUserTags.class here is what lets the success handler cast responseObject to
        // GLUserTags.
        final GLRequest request = new GLRequest(payload, GLEndPoints.baseURL(context) + "/audience/", GLUserTags.class);
        GLRequest[] requests = new GLRequest[] {request};
        GLPostReqAsync matchCallAsync = new GLPostReqAsync(apiToken, new GLRequestDone() {
            @Override
            public void GLRequestSuccess(GLResponse response) {
                if (response.responseObject != null) {
                    GLUserTags glResponse = (GLUserTags)response.responseObject;
                    // An empty or missing map is neither delivered nor stored, and the last-update
                    // date stays as it was.
                    if (glResponse.mapping != null && glResponse.mapping.size() > 0) {
                        callback.garlerenTagsUpdated(glResponse.mapping);

                        //  Set last update
                        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date());

                        //  Save map
                        GLSharedPreferences.saveAudienceResponseMap(context, glResponse.mapping);
                    }
                    if (glResponse.getServiceUrl() != null) {
                        GLSharedPreferences.saveServiceURL(context, glResponse.getServiceUrl());
                    }
                }
            }

            @Override
            public void GLRequestFailed(int statusCode, String statusMessage) {
                // Failures go to the callback and leave the stored map and date unchanged.
                Log.d("GarlerenSDK", statusMessage);
                callback.tagsUpdateError(statusCode, statusMessage);
            }
        });
        matchCallAsync.execute(requests);

    }
}
