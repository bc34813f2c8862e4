/*
 * Keeps the SDK's state under fixed keys in its own private preferences file, apart from the app's
 * file: the last audience update time, the audience tag map as JSON, the service URL and the
 * advertising ID settings. Every method opens the file again through prefs, so callers only need a
 * Context. Saves use apply, which updates the in-memory values at once and writes them to disk
 * later, so a read right after a save sees the new value.
 */
package io.garleren.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The SDK's own preferences file.
 */
public class GLSharedPreferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("io.garleren.sdk.preferences", Context.MODE_PRIVATE);
    }

    //  The epoch when never set
    public static Date getLastAudienceUpdateDate(Context context) {
        return new Date(prefs(context).getLong("lastAudienceUpdate", 0));
    }

    public static void setLastAudienceUpdateDate(Context context, Date date) {
        prefs(context).edit().putLong("lastAudienceUpdate", date.getTime()).apply();
    }

    //  Null when never saved
    public static HashMap<String, ArrayList<String>> getAudienceResponseMap(Context context) {
        String json = prefs(context).getString("audienceResponseMap", null);
        if (json == null) {
            return null;
        }
        // The TypeToken keeps the generic type, so the values come back as string lists and the
        // map equals the one that was saved.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType());
    }

    public static void saveAudienceResponseMap(Context context, HashMap<String, ArrayList<String>> map) {
        prefs(context).edit().putString("audienceResponseMap", new Gson().toJson(map)).apply();
    }

    public static String getServiceURL(Context context) {
        // Null until first saved, and GLEndPoints then falls back to its default URL.
        return prefs(context).getString("serviceURL", null);
    }

    public static void saveServiceURL(Context context, String serviceURL) {
        prefs(context).edit().putString("serviceURL", serviceURL).apply();
    }

    public static String getAdvertId(Context context) {
        return prefs(context).getString("advertId", null);
    }

    public static void saveAdvertId(Context context, String advertId) {
        prefs(context).edit().putString("advertId", advertId).apply();
    }

    public static boolean getAdvertIdEnabled(Context context) {
        // Reads false when nothing was ever saved.
        return prefs(context).getBoolean("advertIdEnabled", false);
    }

    public static void saveAdvertIdEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("advertIdEnabled", enabled).apply();
    }
}
