package com.welvalor.sdk.util;

public class ClickThrottle {

    private static long lastClickTime;

    /**
     * True when this click comes within 500 ms of the last one that got through.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
