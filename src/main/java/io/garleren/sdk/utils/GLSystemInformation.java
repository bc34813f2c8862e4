/*
 * Keeps device and tracking state in static fields and offers helpers for the device name, Android
 * ID, connection type and location permission. initSettings stores the tracking flags and then
 * starts a background thread. That thread loads the stored advertising ID and its enabled flag,
 * works out locationEnabled, and asks the Play services advertising ID client for live values.
 * getAdIdThreadFinished then sets and saves those values, and an explicit trackId always wins as
 * the ID. Callers that read the fields right after initSettings may still see the values from
 * before the thread ends.
 */
package io.garleren.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GLSystemInformation {
    public static boolean trackCarrierInfo    = true;
    public static boolean trackBatteryInfo    = true;
    public static boolean trackNetworkInfo    = true;
    public static String advertId;
    public static boolean advertIdEnabled;
    public static boolean locationEnabled;

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: "Google"/"Pixel 7" gives "Google Pixel 7", and
        // "samsung"/"samsung SM-X" gives "Samsung SM-X".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isGenerallySupported() {
        return true;
    }

    public static String getApiVersion() {
        return "3.3.2";
    }

    /**
     * Null or empty input gives "", and otherwise only the first character is upper-cased.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns 500 once an advertising ID is known and 1000 otherwise.
     */
    public static int advertIdDelay() {

        if(advertId != null) {
            return 500;
        } else {
            return 1000;
        }
    }

    public static void initSettings(final Context context, final String trackId, boolean trackCarrierInfo,
                                    boolean trackBatteryInfo, boolean trackNetworkInfo) {
        GLSystemInformation.trackCarrierInfo = trackCarrierInfo;
        GLSystemInformation.trackBatteryInfo = trackBatteryInfo;
        GLSystemInformation.trackNetworkInfo = trackNetworkInfo;

        // Setting this before the thread starts means callers see the given trackId at once.
        if(trackId != null) {
            advertId = trackId;
        }

        new Thread(new Runnable() {
            public void run() {
                if(trackId!= null) {
                    advertId = trackId;
                } else {
                    // The saved ID is used until the live lookup below completes.
                    advertId = GLSharedPreferences.getAdvertId(context);
                }

                advertIdEnabled = GLSharedPreferences.getAdvertIdEnabled(context);
                // Location counts as enabled only when the system setting is on and a location
                // permission is granted. isLocationEnabled also writes this field itself.
                locationEnabled = isLocationEnabled(context) && hasLocationPermission(context);
                AdvertisingIdClient.Info adInfo = null;
                // getAdvertisingIdInfo blocks and may not run on the main thread, which is why it
                // runs here. Any exception leaves adInfo null.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (Exception e) {

                }
                getAdIdThreadFinished(adInfo, context, trackId);
            }
        }).start();
    }

    /**
     * With lookup info, the enabled flag is the inverse of limit-ad-tracking, and both values are
     * saved. Without it, only trackId is applied and the values loaded from preferences stay.
     */
    private static void getAdIdThreadFinished(AdvertisingIdClient.Info adInfo, Context context, String trackId) {
        if (adInfo != null) {
            if(trackId != null) {
                advertId = trackId;
            } else {
                advertId = adInfo.getId();
            }
            advertIdEnabled = !adInfo.isLimitAdTrackingEnabled();

            GLSharedPreferences.saveAdvertId(context, advertId);
            GLSharedPreferences.saveAdvertIdEnabled(context, advertIdEnabled);
        } else {
            if(trackId != null) {
                advertId = trackId;
            }
        }
    }

    /**
     * Returns -1 without ACCESS_NETWORK_STATE, 1 for Wi-Fi, 2 for mobile and 0 for neither. Wi-Fi
     * is checked first, so having both gives 1.
     */
    public static int getConnectionType(Context context) {
        PackageManager pm = context.getPackageManager();
        if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName())) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifi != null && wifi.isConnectedOrConnecting()) {
                return 1;
            }
            if (mobile != null && mobile.isConnectedOrConnecting()) {
                return 2;
            }
            return 0;
        }
        return -1;
    }

    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean enabled = false;

        try {
            // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
            // location reads as disabled.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        locationEnabled = enabled;
        return enabled;
    }

    /**
     * When set, hasLocationPermission reports false whatever permissions are granted.
     */
    private static boolean forceIpOnly = false;
    public static boolean hasForcedIpOnly() {
        return forceIpOnly;
    }
    public static void setHasForcedIpOnly(boolean ipOnly) {
        forceIpOnly = ipOnly;
    }

    public static boolean hasLocationPermission(Context context) {
        if (forceIpOnly) {
            return false;
        }

        boolean permissionGranted = false;
        // Permission counts as granted if either the fine or the coarse location permission is
        // granted.
        if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            //  We have permissions
            permissionGranted = true;
        }
        return permissionGranted;
    }
}
