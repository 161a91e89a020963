/*
 * Stores the feedback screens' settings through PrefsManager, one key per setting, and reads them
 * back with fixed defaults such as "" for text. A single process-wide instance is created lazily
 * by a holder class. It keeps a Context that most getters and setters pass to PrefsManager, and
 * that Context stays null until setContext runs. isConfigured, getAppKey, getSecretKey and
 * getPassId take their own Context instead, so they read the same keys whether or not one was
 * stored. Section titles are kept once per problem type and are routed by FeedbackManager's
 * TYPE_PROBLEM and TYPE_FEEDBACK.
 */
package com.welvalor.sdk;

import static com.welvalor.sdk.FeedbackManager.TYPE_FEEDBACK;
import static com.welvalor.sdk.FeedbackManager.TYPE_PROBLEM;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvalor.sdk.util.CommonUtils;
import com.welvalor.sdk.util.PrefsManager;

import java.io.Serializable;

public class FeedbackConfig implements Serializable {

    /**
     * Preference keys, one per setting. Section titles have separate sp_problem_ and sp_feedback_
     * keys so each problem type keeps its own text. Renaming a key leaves any value already saved
     * under the old name unread.
     */
    private static final String SP_KEY_APP_KEY = "sp_feedback_app_key";
    private static final String SP_KEY_SECRET_KEY = "sp_feedback_secret_key";
    private static final String SP_KEY_QQ_NUMBER = "sp_feedback_qq_number";
    private static final String SP_KEY_QQ_SECRET_KEY = "sp_feedback_qq_secret_key";
    private static final String SP_KEY_PASS_ID = "sp_feedback_pass_id_key";
    private static final String SP_KEY_EDIT_TEXT_HINT_STRING = "sp_feedback_edit_text_hint";
    private static final String SP_KEY_EDIT_TEXT_HINT_STRING_2 = "sp_feedback_edit_text_hint2";
    private static final String SP_KEY_MIN_INPUT_LENGTH = "sp_feedback_min_input_length";
    private static final String SP_KEY_DARK_MODE = "sp_feedback_dark_mode";
    private static final String SP_KEY_THEME_ID = "sp_feedback_theme";
    private static final String SP_KEY_GPS_AREA = "sp_feedback_gps_area";
    private static final String SP_KEY_LATITUDE = "sp_feedback_latitude";
    private static final String SP_KEY_LONGITUDE = "sp_feedback_longitude";
    private static final String SP_KEY_ENABLE_TRANS_STATUS_BAR = "sp_feedback_enable_trans_status_bar";
    private static final String SP_KEY_REQUEST_PERMISSION = "sp_feedback_request_permission";
    private static final String SP_KEY_PROBLEM_UPLOAD_PIC_SECTION_TITLE = "sp_problem_upload_pic_section_title";
    private static final String SP_KEY_UPLOAD_PIC_SECTION_TITLE = "sp_feedback_upload_pic_section_title";
    private static final String SP_KEY_WECHAT_NUMBER = "sp_feedback_wechat_number";
    private static final String SP_KEY_PROBLEM_INPUT_SECTION_TITLE = "sp_problem_input_section_title";
    private static final String SP_KEY_INPUT_SECTION_TITLE = "sp_feedback_input_section_title";
    private static final String SP_KEY_COMMIT_DIRECT_INTENT = "sp_feedback_commit_direct_intent";
    private static final String SP_KEY_PROBLEM_US_SECTION_TITLE = "sp_problem_us_section_title";
    private static final String SP_KEY_US_SECTION_TITLE = "sp_feedback_us_section_title";

    /**
     * Set only by setContext, which FeedbackConfigApplier.providerContext calls. The constructor
     * runs while this is still null.
     */
    private Context context;

    /**
     * Returns the one shared instance. The JVM initialises the holder class on the first call
     * only, so the instance is built once even across threads.
     */
    public static FeedbackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * The holder is initialised only after FeedbackConfig itself, so DEFAULT_THEME, declared near
     * the end of the class, already has its value when the constructor reads it.
     */
    private static class SingletonHolder {
        private static final FeedbackConfig INSTANCE = new FeedbackConfig();
    }

    /**
     * This is the only setter that checks for a missing Context. Before setContext it returns
     * without saving either key, so credentials must be given after the context.
     */
    public void saveAppCredentials(String appKey, String secretKey) {
        if (context == null) {
            return;
        }
        PrefsManager.putString(context, SP_KEY_APP_KEY, appKey);
        PrefsManager.putString(context, SP_KEY_SECRET_KEY, secretKey);
    }

    /**
     * Unlike saveAppCredentials, this has no null-Context check; whatever Context is stored is
     * handed to PrefsManager.
     */
    public void saveQqCredentials(String qqNumber, String secretKey) {
        PrefsManager.putString(context, SP_KEY_QQ_NUMBER, qqNumber);
        PrefsManager.putString(context, SP_KEY_QQ_SECRET_KEY, secretKey);
    }

