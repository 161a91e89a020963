/*
 * Stand-in for the string callback of the HTTP request library the SDK calls (package
 * com.lzy.okgo). Both methods run on the Android main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    /** A 2xx reply; the body is the reply text. */
    public abstract void onSuccess(Response<String> response);

    /** A network failure or a non-2xx reply; getException() tells which. */
    public abstract void onError(Response<String> response);
}
