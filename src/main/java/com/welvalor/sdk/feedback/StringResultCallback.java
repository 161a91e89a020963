/*
 * Binds the request callback to String bodies; unless overridden, both methods throw
 * NullPointerException.
 */
package com.welvalor.sdk.feedback;

public class StringResultCallback implements FeedbackApi.ResultCallback<String> {
    @Override
    public void onSuccess(long id, String result) {
        throw null;
    }

    @Override
    public void onFailure(long id, Throwable t) {
        throw null;
    }
}
