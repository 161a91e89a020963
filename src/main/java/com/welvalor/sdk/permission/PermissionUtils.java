package com.welvalor.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * What the album picker needs to read the pictures.
     */
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * A null context has none.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * 0 when every permission was granted, 1 when any was denied or the request was cancelled
     * (no results).
     */
    public static int checkPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return 1;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return 1;
            }
        }
        return 0;
    }
}
