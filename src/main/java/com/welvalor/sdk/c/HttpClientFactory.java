/*
 * Builds an OkHttpClient for feedback requests with 30-second read, write and connect timeouts and
 * cookies held only in memory. Body-level logging is attached only when FeedbackManager.DEBUG is
 * set. Nothing is cached, so every call returns a new client with its own empty cookie store.
 */
package com.welvalor.sdk.c;

import com.welvalor.sdk.FeedbackManager;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    public static OkHttpClient createHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("demo-feedback");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.INFO);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        //log
        if (FeedbackManager.DEBUG) {
            // BODY level prints whole request and response bodies, hence the debug-only guard.
            builder.addInterceptor(loggingInterceptor);
        }
        //timeout设置
        builder.readTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        //cookie
        CookieJarImpl cookieJar = new CookieJarImpl(new MemoryCookieStore());
        builder.cookieJar(cookieJar);

        return builder.build();
    }

}
