package com.welvalor.sdk.model;

import org.json.JSONObject;

/**
 * The reply envelope of every feedback URL: {"code": 200, "msg": "...", "data": ...}. Success is
 * code 200; any other code is an error whose text is in "msg".
 */
public class ResponseModel {

    private int code;
    String message;
    Object data;

    /**
     * Returns null when the body is null or not a JSON object.
     */
    public static ResponseModel parse(String json) {
        ResponseModel model = new ResponseModel();
        return model.read(json) ? model : null;
    }

    boolean read(String json) {
        try {
            JSONObject object = new JSONObject(json);
            code = object.optInt("code", -1);
            message = object.optString("msg");
            data = object.opt("data");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public Object getData() {
        return data;
    }
}
