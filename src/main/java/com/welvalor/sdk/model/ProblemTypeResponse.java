/*
 * Parses the problem type reply: ResponseModel.read first takes the code, message and data from
 * the envelope, then each object in the data array becomes one ProblemType in the types list.
 */
package com.welvalor.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The problem type list: data = [{"id": int, "name": "..."}...].
 */
public class ProblemTypeResponse extends ResponseModel {

    private List<ProblemType> types;

    public static ProblemTypeResponse fromJson(String json) {
        ProblemTypeResponse response = new ProblemTypeResponse();
        // A body that is not a JSON object gives null instead of a response, so callers must check
        // for null before calling isSuccess.
        if (!response.read(json)) {
            return null;
        }
        // When data is missing or is not an array, types stays null, while an array holding no
        // objects gives an empty list.
        if (response.data instanceof JSONArray) {
            JSONArray array = (JSONArray) response.data;
            response.types = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    ProblemType type = new ProblemType();
                    // optInt and optString fall back to default values when a key is missing, so a
                    // bad entry does not fail the whole list.
                    type.setId(item.optInt("id"));
                    type.setName(item.optString("name"));
                    response.types.add(type);
                }
            }
        }
        return response;
    }

    public List<ProblemType> getTypes() {
        return types;
    }
}
