/*
 * Backs an album grid whose position 0 may be a camera cell, so with the camera shown, grid
 * positions are one ahead of the picture list. The selection is a private list of ImageItem
 * objects matched through ImageItem.equals, which compares file paths. Items rebuilt from an
 * intent therefore still show as marked. getView binds each cell's click to onItemClick, which
 * updates the selection before telling the listener.
 */
package com.welvalor.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.welvalor.sdk.R;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.sdk.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Album grid: the camera cell first when shown, then one square thumbnail per picture with a mark
 * when it is selected. In multi-select a tap toggles the mark, and a tap that would select more
 * than the maximum reports onSelectLimitReached instead.
 */
public class ImageGridAdapter extends BaseAdapter {

    public interface OnImageSelectListener {
        void onImageSelected(int position, ImageItem item);

        void onSelectLimitReached();
    }

    private Context context;
    private boolean showCamera;
    private List<ImageItem> images = new ArrayList<>();
    private final List<ImageItem> selectedImages = new ArrayList<>();
    private OnImageSelectListener listener;
    private int maxCount;
    private boolean multiSelect;
    // 缩略图按格子大小解码
    private RequestOptions options;

    public ImageGridAdapter(Context context, boolean showCamera, int columns) {
        this.context = context;
        this.showCamera = showCamera;
        // Thumbnail side is the screen width over the column count; 1080 px over 4 columns gives
        // 270 px. columns must be above zero, since it divides.
        int size = context.getResources().getDisplayMetrics().widthPixels / columns;
        // Asks Glide to decode each thumbnail at size by size rather than at full resolution.
        options = RequestOptions.overrideOf(size);
    }

    public void setOnImageSelectListener(OnImageSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at 0, so with multi-select on and no maximum set, every attempt to select reports the
     * limit.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't alter the marks.
     */
    public void setSelectedImages(List<ImageItem> selected) {
        selectedImages.clear();
        selectedImages.addAll(selected);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setData(List<ImageItem> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    @Override
    public int getCount() {
        // Five pictures with the camera shown give six cells.
        return images.size() + (showCamera ? 1 : 0);
    }

    /**
     * Null for the camera cell.
     */
    @Override
    public ImageItem getItem(int position) {
        // With the camera shown, position 3 maps to images.get(2).
        if (showCamera) {
            return position == 0 ? null : images.get(position - 1);
        }
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feedback_image_grid_item, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.feedback_image_grid_image);
        CheckBox checkBox = convertView.findViewById(R.id.feedback_image_grid_check);
        final ImageItem item = getItem(position);
        // A null item is the camera cell, which never shows a check box.
        if (item == null) {
            imageView.setImageResource(android.R.drawable.ic_menu_camera);
            checkBox.setVisibility(View.GONE);
        } else {
            ImageLoader.loadImage(context, item.getPath(), options, imageView);
            checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selectedImages.contains(item));
        }
        // Set on every bind because position and item are captured; a recycled view must not keep
        // an older cell's values.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(position, item);
            }
        });
        return convertView;
    }

    /**
     * The camera cell and single-select taps skip the selection and go straight to
     * onImageSelected, with a null item for the camera.
     */
    private void onItemClick(int position, ImageItem item) {
        if (item != null && multiSelect) {
            if (selectedImages.contains(item)) {
                selectedImages.remove(item);
            } else if (selectedImages.size() >= maxCount) {
                if (listener != null) {
                    listener.onSelectLimitReached();
                }
                return;
            } else {
                selectedImages.add(item);
            }
            notifyDataSetChanged();
        }
        // Also reached after a select or unselect in multi-select, with the tapped item.
        if (listener != null) {
            listener.onImageSelected(position, item);
        }
    }
}
