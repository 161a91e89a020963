/*
 * Sends requests to the feedback service as asynchronous OkGo POSTs and reports each reply to a
 * StringResultCallback under the caller's requestId. Each request path follows the same order. It
 * checks that FeedbackConfig is configured, builds a small JSON object that always carries the
 * device's mobile id, and XOR-encodes that JSON with the configured secret key. It then sends the
 * result as the "post" parameter alongside appid, platform and sdk_version. Endpoint URLs are
 * built once from the environment switcher when the class loads. buildFeedbackParams packs form
 * fields into a Bundle under fixed keys, and the two submit methods read those same keys back out.
 */
package com.welvalor.sdk.feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.mobile2345.env.EnvSwitcher;

import java.io.File;

import org.json.JSONObject;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.util.CommonUtils;

/**
 * Description : 反馈接口
 */

public class FeedbackApi {

    private static final String feedbackListUrl = getApiBaseUrl() + "/feedback/list";
    private static final String myFeedbackListUrl = getApiBaseUrl() + "/feedback/list/my";
    private static final String problemListUrl = getApiBaseUrl() + "/FeedbackProblem/List";
    private static final String addFeedbackUrl = getApiBaseUrl() + "/feedback/add";
    private static final String addProblemUrl = getApiBaseUrl() + "/FeedbackProblem/addFeedback";
    private static final String uploadImageUrl = getApiBaseUrl() + "/feedback/uploadImage";

    /**
     * These two take their base from getHttpBaseUrl, which currently returns the same host as
     * getApiBaseUrl.
     */
    private static final String problemTypeListUrl = getHttpBaseUrl() + "/FeedbackProblem/GetProblemTypeList";
    private static final String updateStatusUrl = getHttpBaseUrl() + "/FeedbackProblem/UpdateStatus";

    /**
     * Only the exact value "online" selects the https production host. Any other value, including
     * null, is inserted as a label in the test host name, which is served over plain http.
     */
    private static String getHttpBaseUrl() {
        String feedbackEnv = EnvSwitcher.getProjectEnv("feedback_sdk");

        if (TextUtils.equals("online", feedbackEnv)) {
            return "https://feedback.sdkvendor.example";
        } else {
            return "http://feedback." + feedbackEnv + ".sdkvendor-test.example";
        }
    }

    /**
     * Follows the same rule as getHttpBaseUrl, so the two bases only diverge if one of them is
     * edited.
     */
    private static String getApiBaseUrl() {
        String feedbackEnv = EnvSwitcher.getProjectEnv("feedback_sdk");

        if (TextUtils.equals("online", feedbackEnv)) {
            return "https://feedback.sdkvendor.example";
        } else {
            return "http://feedback." + feedbackEnv + ".sdkvendor-test.example";
        }
    }

    /**
     * 请求结果回调
     */
    public interface ResultCallback<T> {

        /**
         * requestId is the value the caller passed in, handed back unchanged so that overlapping
         * requests can be told apart.
         */
        void onSuccess(long requestId, T result);

        /**
         * t may be null when the network layer supplied no response or no exception.
         */
        void onFailure(long requestId, Throwable t);
    }

    /**
     * 获取常见问题
     */
    public static void loadProblemList(final Context context, int startIndex,
                                       int reqNum, final long requestId, final StringResultCallback callback) {
        // The page window is given by startIndex and reqNum, which are forwarded unchanged to the
        // shared list sender.
        postListRequest(context, startIndex, reqNum, requestId, callback, problemListUrl);
    }

