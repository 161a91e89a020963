/*
 * Stand-in for the logging interceptor of the HTTP request library the SDK calls (package
 * com.lzy.okgo): an OkHttp interceptor that logs each request and reply, with headers and text
 * bodies, to java.util.logging under its tag, at the level it is given. Silent until a print
 * level is set.
 */
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs only when the logger accepts the colour level, reads a text request body whole into a
 * buffer, and peeks at most 64 KiB of a text reply so the caller can still read it. Its enum has
 * only BODY, whereas OkGo's also has NONE, BASIC and HEADERS.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        /** Request and reply lines, headers and bodies. */
        BODY
    }

    private static final long MAX_LOGGED_BODY = 64 * 1024;

    private final Logger logger;
    private volatile HttpLoggingInterceptor.Level printLevel;
    private volatile java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(HttpLoggingInterceptor.Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == null || !logger.isLoggable(colorLevel)) {
            return chain.proceed(request);
        }
        StringBuilder out = new StringBuilder("--> ").append(request.method()).append(' ')
                .append(request.url()).append('\n').append(request.headers());
        if (request.body() != null) {
            MediaType type = request.body().contentType();
            out.append("Content-Type: ").append(type).append('\n');
            if (isText(type)) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                out.append(buffer.readString(StandardCharsets.UTF_8)).append('\n');
            } else {
                out.append("(").append(request.body().contentLength()).append("-byte body)\n");
            }
        }
        logger.log(colorLevel, out.append("--> END ").append(request.method()).toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            logger.log(colorLevel, "<-- HTTP FAILED: " + e);
            throw e;
        }
        out = new StringBuilder("<-- ").append(response.code()).append(' ')
                .append(response.message()).append(' ').append(response.request().url())
                .append(" (").append((System.nanoTime() - start) / 1000000).append("ms)\n")
                .append(response.headers());
        if (response.body() != null) {
            MediaType type = response.body().contentType();
            out.append(isText(type) ? response.peekBody(MAX_LOGGED_BODY).string()
                    : "(" + response.body().contentLength() + "-byte body)").append('\n');
        }
        logger.log(colorLevel, out.append("<-- END HTTP").toString());
        return response;
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype().toLowerCase();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }
}
