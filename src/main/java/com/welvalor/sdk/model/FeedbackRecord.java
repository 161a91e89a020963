/*
 * Turns one JSON record into a row the adapters read. Every field uses JSONObject's opt readers,
 * so a missing key gives "" or 0 rather than throwing.
 */
package com.welvalor.sdk.model;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One feedback or problem row, read from a list reply's record:
 * {"id", "content", "contact", "reply", "time", "img_ids" (comma-joined URLs), "problem_type_id",
 * "is_help"}.
 */
public class FeedbackRecord {

    private String id;
    private String content;
    private String contact;
    private String reply;
    private String time;
    private ArrayList<String> imageUrls = new ArrayList<>();
    private int problemTypeId;
    private int isHelp;

    FeedbackRecord(JSONObject json) {
        id = json.optString("id");
        content = json.optString("content");
        contact = json.optString("contact");
        reply = json.optString("reply");
        time = json.optString("time");
        // Splits on commas, trims each part and drops empty ones: " a.jpg, ,b.jpg" gives [a.jpg,
        // b.jpg]. A missing img_ids splits to one empty part, leaving the list empty.
        for (String url : json.optString("img_ids").split(",")) {
            if (!TextUtils.isEmpty(url.trim())) {
                imageUrls.add(url.trim());
            }
        }
        // optInt also parses numeric strings such as "3"; anything else gives 0.
        problemTypeId = json.optInt("problem_type_id");
        isHelp = json.optInt("is_help");
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getContact() {
        return contact;
    }

    public String getReply() {
        return reply;
    }

    public String getTime() {
        return time;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public int getProblemTypeId() {
        return problemTypeId;
    }

    public int getIsHelp() {
        return isHelp;
    }
}
