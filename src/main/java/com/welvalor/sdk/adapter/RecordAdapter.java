/*
 * Binds FeedbackRecord rows into a reusable layout: text fields, a reply line whose wording
 * depends on the public or mine mode, and a fixed set of picture slots. The adapter keeps the
 * caller's list, not a copy. setData swaps in a new list and redraws.
 */
package com.welvalor.sdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalor.sdk.R;
import com.welvalor.sdk.activity.ImageShowActivity;
import com.welvalor.sdk.model.FeedbackRecord;
import com.welvalor.sdk.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the feedback and problem lists: content, pictures, time and reply. A picture tap opens
 * ImageShowActivity at that picture. Outside the public list a row without a reply says that the
 * reply is still awaited; in the public list that line is hidden.
 */
public class RecordAdapter extends BaseAdapter {

    private Context context;
    private List<FeedbackRecord> records;
    /**
     * Public until setPublicList or setMineMode changes it; both write this one flag, so the last
     * call wins.
     */
    private boolean publicList = true;
    private boolean editable = true;

    public RecordAdapter(Context context, List<FeedbackRecord> records) {
        this.context = context;
        this.records = records;
    }

    public void setPublicList(boolean publicList) {
        this.publicList = publicList;
    }

    public void setMineMode(boolean mineMode) {
        this.publicList = !mineMode;
    }

    /**
     * A list that is not editable has rows that can not be selected.
     */
    public void setEditable(boolean editable) {
        // Read by both areAllItemsEnabled and isEnabled, so a ListView treats every row as
        // disabled and delivers no item clicks while this is false.
        this.editable = editable;
    }

    public void setData(List<FeedbackRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem still needs a list.
        return records == null ? 0 : records.size();
    }

    @Override
    public FeedbackRecord getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return editable;
    }

    @Override
    public boolean isEnabled(int position) {
        return editable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feedback_record_item, parent, false);
        }
        FeedbackRecord record = getItem(position);
        ((TextView) convertView.findViewById(R.id.feedback_record_content_text)).setText(record.getContent());
        ((TextView) convertView.findViewById(R.id.feedback_record_time_text)).setText(record.getTime());

        TextView replyView = convertView.findViewById(R.id.feedback_record_reply_text);
        // TextUtils.isEmpty covers both null and ""; FeedbackRecord reads a missing reply as "".
        if (!TextUtils.isEmpty(record.getReply())) {
            replyView.setVisibility(View.VISIBLE);
            replyView.setText(context.getString(R.string.feedback_record_reply_text, record.getReply()));
        } else if (!publicList) {
            replyView.setVisibility(View.VISIBLE);
            replyView.setText(R.string.feedback_record_no_reply_text);
        } else {
            replyView.setVisibility(View.GONE);
        }

        // 最多四张图片，多余的格子隐藏
        final ArrayList<String> urls = record.getImageUrls();
        ViewGroup imagesLayout = convertView.findViewById(R.id.feedback_record_images_layout);
        // FeedbackRecord always builds its URL list, so it is never null here; with no pictures
        // the whole strip is hidden.
        imagesLayout.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
        // Walks the layout's slots, not the URLs: two URLs in four slots show two pictures and
        // blank out two.
        for (int i = 0; i < imagesLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) imagesLayout.getChildAt(i);
            if (i < urls.size()) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, urls.get(i), null, imageView);
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the full URL list with the tapped index, so the viewer can open
                        // at that picture.
                        ImageShowActivity.start(context, urls, index);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the shown pictures
                // keep their size and place.
                imageView.setVisibility(View.INVISIBLE);
                // Cleared because the view may be reused, and would otherwise still open an older
                // row's picture.
                imageView.setOnClickListener(null);
            }
        }
        return convertView;
    }
}
