package com.welvalor.sdk.widget;

import android.content.Context;

import com.welvalor.sdk.activity.ImageShowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the given pictures full screen in ImageShowActivity, starting at the first one.
 */
public class ImagePreviewer {

    private Context context;
    private List<String> imagePaths;
    // 预览模式，0 为全屏预览，也是唯一的模式
    private int mode;

    public ImagePreviewer(Context context) {
        this.context = context;
    }

    public void setImagePaths(List<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The paths are copied, so later changes to the caller's list do not reach the viewer.
     */
    public void show() {
        if (imagePaths != null) {
            ImageShowActivity.start(context, new ArrayList<>(imagePaths), 0);
        }
    }
}
