/*
 * Stand-in for the HTTP request library the SDK calls (package com.lzy.okgo), which Maven Central
 * does not serve. Only the members the SDK calls; the HTTP work is done by OkHttp.
 */
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private Application application;
    private OkHttpClient client;
    private int retryCount;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        application = app;
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
        return this;
    }

    /** How many times a request that failed on the network is sent again. */
    public OkGo setRetryCount(int count) {
        retryCount = Math.max(0, count);
        return this;
    }

    /** A form post on the configured client, or on a plain client when none was set. */
    public static <T> PostRequest<T> post(String url) {
        synchronized (INSTANCE) {
            if (INSTANCE.client == null) {
                INSTANCE.client = new OkHttpClient();
            }
            return new PostRequest<>(url, INSTANCE.client, INSTANCE.retryCount);
        }
    }
}