    /**
     * Shared by the three list loaders, which differ only in url. It fails at once, without any
     * network call, if the config is not set up or the url is empty.
     */
    private static void postListRequest(final Context context, int startIndex,
                                        int reqNum, final long requestId, final StringResultCallback callback, String url) {
        FeedbackConfig feedbackConfig = FeedbackConfig.getInstance();
        if (!feedbackConfig.isConfigured(context) || TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("request feedback list error"));
            }
            return;
        }

        // If JSON building or encoding throws, this stays null and the request still goes out,
        // just without the "post" field.
        String postJsonString = null;
        try {
            JSONObject json = new JSONObject();
            // The paging values are sent as strings, so reqNum 20 becomes "20".
            json.put("reqnum", String.valueOf(reqNum));
            json.put("startindex", String.valueOf(startIndex));
            json.put("mobileid", DeviceInfo.getMobileId(context));
            // passid is included only when the config holds one, so anonymous users send no such
            // key.
            if (feedbackConfig.getPassId(context) != null) {
                json.put("passid", feedbackConfig.getPassId(context));
            }

            // The encoded text, not the raw JSON, is what the server receives in the "post" field.
            postJsonString = CommonUtils.xorEncode(json.toString(), feedbackConfig.getSecretKey(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The trailing true asks OkGo to replace any earlier value under the same key rather than
        // add a second one.
        PostRequest post = OkGo.<String>post(url)
                .params("appid", feedbackConfig.getAppKey(context), true)
                .params("platform", DeviceInfo.getPlatform(), true)
                .params("sdk_version", DeviceInfo.getSdkVersion(), true);

        if (!TextUtils.isEmpty(postJsonString)) {
            post.params("post", postJsonString, true);
        }

        // The call returns at once, and exactly one of the two callbacks below runs later.
        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                // A null response still produces a failure, with a null throwable.
                if (callback != null) {
                    callback.onFailure(requestId, response != null ? response.getException() : null);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // The raw body string is passed through unparsed, so an error reported inside the
                // body still arrives as onSuccess.
                if (response != null && callback != null) {
                    callback.onSuccess(requestId, response.body());
                } else if (callback != null) {
                    callback.onFailure(requestId, null);
                }
            }
        });
    }

    /**
     * 请求我的反馈列表
     */
    public static void loadMyFeedbackList(final Context context, int startIndex, int reqNum, final long requestId,
                                          final StringResultCallback callback) {

        // Same request as the other list loaders; only the endpoint differs.
        postListRequest(context, startIndex, reqNum, requestId, callback, myFeedbackListUrl);
    }

    /**
     * 请求最新动态列表
     */
    public static void loadFeedbackList(final Context context, int startIndex, int reqNum, final long requestId,
                                        final StringResultCallback callback) {

        // Same request as the other list loaders, aimed at the general feedback list.
        postListRequest(context, startIndex, reqNum, requestId, callback, feedbackListUrl);
    }

    /**
     * 上传反馈图片
     */
    public static void uploadImage(final Context context, String filePath, boolean isProblem,
                                   final long requestId, final StringResultCallback callback) {

        // Unlike the list sender there is no url check here, because the upload url is a fixed
        // constant.
        FeedbackConfig feedbackConfig = FeedbackConfig.getInstance();
        if (!feedbackConfig.isConfigured(context)) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("FeedbackConfig is invalid! Please check!"));
            }
            return;
        }

        String postJsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("mobileid", DeviceInfo.getMobileId(context));
            // The flag goes out as the number 1 or 0, not as a string.
            json.put("isFromProblem", isProblem ? 1 : 0);

            postJsonString = CommonUtils.xorEncode(json.toString(), feedbackConfig.getSecretKey(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // filePath is not checked for existence here. The file is attached under the field name
        // "big" next to the usual common parameters.
        File file = new File(filePath);
        PostRequest post = OkGo.<String>post(uploadImageUrl)
                .params("appid", feedbackConfig.getAppKey(context), true)
                .params("platform", DeviceInfo.getPlatform(), true)
                .params("sdk_version", DeviceInfo.getSdkVersion(), true)
                .params("big", file);

        if (!TextUtils.isEmpty(postJsonString)) {
            post.params("post", postJsonString, true);
        }

        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (callback != null) {
                    callback.onFailure(requestId, response != null ? response.getException() : null);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (response != null && callback != null) {
                    callback.onSuccess(requestId, response.body());
                } else if (callback != null) {
                    callback.onFailure(requestId, null);
                }
            }
        });
    }

    /**
     * Null or empty arguments are left out of the Bundle entirely. The keys used here must match
     * the ones submitFeedback and submitProblemFeedback read back.
     */
    public static Bundle buildFeedbackParams(String feedback, String contact, String memo,
                                             String srcId, String srcDesc,
                                             String imgIds, String from) {
        Bundle feedbackParams = new Bundle();
        if (!TextUtils.isEmpty(feedback)) {
            feedbackParams.putString("feedback_content", feedback);
        }

        if (!TextUtils.isEmpty(contact)) {
            feedbackParams.putString("feedback_contact", contact);
        }

        if (!TextUtils.isEmpty(memo)) {
            feedbackParams.putString("feedback_memo", memo);
        }

        if (!TextUtils.isEmpty(srcId)) {
            feedbackParams.putString("feedback_extend", srcId);
        }

        if (!TextUtils.isEmpty(srcDesc)) {
            feedbackParams.putString("feedback_extend_two", srcDesc);
        }

        if (!TextUtils.isEmpty(imgIds)) {
            feedbackParams.putString("feedback_imageid", imgIds);
        }

        if (!TextUtils.isEmpty(from)) {
            feedbackParams.putString("feedback_from", from);
        }

        return feedbackParams;
    }

    /**
     * 提交反馈
     */
    public static void submitFeedback(Context context, long requestId, Bundle feedbackParams, final StringResultCallback callback) {
        // Only a null Bundle is rejected. A missing key reads as null and is later sent as an
        // empty string.
        if (feedbackParams == null) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("params error"));
            }
            return;
        }

        String feedback = feedbackParams.getString("feedback_content");
        String contact = feedbackParams.getString("feedback_contact");
        String memo = feedbackParams.getString("feedback_memo");
        String srcId = feedbackParams.getString("feedback_extend");
        String srcDesc = feedbackParams.getString("feedback_extend_two");
        String imgIds = feedbackParams.getString("feedback_imageid");
        String from = feedbackParams.getString("feedback_from");

        // -1 marks "no problem type", which tells postFeedback to leave problem_type_id out of the
        // payload.
        postFeedback(context, requestId, feedback, contact, -1, memo, srcId, srcDesc, imgIds, from,
                callback, addFeedbackUrl);
    }

    /**
     * Reads the same Bundle keys as submitFeedback but posts to the problem endpoint with a type
     * id. Passing -1 also omits that id.
     */
    public static void submitProblemFeedback(Context context, long requestId, int problemTypeId,
                                             Bundle feedbackParams, final StringResultCallback callback) {
        if (feedbackParams == null) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("params error"));
            }
            return;
        }

        String feedback = feedbackParams.getString("feedback_content");
        String contact = feedbackParams.getString("feedback_contact");
        String memo = feedbackParams.getString("feedback_memo");
        String srcId = feedbackParams.getString("feedback_extend");
        String srcDesc = feedbackParams.getString("feedback_extend_two");
        String imgIds = feedbackParams.getString("feedback_imageid");
        String from = feedbackParams.getString("feedback_from");

        postFeedback(context, requestId, feedback, contact, problemTypeId, memo, srcId, srcDesc, imgIds, from,
                callback, addProblemUrl);
    }

    /**
     * Shared by both submit methods. It sends the feedback fields together with a snapshot of the
     * device: app version, brand, model, operator, network, system version and GPS.
     */
    private static void postFeedback(final Context context, final long requestId,
                                     String feedback, String contact, int problemTypeId, String memo,
                                     String srcId, String srcDesc, String imgIds, String from,
                                     final StringResultCallback callback, String url) {

        FeedbackConfig feedbackConfig = FeedbackConfig.getInstance();
        if (!feedbackConfig.isConfigured(context) || TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("error"));
            }
            return;
        }

        String postJsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("mobileid", DeviceInfo.getMobileId(context));
            // Null text fields are replaced with "" so that their keys are always present in the
            // payload.
            json.put("feedback", feedback == null ? "" : feedback);
            json.put("ver", DeviceInfo.getAppVersion(context));
            json.put("brand", DeviceInfo.getBrand());
            json.put("model", DeviceInfo.getModel());
            json.put("operator", DeviceInfo.getOperator(context));
            json.put("network", DeviceInfo.getNetwork(context));
            json.put("network_type", DeviceInfo.getNetworkType(context));
            json.put("sys", DeviceInfo.getSystemVersion());
            json.put("contact", contact == null ? "" : contact);
            json.put("memo", memo == null ? "" : memo);
            json.put("src_id", srcId == null ? "" : srcId);
            json.put("src_desc", srcDesc == null ? "" : srcDesc);
            json.put("gps", DeviceInfo.getGps(context));
            json.put("gps_area", DeviceInfo.getGpsArea(context));
            json.put("img_ids", imgIds == null ? "" : imgIds);
            json.put("from", from == null ? "" : from);
            // As in the list sender, passid is added only when the config returns one.
            if (feedbackConfig.getPassId(context) != null) {
                json.put("passid", feedbackConfig.getPassId(context));
            }

            // For example, a problemTypeId of 3 adds "problem_type_id":3 as a number, while -1
            // adds nothing.
            if (problemTypeId != -1) {
                json.put("problem_type_id", problemTypeId);
            }

            postJsonString = CommonUtils.xorEncode(json.toString(), feedbackConfig.getSecretKey(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uses the same common parameters as every other request, so any change to them has to be
        // repeated in each method.
        PostRequest post = OkGo.<String>post(url)
                .params("appid", feedbackConfig.getAppKey(context), true)
                .params("platform", DeviceInfo.getPlatform(), true)
                .params("sdk_version", DeviceInfo.getSdkVersion(), true);
        if (!TextUtils.isEmpty(postJsonString)) {
            post.params("post", postJsonString, true);
        }

        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (callback != null) {
                    callback.onFailure(requestId, response != null ? response.getException() : null);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // As elsewhere, the raw body is returned unparsed, and a null response is reported
                // as a failure.
                if (response != null && callback != null) {
                    callback.onSuccess(requestId, response.body());
                } else if (callback != null) {
                    callback.onFailure(requestId, null);
                }
            }
        });
    }

    /**
     * 获取反馈的问题类型列表
     */
    public static void fetchProblemTypes(final Context context, final long requestId, final StringResultCallback callback) {
        // Posts to the http-base endpoint for the list of problem types; the payload holds only
        // the mobile id.
        FeedbackConfig feedbackConfig = FeedbackConfig.getInstance();
        if (!feedbackConfig.isConfigured(context)) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("FeedbackConfig is invalid! Please check!"));
            }
            return;
        }

        String postJsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("mobileid", DeviceInfo.getMobileId(context));

            postJsonString = CommonUtils.xorEncode(json.toString(), feedbackConfig.getSecretKey(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // problemTypeListUrl is built from getHttpBaseUrl, not getApiBaseUrl.
        PostRequest post = OkGo.<String>post(problemTypeListUrl)
                .params("appid", feedbackConfig.getAppKey(context), true)
                .params("platform", DeviceInfo.getPlatform(), true)
                .params("sdk_version", DeviceInfo.getSdkVersion(), true);

        if (!TextUtils.isEmpty(postJsonString)) {
            post.params("post", postJsonString, true);
        }

        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (callback != null) {
                    callback.onFailure(requestId, response != null ? response.getException() : null);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (response != null && callback != null) {
                    callback.onSuccess(requestId, response.body());
                } else if (callback != null) {
                    callback.onFailure(requestId, null);
                }
            }
        });
    }

    /**
     * Reports whether a common-problem entry helped. id names the entry, and isHelp is sent as a
     * string, so 1 becomes "1".
     */
    public static void updateProblemStatus(final Context context, final long requestId, String id,
                                           int isHelp, final StringResultCallback callback) {
        FeedbackConfig feedbackConfig = FeedbackConfig.getInstance();
        if (!feedbackConfig.isConfigured(context)) {
            if (callback != null) {
                callback.onFailure(requestId, new RuntimeException("FeedbackConfig is invalid! Please check!"));
            }
            return;
        }

        String postJsonString = null;
        try {
            JSONObject json = new JSONObject();
            json.put("mobileid", DeviceInfo.getMobileId(context));
            // Android's JSONObject.put drops the key when the value is null, so a null id sends no
            // "id" field.
            json.put("id", id);
            json.put("isHelp", String.valueOf(isHelp));

            postJsonString = CommonUtils.xorEncode(json.toString(), feedbackConfig.getSecretKey(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        PostRequest post = OkGo.<String>post(updateStatusUrl)
                .params("appid", feedbackConfig.getAppKey(context), true)
                .params("platform", DeviceInfo.getPlatform(), true)
                .params("sdk_version", DeviceInfo.getSdkVersion(), true);

        if (!TextUtils.isEmpty(postJsonString)) {
            post.params("post", postJsonString, true);
        }

        // Reply handling matches the other requests: the body goes to onSuccess, and an error or
        // null response goes to onFailure.
        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                if (callback != null) {
                    callback.onFailure(requestId, response != null ? response.getException() : null);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (response != null && callback != null) {
                    callback.onSuccess(requestId, response.body());
                } else if (callback != null) {
                    callback.onFailure(requestId, null);
                }
            }
        });
    }
}
