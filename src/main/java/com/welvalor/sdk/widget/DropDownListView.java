package com.welvalor.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalor.sdk.R;

/**
 * ListView with a footer that loads the next page: a tap on the footer (or, with auto-load on,
 * reaching it) calls the bottom listener. The footer reads the loading text until
 * onBottomComplete, then the default text, or the no-more text when the load added no rows.
 */
public class DropDownListView extends ListView {

    private TextView footerView;
    private OnClickListener onBottomListener;
    private String footerDefaultText;
    private String footerNoMoreText;
    private boolean autoLoadOnBottom;
    private boolean loading;
    // 开始加载时的条目数，用于判断是否还有更多数据
    private int countAtBegin;

    public DropDownListView(Context context) {
        super(context);
        initFooter(context);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    private void initFooter(Context context) {
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && onBottomListener != null) {
                    onBottomListener.onClick(v);
                }
            }
        });
    }

    /**
     * This list has no pull-down header; without the drop-down style it does not over-scroll.
     */
    public void setDropDownStyle(boolean dropDownStyle) {
        setOverScrollMode(dropDownStyle ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setOnBottomStyle(boolean onBottomStyle) {
        removeFooterView(footerView);
        if (onBottomStyle) {
            addFooterView(footerView, null, false);
        }
    }

    public void setAutoLoadOnBottom(boolean autoLoadOnBottom) {
        this.autoLoadOnBottom = autoLoadOnBottom;
    }

    public void setFooterDefaultText(String text) {
        footerDefaultText = text;
        if (!loading) {
            footerView.setText(text);
        }
    }

    public void setFooterNoMoreText(String text) {
        footerNoMoreText = text;
    }

    public void setOnBottomListener(OnClickListener listener) {
        onBottomListener = listener;
    }

    public void onBottomBegin() {
        loading = true;
        countAtBegin = getAdapter() == null ? 0 : getAdapter().getCount();
        footerView.setText(R.string.feedback_loading_data);
    }

    /**
     * The callers add the loaded rows right after this call, so the rows are counted once the
     * current message is done.
     */
    public void onBottomComplete() {
        post(new Runnable() {
            @Override
            public void run() {
                boolean noMore = loading && getAdapter() != null && getAdapter().getCount() <= countAtBegin;
                loading = false;
                footerView.setText(noMore ? footerNoMoreText : footerDefaultText);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (autoLoadOnBottom && !loading && onBottomListener != null && getCount() > 0
                && getLastVisiblePosition() == getCount() - 1) {
            onBottomListener.onClick(footerView);
        }
    }
}
