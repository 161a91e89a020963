package com.welvalor.sdk.model;

/**
 * Reply to a feedback or problem submission. getMessage is the server's text, shown on failure.
 */
public class CommitResult extends ResponseModel {

    public static CommitResult parse(String json) {
        CommitResult result = new CommitResult();
        return result.read(json) ? result : null;
    }

    public String getMessage() {
        return message;
    }
}
