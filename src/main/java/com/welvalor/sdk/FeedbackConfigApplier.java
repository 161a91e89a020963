/*
 * Offers a chained setup API over the FeedbackConfig singleton. Each provide method forwards its
 * arguments to one FeedbackConfig setter and returns this, so calls can be strung together.
 * providerContext should come first in such a chain, because the other setters write through the
 * Context it stores, and provideAppKey saves nothing while that Context is null. The applier holds
 * no settings itself.
 */
package com.welvalor.sdk;

import android.content.Context;
import android.content.Intent;

public class FeedbackConfigApplier {
    /**
     * Single instance, built when APPLIER() is first called.
     */
    private static class SingletonHolder {
        private static final FeedbackConfigApplier INSTANCE = new FeedbackConfigApplier();
    }
    /**
     * Taken from FeedbackConfig.getInstance(), so the applier and direct FeedbackConfig callers
     * share one object.
     */
    private FeedbackConfig mFeedbackConfig = FeedbackConfig.getInstance();

    public static FeedbackConfigApplier APPLIER() {
        return FeedbackConfigApplier.SingletonHolder.INSTANCE;
    }

    /**
     * Dropped without error if providerContext has not run, since saveAppCredentials returns early
     * on a null Context.
     */
    public FeedbackConfigApplier provideAppKey(String appKey, String secretKey) {
        mFeedbackConfig.saveAppCredentials(appKey, secretKey);
        return this;
    }

    public FeedbackConfigApplier provideCommitSuccessDirectIntent(Intent intent) {
        mFeedbackConfig.setCommitDirectIntent(intent);
        return this;
    }

    /**
     * The contact hint goes to the second hint key through setEditTextHint2.
     */
    public FeedbackConfigApplier provideContactHint(String contactHintString) {
        mFeedbackConfig.setEditTextHint2(contactHintString);
        return this;
    }

    public FeedbackConfigApplier provideContactQQNumber(String qqNumber, String qqSecretKey) {
        mFeedbackConfig.saveQqCredentials(qqNumber, qqSecretKey);
        return this;
    }

    /**
     * problemType should be FeedbackManager.TYPE_FEEDBACK or TYPE_PROBLEM; FeedbackConfig drops
     * other values. The input and upload title methods route the same way.
     */
    public FeedbackConfigApplier provideContactUsSectionTitleString(int problemType, String sectionTitleString) {
        mFeedbackConfig.setUsSectionTitle(problemType, sectionTitleString);
        return this;
    }

    public FeedbackConfigApplier provideContactWechatNumber(String wechatNumber) {
        mFeedbackConfig.setWechatNumber(wechatNumber);
        return this;
    }


    public FeedbackConfigApplier provideContentInputSectionTitleString(int problemType, String sectionTitleString) {
        mFeedbackConfig.setInputSectionTitle(problemType, sectionTitleString);
        return this;
    }

    public FeedbackConfigApplier provideFeedbackContentHint(String contentHintString) {
        mFeedbackConfig.setEditTextHint(contentHintString);
        return this;
    }

    public FeedbackConfigApplier provideFeedbackContentMinInputLength(int minInputLength) {
        mFeedbackConfig.setMinInputLength(minInputLength);
        return this;
    }

    public FeedbackConfigApplier provideFeedbackTheme(int themeId, boolean isDarkMode) {
        mFeedbackConfig.setTheme(themeId, isDarkMode);
        return this;
    }


    /**
     * Longitude comes before latitude; FeedbackConfig stores both as text.
     */
    public FeedbackConfigApplier provideGpsInformation(String gpsAreaInfo, double longitude, double latitude) {
        mFeedbackConfig.saveGpsInfo(gpsAreaInfo, longitude, latitude);
        return this;
    }

    public FeedbackConfigApplier providePassId(String passId) {
        mFeedbackConfig.savePassId(passId);
        return this;
    }

    public FeedbackConfigApplier provideRequestPermission(boolean isRequest) {
        mFeedbackConfig.setRequestPermission(isRequest);
        return this;
    }

    public FeedbackConfigApplier provideUploadPictureSectionTitleString(int problemType, String sectionTitleString) {
        mFeedbackConfig.setUploadPicSectionTitle(problemType, sectionTitleString);
        return this;
    }

    /**
     * initFeedbackManager calls this with the Application. Setters applied before it have no
     * stored Context to write through.
     */
    public FeedbackConfigApplier providerContext(Context context) {
        mFeedbackConfig.setContext(context);
        return this;
    }


    public FeedbackConfigApplier setTranslucentStatusBar(boolean isEnableTrans) {
        mFeedbackConfig.setTransStatusBarEnabled(isEnableTrans);
        return this;
    }

    /**
     * Private so that instances come only from APPLIER().
     */
    private FeedbackConfigApplier() {
    }

}
