/*
 * Measures as an ordinary ImageView, then overrides the height with the measured width, so the
 * view is always square; the constructors only forward to ImageView.
 */
package com.welvalor.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EquisideImageView extends ImageView {

    public EquisideImageView(Context context) {
        super(context);
    }
    public EquisideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
