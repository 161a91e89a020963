/*
 * Lists problem types by name in a stock one-line row. setData replaces the whole list with a
 * single change notice.
 */
package com.welvalor.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvalor.sdk.model.ProblemType;

import java.util.List;

/**
 * One row per problem type showing its name; the row's item is the ProblemType itself.
 */
public class ProblemTypeAdapter extends ArrayAdapter<ProblemType> {

    public ProblemTypeAdapter(Context context, List<ProblemType> types) {
        // simple_list_item_1's root is a TextView, which the cast in getView relies on.
        super(context, android.R.layout.simple_list_item_1);
        setData(types);
    }

    public void setData(List<ProblemType> types) {
        // Keeps clear and addAll from each notifying; the one notifyDataSetChanged at the end
        // covers both, and a null list leaves the adapter empty.
        setNotifyOnChange(false);
        clear();
        if (types != null) {
            addAll(types);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the toString text ArrayAdapter sets with the type's name.
        view.setText(getItem(position).getName());
        return view;
    }
}
