package com.welvalor.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EquisideLayout extends FrameLayout {

    public EquisideLayout(Context context) {
        super(context);
    }
    public EquisideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is forced to the measured width, so the layout is always square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