    public void savePassId(String passId) {
        PrefsManager.putString(context, SP_KEY_PASS_ID, passId);
    }

    /**
     * Uses the argument Context, not the stored one. It is true only when both the app key and the
     * secret key read back non-empty, and an unset key reads as "" and fails. FeedbackManager
     * checks this before opening either screen.
     */
    public boolean isConfigured(Context context) {
        if (context == null) {
            return false;
        }
        return !TextUtils.isEmpty(getAppKey(context)) &&
                !TextUtils.isEmpty(getSecretKey(context));
    }

    /**
     * FeedbackManager passes its Application here through FeedbackConfigApplier, so every
     * Context-less method then writes and reads through it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getEditTextHint() {
        return PrefsManager.getString(context, SP_KEY_EDIT_TEXT_HINT_STRING, "");
    }

    /**
     * Falls back to 10 when nothing is stored, the same value the constructor writes.
     */
    public int getMinInputLength() {
        return PrefsManager.getInt(context, SP_KEY_MIN_INPUT_LENGTH, 10);
    }

    public boolean isDarkMode() {
        return PrefsManager.getBoolean(context, SP_KEY_DARK_MODE, false);
    }

    /**
     * Falls back to DEFAULT_THEME when no theme id is stored.
     */
    public int getTheme() {
        return PrefsManager.getInt(context, SP_KEY_THEME_ID, DEFAULT_THEME);
    }

    public String getGpsArea() {
        return PrefsManager.getString(context, SP_KEY_GPS_AREA, "");
    }

    public String getLatitude() {
        return PrefsManager.getString(context, SP_KEY_LATITUDE, "");
    }

    public String getLongitude() {
        return PrefsManager.getString(context, SP_KEY_LONGITUDE, "");
    }

    /**
     * Unlike the other flags this one defaults to true, matching the constructor's write.
     */
    public boolean isTransStatusBarEnabled() {
        return PrefsManager.getBoolean(context, SP_KEY_ENABLE_TRANS_STATUS_BAR, true);
    }

    public boolean isRequestPermission() {
        return PrefsManager.getBoolean(context, SP_KEY_REQUEST_PERMISSION, false);
    }

    /**
     * Writes only for TYPE_PROBLEM (1) or TYPE_FEEDBACK (0). Any other problemType, for example 2,
     * is ignored and nothing is saved. setInputSectionTitle and setUsSectionTitle route the same
     * way.
     */
    public void setUploadPicSectionTitle(int problemType, String title) {
        if (problemType == TYPE_PROBLEM) {
            PrefsManager.putString(context, SP_KEY_PROBLEM_UPLOAD_PIC_SECTION_TITLE, title);
        } else if (problemType == TYPE_FEEDBACK) {
            PrefsManager.putString(context, SP_KEY_UPLOAD_PIC_SECTION_TITLE, title);
        }
    }

    public void setWechatNumber(String wechatNumber) {
        PrefsManager.putString(context, SP_KEY_WECHAT_NUMBER, wechatNumber);
    }

    public String getWechatNumber() {
        return PrefsManager.getString(context, SP_KEY_WECHAT_NUMBER, "");
    }

    public void setEditTextHint(String hint) {
        PrefsManager.putString(context, SP_KEY_EDIT_TEXT_HINT_STRING, hint);
    }

    public void setMinInputLength(int length) {
        PrefsManager.putInt(context, SP_KEY_MIN_INPUT_LENGTH, length);
    }

    public void setInputSectionTitle(int problemType, String title) {
        if (problemType == TYPE_PROBLEM) {
            PrefsManager.putString(context, SP_KEY_PROBLEM_INPUT_SECTION_TITLE, title);
        } else if (problemType == TYPE_FEEDBACK) {
            PrefsManager.putString(context, SP_KEY_INPUT_SECTION_TITLE, title);
        }
    }

    public String getQqSecretKey() {
        return PrefsManager.getString(context, SP_KEY_QQ_SECRET_KEY, "");
    }

    /**
     * Reads through the given Context, so credentials can be checked even if setContext was never
     * called.
     */
    public String getSecretKey(Context context) {
        return PrefsManager.getString(context, SP_KEY_SECRET_KEY, "");
    }

    /**
     * Coordinates are stored as text with String.valueOf, so 116.397 becomes "116.397", and
     * getLatitude and getLongitude return that text or "". Longitude comes before latitude in the
     * parameters.
     */
    public void saveGpsInfo(String gpsAreaInfo, double longitude, double latitude) {
        PrefsManager.putString(context, SP_KEY_GPS_AREA, gpsAreaInfo);
        PrefsManager.putString(context, SP_KEY_LONGITUDE, String.valueOf(longitude));
        PrefsManager.putString(context, SP_KEY_LATITUDE, String.valueOf(latitude));
    }

