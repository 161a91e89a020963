/*
 * Entry point for host apps. initFeedbackManager sets up networking and hands the Application to
 * the configuration, and the enter methods open the feedback or problem screen. Each enter method
 * first checks credentials through FeedbackConfig. On failure it throws when DEBUG is set, or
 * otherwise returns without opening anything. Extras are attached only for non-empty arguments,
 * and an exception while launching is caught and printed.
 */
package com.welvalor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvalor.sdk.activity.FeedbackMainActivity;
import com.welvalor.sdk.activity.ProblemsMainActivity;
import com.welvalor.sdk.c.HttpClientFactory;
import com.welvalor.sdk.callback.FeedbackCallback;
import com.lzy.okgo.OkGo;
import com.mobile2345.env.EnvSwitcher;

import okhttp3.OkHttpClient;

public class FeedbackManager {

    /**
     * Problem types passed to FeedbackConfig's section-title methods: 0 selects the feedback
     * titles and 1 the problem titles.
     */
    public static final int TYPE_FEEDBACK = 0;
    public static final int TYPE_PROBLEM = 1;

    /**
     * Three-argument form; feedbackData goes under the same extra_memo key that memo uses in the
     * five-argument overload.
     */
    @Deprecated
    public static void enterFeedbackActivity(Context from, String startFrom, String feedbackData) {
        // isConfigured reads with the caller's Context, so this check does not depend on
        // initFeedbackManager having run.
        if (!FeedbackConfig.getInstance().isConfigured(from)) {
            if (DEBUG)
                throw new RuntimeException("have you provided appid or secretkey? It's necessary!");
            return;
        }
        try {
            Intent i = new Intent(from, FeedbackMainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the Application, start
            // the screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null or empty argument is skipped, so the screen sees that extra as absent rather
            // than as an empty string.
            if (!TextUtils.isEmpty(startFrom))
                i.putExtra("extra_from", startFrom);
            if (!TextUtils.isEmpty(feedbackData))
                i.putExtra("extra_memo", feedbackData);
            // An exception thrown here is caught below and printed, and the method then returns
            // normally.
            from.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks and flow as the older overload, plus extra_extend and extra_extend_two when they
     * are non-empty.
     */
    public static void enterFeedbackActivity(Context from, String startFrom, String memo, String extend, String extendTwo) {
        if (!FeedbackConfig.getInstance().isConfigured(from)) {
            if (DEBUG)
                throw new RuntimeException("have you provided appid or secretkey? It's necessary!");
            return;
        }
        try {
            Intent i = new Intent(from, FeedbackMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(startFrom))
                i.putExtra("extra_from", startFrom);
            if (!TextUtils.isEmpty(memo))
                i.putExtra("extra_memo", memo);
            if (!TextUtils.isEmpty(extend))
                i.putExtra("extra_extend", extend);
            if(!TextUtils.isEmpty(extendTwo))
                i.putExtra("extra_extend_two", extendTwo);
            from.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Deprecated
    public static void enterProblemActivity(Context from, String startFrom, String feedbackData) {
        FeedbackConfig instance = FeedbackConfig.getInstance();
        if (!instance.isConfigured(from)) {
            if (DEBUG)
                throw new RuntimeException("have you provided appid or secretkey? It's necessary!");
            return;
        }
        // The problem screen also needs a non-empty pass id, read with the caller's Context. With
        // DEBUG off, a missing id just returns.
        if (TextUtils.isEmpty(instance.getPassId(from))) {
            if (DEBUG)
                throw new RuntimeException("have you provided your passid? It's necessary!");
            return;
        }
        try {
            Intent i = new Intent(from, ProblemsMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(startFrom))
                i.putExtra("extra_from", startFrom);
            if (!TextUtils.isEmpty(feedbackData))
                i.putExtra("extra_memo", feedbackData);
            from.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Five-argument problem entry: the credential and pass-id checks above, then the four optional
     * extras.
     */
    public static void enterProblemActivity(Context from, String startFrom, String memo, String extend, String extendTwo) {
        FeedbackConfig instance = FeedbackConfig.getInstance();
        if (!instance.isConfigured(from)) {
            if (DEBUG)
                throw new RuntimeException("have you provided appid or secretkey? It's necessary!");
            return;
        }
        if (TextUtils.isEmpty(instance.getPassId(from))) {
            if (DEBUG)
                throw new RuntimeException("have you provided your passid? It's necessary!");
            return;
        }
        try {
            Intent i = new Intent(from, ProblemsMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(startFrom))
                i.putExtra("extra_from", startFrom);
            if (!TextUtils.isEmpty(memo))
                i.putExtra("extra_memo", memo);
            if (!TextUtils.isEmpty(extend))
                i.putExtra("extra_extend", extend);
            if (!TextUtils.isEmpty(extendTwo))
                i.putExtra("extra_extend_two", extendTwo);
            from.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Null until initFeedbackManager runs with a non-null Application.
     */
    public static Application getApplication() {
        return sApplication;
    }

    /**
     * With a null application the whole call does nothing, leaving getApplication() null and
     * FeedbackConfig without a Context.
     */
    public static void initFeedbackManager(Application application, boolean addInterceptor) {
        if (application != null) {
            // OkGo gets the HttpClientFactory client only when addInterceptor is true, with the
            // retry count set to 0. Any Throwable is caught, so the remaining setup still runs.
            if (addInterceptor) {
                try {
                    OkHttpClient client = HttpClientFactory.createHttpClient();
                    OkGo.getInstance().init(application).setOkHttpClient(client).setRetryCount(0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            EnvSwitcher.init(application);
            EnvSwitcher.register("用户反馈sdk", "feedback_sdk");
            // From here FeedbackConfig has a Context, so FeedbackConfigApplier setters called
            // after init write through this Application.
            FeedbackConfigApplier.APPLIER().providerContext(application);
            sApplication = application;
        }
    }

    /**
     * Controls whether the enter methods throw on missing configuration; DEBUG is false until set.
     */
    public static void setDebugMode(boolean debugMode) {
        DEBUG = debugMode;
    }

    private static Application sApplication;

    public static FeedbackCallback mCallback;

    public static boolean DEBUG;

}
