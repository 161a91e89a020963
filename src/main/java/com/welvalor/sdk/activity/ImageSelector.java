/*
 * Collects picker options through chained setters and turns them into an Intent for
 * ImageSelectActivity, which is started for a result. Call create() first, because it builds the
 * static instance that every setter returns.
 */
package com.welvalor.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvalor.sdk.model.ImageItem;

import java.util.ArrayList;

public class ImageSelector {

    /**
     * create() replaces this on each call, and the setters return this shared object rather than
     * the receiver.
     */
    private static ImageSelector instance;

    private boolean showCamera = false;
    private int maxCount = 4;
    private int selectCountMode = 1;
    /**
     * This is sent only when it is non-null, so by default the picker gets no origin_list extra.
     */
    private ArrayList<ImageItem> originImages;

    private ImageSelector() {
    }

    public static ImageSelector create() {
        instance = new ImageSelector();
        return instance;
    }

    public ImageSelector setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return instance;
    }

    public ImageSelector setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return instance;
    }

    public ImageSelector selectSingle() {
        selectCountMode = 1;
        return instance;
    }

    public ImageSelector setOriginImages(ArrayList<ImageItem> originImages) {
        this.originImages = originImages;
        return instance;
    }

    /**
     * The picked result comes back to the activity's onActivityResult under this same request
     * code.
     */
    public void startPicker(Activity activity, int code) {
        Intent intent = buildIntent(activity);
        activity.startActivityForResult(intent, code);
    }

    private Intent buildIntent(Context context) {
        Intent intent = new Intent(context, ImageSelectActivity.class);
        intent.putExtra("show_camera", showCamera);
        intent.putExtra("max_select_count", maxCount);
        if (originImages != null) {
            intent.putExtra("origin_list", originImages);
        }
        intent.putExtra("select_count_mode", selectCountMode);
        return intent;
    }

}