    public String getQqNumber() {
        return PrefsManager.getString(context, SP_KEY_QQ_NUMBER, "");
    }


    /**
     * Any problemType other than TYPE_PROBLEM reads the feedback key, including values the setter
     * ignores; for example 2 returns the TYPE_FEEDBACK title.
     */
    public String getUploadPicSectionTitle(int problemType) {
        if (problemType == TYPE_PROBLEM) {
            return PrefsManager.getString(context, SP_KEY_PROBLEM_UPLOAD_PIC_SECTION_TITLE, "");
        }
        return PrefsManager.getString(context, SP_KEY_UPLOAD_PIC_SECTION_TITLE, "");
    }

    /**
     * Takes an explicit Context like getAppKey. FeedbackManager requires a non-empty result before
     * opening the problem screen.
     */
    public String getPassId(Context context) {
        return PrefsManager.getString(context, SP_KEY_PASS_ID, "");
    }

    /**
     * Saves the theme id and the dark-mode flag together, so the two stay in step.
     */
    public void setTheme(int themeId, boolean isDarkMode) {
        PrefsManager.putInt(context, SP_KEY_THEME_ID, themeId);
        PrefsManager.putBoolean(context, SP_KEY_DARK_MODE, isDarkMode);
    }
    public String getEditTextHint2() {
        return PrefsManager.getString(context, SP_KEY_EDIT_TEXT_HINT_STRING_2, "");
    }

    public void setTransStatusBarEnabled(boolean transStatusBarEnabled) {
        PrefsManager.putBoolean(context, SP_KEY_ENABLE_TRANS_STATUS_BAR, transStatusBarEnabled);
    }

    /**
     * This second hint has its own key; FeedbackConfigApplier.provideContactHint writes here, and
     * provideFeedbackContentHint writes the first hint.
     */
    public void setEditTextHint2(String hint) {
        PrefsManager.putString(context, SP_KEY_EDIT_TEXT_HINT_STRING_2, hint);
    }

    /**
     * Same fallback as getUploadPicSectionTitle: anything but TYPE_PROBLEM reads the feedback
     * title.
     */
    public String getInputSectionTitle(int problemType) {
        if (problemType == TYPE_PROBLEM) {
            return PrefsManager.getString(context, SP_KEY_PROBLEM_INPUT_SECTION_TITLE, "");
        }
        return PrefsManager.getString(context, SP_KEY_INPUT_SECTION_TITLE, "");
    }

    /**
     * Serialises the intent to a URI string with toUri(0) so it fits a string preference. A null
     * intent throws NullPointerException here.
     */
    public void setCommitDirectIntent(Intent intent) {
        PrefsManager.putString(context, SP_KEY_COMMIT_DIRECT_INTENT, intent.toUri(0));
    }

    public void setUsSectionTitle(int problemType, String title) {
        if (problemType == TYPE_PROBLEM) {
            PrefsManager.putString(context, SP_KEY_PROBLEM_US_SECTION_TITLE, title);
        } else if (problemType == TYPE_FEEDBACK) {
            PrefsManager.putString(context, SP_KEY_US_SECTION_TITLE, title);
        }
    }

    public void setRequestPermission(boolean requestPermission) {
        PrefsManager.putBoolean(context, SP_KEY_REQUEST_PERMISSION, requestPermission);
    }

    public String getAppKey(Context context) {
        return PrefsManager.getString(context, SP_KEY_APP_KEY, "");
    }

    /**
     * Turns the stored URI string back into an Intent with CommonUtils.parseIntent. When nothing
     * was saved, the string it is given is "".
     */
    public Intent getCommitDirectIntent() {
        return CommonUtils.parseIntent(PrefsManager.getString(context, SP_KEY_COMMIT_DIRECT_INTENT, ""));
    }

    /**
     * Same routing as getInputSectionTitle: any type but TYPE_PROBLEM reads the feedback key.
     */
    public String getUsSectionTitle(int problemType) {
        if (problemType == TYPE_PROBLEM) {
            return PrefsManager.getString(context, SP_KEY_PROBLEM_US_SECTION_TITLE, "");
        }
        return PrefsManager.getString(context, SP_KEY_US_SECTION_TITLE, "");
    }


    /**
     * Style resource used as getTheme's fallback and as the theme the constructor writes.
     */
    private static final int DEFAULT_THEME = R.style.FeedbackBaseTheme;

    // Writes the default settings; runs before any context has been provided.
    private FeedbackConfig() {
        // These values match the getters' fallbacks (DEFAULT_THEME, 10, true). A read therefore
        // gives the same result whether or not these writes were kept.
        PrefsManager.putInt(context, SP_KEY_THEME_ID, DEFAULT_THEME);
        PrefsManager.putInt(context, SP_KEY_MIN_INPUT_LENGTH, 10);
        PrefsManager.putBoolean(context, SP_KEY_ENABLE_TRANS_STATUS_BAR, true);
    }

}
