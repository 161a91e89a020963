/*
 * Parses one page of feedback records: ResponseModel.read takes the envelope, then data's "list"
 * becomes FeedbackRecord objects and "next" becomes the start index for the following request.
 */
package com.welvalor.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a record list: data = {"list": [record...], "next": start index of the next page, 0
 * when nothing is left}.
 */
public class RecordPageResponse extends ResponseModel {

    private List<FeedbackRecord> records;
    private int nextPage;

    public static RecordPageResponse parse(String json) {
        RecordPageResponse response = new RecordPageResponse();
        if (!response.read(json)) {
            return null;
        }
        if (response.data instanceof JSONObject) {
            JSONObject page = (JSONObject) response.data;
            // A missing "next" reads as 0, which the class comment gives as the value for nothing
            // left, so a missing key is treated like the last page.
            response.nextPage = page.optInt("next", 0);
            JSONArray list = page.optJSONArray("list");
            response.records = new ArrayList<>();
            // A missing or non-array list leaves records as an empty list, but a data value that
            // is not an object leaves records null and nextPage 0.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject record = list.optJSONObject(i);
                if (record != null) {
                    response.records.add(new FeedbackRecord(record));
                }
            }
        }
        return response;
    }

    public List<FeedbackRecord> getRecords() {
        return records;
    }

    public int getNextPage() {
        return nextPage;
    }
}
