/*
 * Stand-in for the post request of the HTTP request library the SDK calls (package
 * com.lzy.okgo). A form post, multipart when a file is attached, sent by OkHttp; the callback runs
 * on the Android main thread.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Resends a call that failed on the network up to the retry count, cloning it each time, and turns
 * a non-2xx reply into an IOException so that the callback's onError receives it.
 */
public class PostRequest<T> {

    private final String url;
    private final OkHttpClient client;
    private final int retryCount;
    private final List<String[]> fields = new ArrayList<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public PostRequest(String url, OkHttpClient client, int retryCount) {
        this.url = url;
        this.client = client;
        this.retryCount = retryCount;
    }

    /** Adds a form field; with replace, an earlier value of the same key is dropped first. */
    public PostRequest<T> params(String key, String value, boolean replace) {
        if (replace) {
            for (Iterator<String[]> it = fields.iterator(); it.hasNext(); ) {
                if (it.next()[0].equals(key)) {
                    it.remove();
                }
            }
        }
        fields.add(new String[] {key, value == null ? "" : value});
        return this;
    }

    /** Attaches a file, which makes the post multipart. */
    public PostRequest<T> params(String key, File file) {
        files.put(key, file);
        return this;
    }

    public void execute(final StringCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Call call;
        try {
            call = client.newCall(new Request.Builder().url(url).post(buildBody()).build());
        } catch (RuntimeException e) {
            deliver(mainHandler, callback, new Response<String>(null, e));
            return;
        }
        call.enqueue(new Callback() {
            private int tries;

            @Override
            public void onFailure(Call failed, IOException e) {
                if (tries++ < retryCount && !failed.isCanceled()) {
                    failed.clone().enqueue(this);
                } else {
                    deliver(mainHandler, callback, new Response<String>(null, e));
                }
            }

            @Override
            public void onResponse(Call done, okhttp3.Response response) {
                Response<String> result;
                try {
                    String body = response.body() != null ? response.body().string() : null;
                    result = response.isSuccessful() ? new Response<>(body, null)
                            : new Response<String>(body, new IOException(
                                    "HTTP " + response.code() + " " + response.message()));
                } catch (IOException e) {
                    result = new Response<>(null, e);
                } finally {
                    response.close();
                }
                deliver(mainHandler, callback, result);
            }
        });
    }

    private RequestBody buildBody() {
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] field : fields) {
                form.add(field[0], field[1]);
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] field : fields) {
            multipart.addFormDataPart(field[0], field[1]);
        }
        for (Map.Entry<String, File> file : files.entrySet()) {
            String name = file.getValue().getName().toLowerCase();
            // Only png and jpeg names get an image type here, whereas OkGo guesses the type from
            // the file name through the platform's file name map.
            String type = name.endsWith(".png") ? "image/png"
                    : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                    : "application/octet-stream";
            multipart.addFormDataPart(file.getKey(), file.getValue().getName(),
                    RequestBody.create(file.getValue(), MediaType.get(type)));
        }
        return multipart.build();
    }

    private static void deliver(Handler mainHandler, final StringCallback callback,
                                final Response<String> result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.getException() == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            }
        });
    }
}
