/*
 * Loads an image from a URL into itself through ImageLoader and toggles two externally supplied
 * views to reflect the load. setPlaceholderViews should be called before setImageUrl, since each
 * step only touches the views already stored and skips null ones. setImageUrl shows the
 * placeholder and hides the content view, then loads: success hides both, while failure or an
 * empty URL hides the placeholder, shows the content view and applies the error or default image
 * when its resource ID is nonzero.
 */
package com.welvalor.sdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welvalor.sdk.util.ImageLoader;

public class NetworkImageView extends ImageView {

    // 可见控件
    private View placeholderView;
    private View contentView;
    // 默认图片和加载失败图片 ID
    private int defaultImageResId;
    private int errorImageResId;
    // 图片 URL
    private String imageUrl;

    // 构造函数
    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 获取图片 URL
    public String getImageURL() {
        return imageUrl;
    }

    // 设置默认图片的 ID
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    // 设置加载失败图片的 ID
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }

    // 设置要加载的图片 URL
    public void setImageUrl(String url) {
        // Resetting visibility before loading makes each new URL start with the placeholder
        // showing.
        imageUrl = url;
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(VISIBLE);
        }
        loadImage(false);
    }

    public void setPlaceholderViews(View placeholderView, View contentView) {
        this.placeholderView = placeholderView;
        this.contentView = contentView;
    }

    /**
     * Loads with no request options; both handlers post their visibility changes to the view so
     * they run on the UI thread.
     */
    void loadImage(boolean isInLayoutPass) {
        if (TextUtils.isEmpty(imageUrl)) {
            showDefaultImage();
            return;
        }
        ImageLoader.loadImage(getContext(), imageUrl, null,this, new ImageLoader.Callback() {
            @Override
            public void onSuccess() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView != null) {
                            contentView.setVisibility(GONE);
                        }
                        if (placeholderView != null) {
                            placeholderView.setVisibility(GONE);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView != null) {
                            contentView.setVisibility(VISIBLE);
                        }
                        if (placeholderView != null) {
                            placeholderView.setVisibility(GONE);
                        }
                    }
                });
                // With no error resource set, the view keeps whatever the loader left in it.
                if (errorImageResId != 0) {
                    setImageResource(errorImageResId);
                }
            }
        });
    }

    /**
     * Used when the URL is empty; the image is set at once, while the visibility change runs later
     * from the view's message queue.
     */
    private void showDefaultImage() {
        post(new Runnable() {
            @Override
            public void run() {
                if (contentView != null) {
                    contentView.setVisibility(VISIBLE);
                }
                if (placeholderView != null) {
                    placeholderView.setVisibility(GONE);
                }
            }
        });
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            // 如果没有设置默认图片，则可以清空当前 ImageView 的图片
            setImageBitmap(null);
        }
    }

}
