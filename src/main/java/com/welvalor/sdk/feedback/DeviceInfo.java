/*
 * Gathers the device and app fields sent with each request, reading each one anew on every call.
 * Most values come from Build, system services, the secure settings or the package manager. The
 * location fields come from FeedbackConfig's singleton, and those two methods ignore their
 * Context. Where a value can't be read, the method falls back to "".
 */
package com.welvalor.sdk.feedback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welvalor.sdk.FeedbackConfig;

/**
 * The phone and app details sent with each request. Values that can't be read are "".
 */
public class DeviceInfo {

    public static String getMobileId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getSdkVersion() {
        return "1.0.0";
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName from the app's own package info; it may be null.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives ""; a device without a SIM may also report an empty
        // name.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * The kind of connection, such as "WIFI" or "MOBILE".
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No active network gives "".
        return info == null ? "" : info.getTypeName();
    }

    /**
     * The mobile network's type, such as "LTE"; "" on Wi-Fi.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getSubtypeName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives null, which both callers turn into "".
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "longitude,latitude" as FeedbackConfig.saveGpsInfo stored them, or "" when none were given.
     */
    public static String getGps(Context context) {
        FeedbackConfig config = FeedbackConfig.getInstance();
        // Both parts must be non-empty. Longitude "1.5" and latitude "2.5" give "1.5,2.5"; either
        // part empty gives "".
        if (TextUtils.isEmpty(config.getLongitude()) || TextUtils.isEmpty(config.getLatitude())) {
            return "";
        }
        return config.getLongitude() + "," + config.getLatitude();
    }

    public static String getGpsArea(Context context) {
        // Returned exactly as FeedbackConfig holds it; unlike the other getters, null is not
        // turned into "".
        return FeedbackConfig.getInstance().getGpsArea();
    }
}
