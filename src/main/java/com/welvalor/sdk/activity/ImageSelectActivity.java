/*
 * Lets the user pick JPEG or PNG images from device storage and returns them to the caller.
 * initData reads the launch options (camera entry, single or multi mode, maximum count, images
 * already chosen) and configures the grid adapter; initViews wires the buttons; loadImages starts
 * a cursor loader whose rows fill the grid. Taps come back through onImageSelected, which updates
 * selectedImages and then the commit and preview buttons. The selection is returned under
 * select_result, either as soon as one image is tapped in single mode or when the commit button is
 * pressed in multi mode.
 */
package com.welvalor.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.R;
import com.welvalor.sdk.adapter.ImageGridAdapter;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.sdk.widget.ImagePreviewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageSelectActivity extends BaseActivity implements ImageGridAdapter.OnImageSelectListener {
    private GridView gridView; // 显示图片的GridView

    /**
     * Current selection; it is the list placed in the result intent, and collectPaths derives
     * selectedPaths from it.
     */
    private ArrayList<ImageItem> selectedImages = new ArrayList<>(); // 已选中的图片
    private boolean showCamera = false; // 是否显示拍照入口
    /**
     * Read from select_count_mode; with a value other than 0 or 1, taps neither select nor return
     * anything and both buttons are hidden.
     */
    private int selectMode = 1; // 选择模式(0代表:单选图片) 1代表:多选图片,默认多选图片

    private ImageGridAdapter imageAdapter; // 显示图片的Adapter

    private TextView commitButton; // 完成按钮
    private TextView previewButton; // 预览按钮

    /**
     * Read from max_select_count and given to the adapter; it also fills the commit button text
     * and the limit toast.
     */
    private int maxCount = 4; // 最大可选图片数

    /**
     * File URI strings of the selection; the preview listener keeps a reference to this same list,
     * so it is refilled in place.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>(); // 已选中的图片的路径

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
        new LoaderManager.LoaderCallbacks<Cursor>() {
            // Column order matters: the query and onLoadFinished refer to columns by index, 0
            // path, 1 display name, 2 date added, 3 MIME type, 4 size.
            private final String[] projection =
                {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID};

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Only loader id 0 is built; it selects external images larger than 0 bytes whose
                // MIME type is image/jpeg or image/png, newest first by date added. Any other id,
                // or an exception while building, returns null.
                if (id == 0) {
                    try {
                        CursorLoader cursorLoader =
                            new CursorLoader(ImageSelectActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                projection[4] + ">0 AND (" + projection[3] + "=? OR " + projection[3] + "=?) ",
                                new String[] {"image/jpeg", "image/png"},
                                projection[2] + " DESC");
                        return cursorLoader;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            // A path counts only if it is non-empty and a file exists there, so rows whose files
            // are gone are dropped.
            private boolean isValidPath(String path) {
                if (TextUtils.isEmpty(path)) {
                    return false;
                }
                File file = new File(path);
                return file.exists();
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // A null or empty cursor leaves the grid as it was. Rows with a missing file or an
                // empty display name are skipped; continue in this do-while jumps to moveToNext,
                // so skipped rows still advance the cursor. The remaining rows become ImageItems
                // in cursor order and replace the adapter's data.
                if (data != null) {
                    if (data.getCount() > 0) {
                        List<ImageItem> imagePathList = new ArrayList<>();
                        data.moveToFirst();
                        do {
                            String path = data.getString(data.getColumnIndexOrThrow(projection[0]));
                            String name = data.getString(data.getColumnIndexOrThrow(projection[1]));
                            long dateTime = data.getLong(data.getColumnIndexOrThrow(projection[2]));
                            if (!isValidPath(path)) {
                                continue;
                            }
                            if (TextUtils.isEmpty(name)) {
                                continue;
                            }

                            ImageItem image = new ImageItem(path, name, dateTime, null);
                            imagePathList.add(image);
                        } while (data.moveToNext());
                        imageAdapter.setData(imagePathList);// 设置数据源
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };

    /**
     * 初始化数据
     */
    private void initData() {
        // Missing extras keep the defaults: no camera entry, multi mode, up to 4 images, nothing
        // preselected.
        Intent data = getIntent();
        ArrayList<ImageItem> originImages = null;
        if (data !=null) {
            showCamera = data.getBooleanExtra("show_camera", false);
            selectMode = data.getIntExtra("select_count_mode", 1);
            maxCount = data.getIntExtra("max_select_count", 4);
            originImages = data.getParcelableArrayListExtra("origin_list");
        }

        // 图片显示
        imageAdapter = new ImageGridAdapter(this, showCamera, 3);
        imageAdapter.setOnImageSelectListener(this);
        imageAdapter.setMaxCount(maxCount);
        // Multi-select is on only when selectMode is 1.
        imageAdapter.setMultiSelect((selectMode == 1));

        // Images passed in under origin_list start out selected both in selectedImages and in the
        // adapter.
        if ((originImages != null) && (originImages.size() > 0)) {
            selectedImages.clear();
            selectedImages.addAll(originImages);
            imageAdapter.setSelectedImages(originImages);
        }
    }

    /**
     * 加载系统相册图片
     */
    private void loadImages() {
        // Uses loader id 0, the only id onCreateLoader builds; initLoader reuses an existing
        // loader with that id instead of starting a new query.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * 收集路径
     */
    private void collectPaths() {
        if (selectedImages != null) {
            selectedPaths.clear();
            for (ImageItem img : selectedImages) {
                String path = img.getPath();
                if (!TextUtils.isEmpty(path)) {
                    Uri uri = Uri.fromFile(new File(path));
                    selectedPaths.add(uri.toString());
                }
            }
        }
    }

    /**
     * 更新预览的状态
     */
    private void updatePreviewState() {
        // With a selection the button is enabled and the paths are rebuilt; with none the button
        // is only disabled and selectedPaths keeps its last contents.
        if (selectedImages != null && selectedImages.size() > 0) {
            previewButton.setEnabled(true);
            collectPaths();
        } else {
            previewButton.setEnabled(false);
        }
    }

    /**
     * 更新提交状态
     */
    private void updateCommitButton() {
        // Single mode has no visible commit button to update. The text is the format string filled
        // with the selected count and maxCount, for example 2 and 4, and the button is disabled
        // while nothing is selected.
        if (selectMode == 0)
            return;
        String buttonName = getString(R.string.feedback_select_image_commit_text);
        if (selectedImages != null) {
            int selectedCount = selectedImages.size();
            commitButton.setText(String.format(Locale.getDefault(), buttonName, selectedCount, maxCount));
            if (selectedCount == 0) {
                commitButton.setEnabled(false);
            } else {
                commitButton.setEnabled(true);
            }
        } else {
            commitButton.setText(String.format(Locale.getDefault(), buttonName, 0, maxCount));
            commitButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs first because initViews reads selectMode and attaches the adapter that
        // initData creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_feedback_image_select);
        if (FeedbackConfig.getInstance().isTransStatusBarEnabled()) {
            setTransparentStatusBar();
            setClipPaddingView(findViewById(R.id.feedback_title));
            setStatusBarDark(FeedbackConfig.getInstance().isDarkMode());
        }
        // 初始化数据
        initData();
        // 加载视图
        initViews(savedInstanceState);
        // 加载相册图片
        loadImages();
    }

    /**
     * 切换图片的选中状态
     *
     * @param item 选中的图片
     */
    private void toggleSelection(ImageItem item) {
        // In multi mode a tap toggles membership; no count check is made here, as the cap is given
        // to the adapter through setMaxCount. In single mode the tapped image is added and the
        // activity finishes at once with it as the result.
        if (item != null) {
            if (selectMode == 1) {
                if (selectedImages.contains(item)) {
                    selectedImages.remove(item);
                } else {
                    selectedImages.add(item);
                }
            } else if (selectMode == 0) {
                selectedImages.add(item);
                Intent data = new Intent();
                data.putParcelableArrayListExtra("select_result", selectedImages);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * 初始化视图
     *
     * @param savedInstanceState Bundle
     */
    private void initViews(Bundle savedInstanceState) {
        commitButton = findViewById(R.id.feedback_select_image_commit);
        previewButton = findViewById(R.id.feedback_preview_text);
        gridView = findViewById(R.id.feedback_select_image_grid_view);
        gridView.setAdapter(imageAdapter);
        findViewById(R.id.feedback_select_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The buttons are shown and wired only in multi mode; otherwise both are hidden.
        if (selectMode == 1) {
            updateCommitButton();
            commitButton.setVisibility(View.VISIBLE);
            commitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns RESULT_OK with the selection under select_result, or RESULT_CANCELED
                    // when nothing is selected, then finishes in either case.
                    if (selectedImages != null && selectedImages.size() > 0) {
                        Intent data = new Intent();
                        data.putParcelableArrayListExtra("select_result", selectedImages);
                        setResult(Activity.RESULT_OK, data);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                }
            });

            previewButton.setVisibility(View.VISIBLE);
            // Running updatePreviewState before the listener is attached fills selectedPaths for
            // any images preselected through origin_list.
            updatePreviewState();
            if (selectedPaths == null) {
                previewButton.setEnabled(false);
            } else {
                // The listener keeps this list reference, so later calls to collectPaths change
                // what it previews; mode 0 is passed to the previewer.
                previewButton.setOnClickListener(new PreviewClickListener(ImageSelectActivity.this, selectedPaths, 0));
            }
        } else {
            commitButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
        }
    }

    private void onCameraClick() {

    }

    //////////////////////////////////// 图片选择回调 /////////////////////////////////

    // 照片选中状态发生变化后：更新提交状态和预览状态
    @Override
    public void onImageSelected(int position, ImageItem imageItem) {
        // With the camera entry shown the first grid position is the camera, so position 0 goes to
        // onCameraClick and is never selected. Any other tap toggles the selection, then the
        // commit and preview buttons are refreshed.
        if (imageAdapter.isShowCamera()) {
            // 显示拍照入口时第一项为相机
            if (position == 0) {
                onCameraClick();
            } else {
                toggleSelection(imageItem);
                updateCommitButton();
                updatePreviewState();
            }
        } else {
            toggleSelection(imageItem);
            updateCommitButton();
            updatePreviewState();
        }
    }

    @Override
    public void onSelectLimitReached() {
        // The limit tip is formatted with maxCount.
        showToast(String.format(Locale.getDefault(), getString(R.string.feedback_select_tips_text), maxCount));
    }

    /**
     * Opens an ImagePreviewer over the paths it was given, or does nothing when that list is
     * empty.
     */
    private class PreviewClickListener implements View.OnClickListener {
        private List<String> paths;
        private int mode; // 预览模式
        private Context context;

        PreviewClickListener(Context context, List<String> paths , int mode) {
            this.paths = paths;
            this.mode = mode;
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            if (paths != null && paths.size() > 0) {
                ImagePreviewer imagePreviewer = new ImagePreviewer(context);
                imagePreviewer.setImagePaths(paths);
                imagePreviewer.setMode(mode); // 图片预览模式
                imagePreviewer.show();
            }
        }
    }
}
