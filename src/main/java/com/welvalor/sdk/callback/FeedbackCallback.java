package com.welvalor.sdk.callback;

import android.os.Bundle;

/**
 * Set by the host app in FeedbackManager.mCallback; told of each feedback that was sent, with its
 * request parameters.
 */
public interface FeedbackCallback {
    void onFeedback(Bundle bundle);
}
