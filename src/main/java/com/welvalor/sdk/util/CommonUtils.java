/*
 * Stateless static helpers around Android system services, intents, files and the server's request
 * encoding. Each takes what it needs, usually a Context, from the caller and keeps nothing between
 * calls.
 */
package com.welvalor.sdk.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class CommonUtils {

    /**
     * Turns a string made by Intent.toUri(0) back into the intent; null when empty or malformed.
     */
    public static Intent parseIntent(String uri) {
        // Empty input returns null before parsing, so only malformed strings reach the logged
        // exception.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        try {
            return Intent.parseUri(uri, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The request encoding of the feedback server: the UTF-8 bytes of text XOR-ed with the key's
     * UTF-8 bytes (repeated), then standard Base64 without line breaks.
     */
    public static String xorEncode(String text, String key) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // The length check keeps i % keyBytes.length from dividing by zero. The key repeats: with
        // a 3-byte key, text byte index 3 is XOR-ed with key byte index 0 (3 % 3 = 0).
        for (int i = 0; keyBytes.length > 0 && i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        // NO_WRAP keeps the result on one line, without the newline every 76 characters that the
        // default flags would add.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static int parseIntOrDefault(String value, int defValue) {
        try {
            // Null, blank, "12a" or a value beyond int range such as "3000000000" all throw, so
            // each of them gives defValue.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network, and so does a network that exists but is still
        // connecting, because isConnected is false then.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The token of the given view's window chooses which window's keyboard is hidden, so
            // the view must belong to the window that has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The new clip replaces whatever was on the clipboard before.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Opens QQ's join-group page for the group key. False when there is no key or no QQ to open it.
     */
    public static boolean joinQQGroup(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // The inner group page URL is percent-encoded as a single query value, so its own ? and &
        // stay inside the outer url parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        // NEW_TASK lets a context that is not an Activity, such as the application, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app that handles this scheme, startActivity throws
            // ActivityNotFoundException, which turns into false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            // The result of delete is ignored, so a missing file or a failed delete goes
            // unreported.
            new File(path).delete();
        }
    }
}
