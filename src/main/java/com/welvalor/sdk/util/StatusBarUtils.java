/*
 * Switches the status bar icons to dark or back through vendor window flags reached by reflection.
 * Each method looks up its flag at run time and swallows any failure, so on a phone without those
 * fields the call does nothing.
 */
package com.welvalor.sdk.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons on MIUI and Flyme, which have their own switches for it. On other phones
 * the lookups fail and nothing happens.
 */
public class StatusBarUtils {

    public static void setMiuiDarkStatusBar(Activity activity, boolean darkIcons) {
        try {
            Window window = activity.getWindow();
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int flag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask; with flag as the mask only that bit changes,
            // set when darkIcons is true and cleared by the 0 otherwise.
            setExtraFlags.invoke(window, darkIcons ? flag : 0, flag);
        } catch (Exception ignore) {
        }
    }

    public static void setMeizuDarkStatusBar(Activity activity, boolean darkIcons) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // getDeclaredField also finds fields that are not public, and setAccessible below
            // makes them readable and writable.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only the dark-icon bit is set or cleared; the other bits of meizuFlags are kept.
            meizuFlags.setInt(lp, darkIcons ? value | bit : value & ~bit);
            // The changed attributes take effect only once they are handed back through
            // setAttributes.
            window.setAttributes(lp);
        } catch (Exception ignore) {
        }
    }
}
