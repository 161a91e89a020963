/*
 * Builds a feedback form inside a vertical LinearLayout: a text box with a remaining-character
 * counter out of 200, four picture slots, contact rows taken from the config, and a commit button.
 * Picked images arrive through setImageItems, are compressed on a background thread, then
 * uploaded, and each upload result updates its ImageItem and schedules a merged slot refresh.
 * commit refuses while uploads are pending or the trimmed text is shorter than the capped minimum,
 * then bundles text, contact, joined upload URLs and the two extend values for the
 * EditFeedbackCallback. The host should call setActivity and setEditFeedbackCallback before use;
 * without a callback nothing is sent or opened.
 */
package com.welvalor.sdk.widget;

import static com.welvalor.sdk.FeedbackManager.TYPE_FEEDBACK;
import static com.welvalor.sdk.FeedbackManager.TYPE_PROBLEM;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.R;
import com.welvalor.sdk.activity.ImageSelector;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.sdk.model.ResponseModel;
import com.welvalor.sdk.permission.PermissionUtils;
import com.welvalor.sdk.util.ClickThrottle;
import com.welvalor.sdk.util.CommonUtils;
import com.welvalor.sdk.util.ImageLoader;
import com.welvalor.sdk.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class EditFeedbackView extends LinearLayout {

    private TextView headTitleView;
    private TextView leftTipsView;
    private EditText contentEdit;
    private TextView pictureTitleView;
    private TextView pictureCountView;
    private TextView contactTitleView;
    private EditText contactEdit;
    private TextView wechatNumberView;
    private View contactLayout;
    private View contactDivider;
    private TextView qqNumberView;
    /**
     * Receives the commit bundle and the image selector; while it is null, commit and
     * openImagePicker build their results and then drop them.
     */
    private EditFeedbackCallback callback;
    private TextView commitButton;
    /**
     * Chooses problem or feedback texts for the titles, toasts and button, and is also passed to
     * the image upload call.
     */
    private boolean fromProblems;
    /**
     * Read once from the config in initView, so later config changes are not reflected here; an
     * empty value hides the matching contact row.
     */
    private String qqNumber;
    private String qqGroupKey;
    private String wechatNumber;
    /**
     * The four picture slots, filled in display order in initView; slot i shows imageItems entry
     * i, and the slot right after the last entry becomes the add button.
     */
    private final ArrayList<View> imageViews = new ArrayList<>();
    /**
     * Current pictures in slot order; setImageItems stores the caller's list object itself, so
     * reset clearing it also empties that list.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<>();
    /**
     * Sent as the two extension values on commit, with null turned into an empty string.
     */
    private String extend;
    private String extendTwo;

    /**
     * Used for the storage permission check or request and for the permission tip; set by the host
     * through setActivity.
     */
    private Activity activity;

    private View seeMoreView;

    /**
     * Singleton config read at construction for contact values, hints, section titles and the
     * minimum input length.
     */
    private FeedbackConfig config = FeedbackConfig.getInstance();

    /**
     * Rebinds every slot with resetData false, so each picture slot reloads its image from its
     * path.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshImageViews(false);
        }
    };

    private void scheduleRefresh() {
        // Dropping the pending run first restarts the 250 ms wait: three calls 100 ms apart give a
        // single refresh 250 ms after the last one.
        removeCallbacks(refreshRunnable);
        postDelayed(refreshRunnable, 250); /*合并短时间内的多次刷新*/
    }

    /**
     * The picker opens at once only when storage permissions are already held; otherwise this
     * click either requests them with request code 4608, leaving the picker closed, or shows a tip
     * when the config turns requests off.
     */
    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (PermissionUtils.hasPermissions(activity, PermissionUtils.storagePermissions)) {
                openImagePicker();
            } else {
                if (FeedbackConfig.getInstance().isRequestPermission()) {
                    PermissionUtils.requestPermissions(activity, 4608, PermissionUtils.storagePermissions);
                } else {
                    // The null check guards only the tip; the permission calls above receive the
                    // activity as it stands.
                    if (activity != null) {
                        showToast(activity.getString(R.string.feedback_permission_tips));
                    }
                }
            }
        }
    };

    /**
     * All three constructors inflate and wire the layout through initView, so the child views
     * exist before any setter runs.
     */
    public EditFeedbackView(Context context) {
        super(context);
        initView(context);
    }

    public EditFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEditFeedbackCallback(EditFeedbackCallback callback) {
        this.callback = callback;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setExtendTwo(String extendTwo) {
        this.extendTwo = extendTwo;
    }

    /**
     * The flag picks the problem texts or the feedback texts. The config titles are looked up with
     * TYPE_PROBLEM or TYPE_FEEDBACK, and an empty config value falls back to the matching string
     * resource.
     */
    public void setFromProblemsAction(boolean isFromQAA) {
        fromProblems = isFromQAA;
        // setCommitEnabled(true) later picks the button text from the same flag, so the text stays
        // consistent after it is re-enabled.
        if (commitButton != null) {
            commitButton.setText(isFromQAA ? R.string.feedback_problem_commit_content_text : R.string.feedback_commit_content_text);
        }
        int problemType = fromProblems ? TYPE_PROBLEM : TYPE_FEEDBACK;
        if (headTitleView != null) {
            int fallbackResId = problemType != TYPE_FEEDBACK ? R.string.feedback_problem_question_and_advice_text
                    : R.string.feedback_question_and_advice_text;
            setTextOrDefault(headTitleView, config.getInputSectionTitle(problemType), fallbackResId);
        }
        if (pictureTitleView != null) {
            setTextOrDefault(pictureTitleView, config.getUploadPicSectionTitle(problemType), R.string.feedback_pictures_title_text);
        }
        if (contactTitleView != null) {
            setTextOrDefault(contactTitleView, config.getUsSectionTitle(problemType), R.string.feedback_contact_title_text);
        }
    }

    public void setSeeMoreViewVisibility(int visibility) {
        if (seeMoreView != null) {
            seeMoreView.setVisibility(visibility);
        }
    }

    /**
     * The checks run in order and stop at the first failure with a toast: pending uploads, empty
     * text, then trimmed length below the minimum.
     */
    private void commit() {
        if (hasPendingUploads()) {
            showToast(getStringOrNull(R.string.feedback_uploading_images_tips_text));
            return;
        }

        // Emptiness is tested before trimming, so text of only spaces passes here and is then
        // caught by the length check whenever the minimum is above zero.
        String content = contentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            if (fromProblems) {
                showToast(getStringOrNull(R.string.feedback_commit_empty_problem_tips_text));
            } else {
                showToast(getStringOrNull(R.string.feedback_commit_empty_content_tips_text));
            }
            return;
        }
        content = content.trim();
        int minInputLength = config.getMinInputLength();
        // The minimum is capped at the 200-character counter limit, so a configured 300 requires
        // 200. Example: "  ab  " trims to "ab", length 2, and with a minimum of 5 the toast
        // reports 5.
        if (minInputLength > 200) {
            minInputLength = 200;
        }
        if (content.length() < minInputLength) {
            if (fromProblems) {
                showToast(getStringFormatted(R.string.feedback_problem_commit_less_content_tips_text, minInputLength));
            } else {
                showToast(getStringFormatted(R.string.feedback_commit_less_content_tips_text, minInputLength));
            }
            return;
        }
        String contact = contactEdit.getText().toString().trim();
        // Comma-joined upload URLs of every picture in list order; an empty string when there are
        // none.
        String images = getUploadImageList();

        String ext = extend;
        if (ext == null) {
            ext = "";
        }
        String ext2 = extendTwo;
        if (ext2 == null) {
            ext2 = "";
        }
        // The bundle is built even without a callback; it is delivered only to a present callback
        // and otherwise dropped.
        Bundle feedbackParams = FeedbackApi.buildFeedbackParams(content, contact, null, ext, ext2, images, null);

        // Copied to a local so the null check and the call use the same reference.
        EditFeedbackCallback cb = callback;
        if (cb != null) {
            cb.onCommit(feedbackParams);
        }
    }

    /**
     * Inflation must come first, since every findViewById below looks into the inflated layout,
     * and the contact values must be read before updateContactViews uses them.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.feedback_edit_feedback_view, this);
        qqNumber = config.getQqNumber();
        wechatNumber = config.getWechatNumber();
        qqGroupKey = config.getQqSecretKey();
        headTitleView = findViewById(R.id.feedback_content_head_title_view);
        leftTipsView = findViewById(R.id.feedback_content_left_tips_text_view);
        contentEdit = findViewById(R.id.feedback_content_edit_text);
        pictureTitleView = findViewById(R.id.feedback_upload_picture_title_view);
        pictureCountView = findViewById(R.id.feedback_pictures_upload_count_text_view);
        contactTitleView = findViewById(R.id.feedback_contact_us_title_view);
        contactEdit = findViewById(R.id.feedback_contact_edit_text);
        wechatNumberView = findViewById(R.id.feedback_contact_wechat_number_text_view);
        contactLayout = findViewById(R.id.feedback_contact_us_layout);
        contactDivider = findViewById(R.id.feedback_contact_divider_view);
        qqNumberView = findViewById(R.id.feedback_contact_qq_number_text_view);
        commitButton = findViewById(R.id.commit_button);
        seeMoreView = findViewById(R.id.feedback_see_more_title_view);
        // A configured hint wins; otherwise the default hint is formatted with the uncapped
        // minimum length from the config.
        if (!TextUtils.isEmpty(config.getEditTextHint())) {
            contentEdit.setHint(config.getEditTextHint());
        } else {
            String hint = getStringFormatted(R.string.feedback_edit_hint_q_and_a_text, config.getMinInputLength());
            contentEdit.setHint(hint);
        }

        // Without a configured second hint the contact field keeps the hint from the layout.
        if (!TextUtils.isEmpty(config.getEditTextHint2())){
            contactEdit.setHint(config.getEditTextHint2());
        }

        updateContactViews();
        // Starts the counter at the full 200 before any text is typed.
        updateLimitHint(200);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw length, spaces included, unlike commit's trimmed check: 45
                // characters give 155, and 230 give -30, which updateLimitHint shows in the
                // over-limit color.
                int inputCount = 200;
                if (!TextUtils.isEmpty(s)) {
                    inputCount -= s.length();
                }
                updateLimitHint(inputCount);
            }
        });
        commitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                /*快速点击判断*/
                if (ClickThrottle.isFastClick()) {
                    return;
                }
                commit();
            }
        });
        // The add order fixes which slot pairs with which ImageItem index in bindImageItem.
        imageViews.clear();
        imageViews.add(findViewById(R.id.feedback_show_image_item_1));
        imageViews.add(findViewById(R.id.feedback_show_image_item_2));
        imageViews.add(findViewById(R.id.feedback_show_image_item_3));
        imageViews.add(findViewById(R.id.feedback_show_image_item_4));
        updatePictureCount();
        refreshImageViews(false);
    }

    /**
     * Null or empty strings are skipped, so a failed resource lookup shows nothing rather than an
     * empty toast.
     */
    private void showToast(String content) {
        if (getContext() == null) {
            return;
        }
        if (!TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
        }
    }

    private void updatePictureCount() {
        if (pictureCountView != null) {
            int count = imageItems == null ? 0 : imageItems.size();
            // Formatted with the current count and the fixed maximum 4, matching the four slots
            // and the selector's max count, e.g. 2 and 4.
            String text = getStringFormatted(R.string.feedback_pictures_count_text, count, 4);
            pictureCountView.setText(text == null ? "" : text);
        }
    }

    private void updateContactViews() {
        // Three cases: both values empty hides the whole contact area; exactly one present keeps
        // the area but hides the divider; both present shows both rows and the divider.
        if (TextUtils.isEmpty(qqNumber) && TextUtils.isEmpty(wechatNumber)) {
            contactLayout.setVisibility(GONE);
            return;
        } else {
            contactLayout.setVisibility(VISIBLE);
        }
        if (TextUtils.isEmpty(qqNumber) || TextUtils.isEmpty(wechatNumber)) {
            contactDivider.setVisibility(GONE);
        } else {
            contactDivider.setVisibility(VISIBLE);
        }

        if (!TextUtils.isEmpty(wechatNumber)) {
            contactLayout.findViewById(R.id.feedback_wechat_contact_layout).setVisibility(VISIBLE);
            wechatNumberView.setText(wechatNumber);
            contactLayout.findViewById(R.id.feedback_wechat_contact_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.copyToClipboard(getContext(), wechatNumber);
                    showToast(getStringOrNull(R.string.feedback_clipboard_text));
                }
            });
        } else {
            contactLayout.findViewById(R.id.feedback_wechat_contact_layout).setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(qqNumber)) {
            contactLayout.findViewById(R.id.feedback_qq_contact_layout).setVisibility(VISIBLE);
            qqNumberView.setText(qqNumber);
            contactLayout.findViewById(R.id.feedback_qq_contact_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joining the group with the configured key is tried first; only when that
                    // returns false is the QQ number copied and the toast shown.
                    boolean joined = CommonUtils.joinQQGroup(getContext(), qqGroupKey);
                    if (!joined) {
                        CommonUtils.copyToClipboard(getContext(), qqNumber);
                        showToast(getStringOrNull(R.string.feedback_clipboard_text));
                    }
                }
            });
        } else {
            contactLayout.findViewById(R.id.feedback_qq_contact_layout).setVisibility(GONE);
        }
    }

    /**
     * Binds one slot from its index: with 2 pictures, slots 0 and 1 show them, slot 2 becomes the
     * add button and slot 3 is hidden; with 4 pictures there is no add slot.
     */
    private void bindImageItem(View item, int number, int imageSize, boolean resetData) {

        // A slot that is not a view group cannot hold the image, progress and delete children, so
        // it is left untouched.
        if (!(item instanceof ViewGroup)) {
            return;
        }
        ImageView imageView = item.findViewById(R.id.feedback_show_image_image);
        ProgressBar progressBar = item.findViewById(R.id.feedback_show_image_progress);
        View deleteView = item.findViewById(R.id.feedback_show_image_close);

        if (number < imageSize) {
            item.setVisibility(VISIBLE);

            // Clears the add-picture listener this slot may still carry from a bind where it was
            // the add slot.
            imageView.setOnClickListener(null);

            ImageItem imageItem = imageItems.get(number);
            // Deletion goes by item id rather than slot index, so it still removes the right
            // picture after the list shifts.
            deleteView.setOnClickListener(new DeleteImageListener(imageItem.getId()));

            // With resetData true the picture is not reloaded from its path; reset passes true.
            if (!resetData) {
                RequestOptions options = RequestOptions.placeholderOf(R.drawable.feedback_empty_default_image)
                        .error(R.drawable.feedback_empty_default_image)
                        .centerCrop();

                ImageLoader.loadImage(getContext(), imageItem.getPath(), options, imageView);
            }

            // While waiting or uploading, the delete button is hidden so the picture cannot be
            // removed mid-upload, and the bar shows the item's progress.
            if (imageItem.isWaitingUpload() || imageItem.isUploading()) {
                progressBar.setVisibility(VISIBLE);
                deleteView.setVisibility(INVISIBLE);

                progressBar.setProgress(imageItem.getProgress());
            } else {

                if (imageItem.isUploadSuccess()) {
                    progressBar.setVisibility(INVISIBLE);
                    deleteView.setVisibility(VISIBLE);
                } else {
                    // Neither pending nor successful: the picture is replaced by the default image
                    // while delete stays available so the user can remove it.
                    progressBar.setVisibility(INVISIBLE);
                    deleteView.setVisibility(VISIBLE);

                    imageView.setImageResource(R.drawable.feedback_empty_default_image);
                }
            }
        } else if (number == imageSize) {
            item.setVisibility(VISIBLE);
            imageView.setImageResource(R.drawable.feedback_add_image_default);
            progressBar.setVisibility(INVISIBLE);
            deleteView.setVisibility(INVISIBLE);
            imageView.setOnClickListener(addImageClickListener);
            deleteView.setOnClickListener(null);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the other slots keep
            // their positions.
            item.setVisibility(INVISIBLE);
            imageView.setOnClickListener(null);
            deleteView.setOnClickListener(null);
        }
    }

    /**
     * 刷新图片数据
     */
    private void refreshImageViews(boolean resetData) {
        if (imageViews == null || imageViews.size() <= 0) {
            return;
        }
        // A null list counts as zero pictures, which makes slot 0 the add button.
        int imageSize = imageItems != null ? imageItems.size() : 0;
        for (int i = 0; i < imageViews.size(); i++) {
            View item = imageViews.get(i);
            bindImageItem(item, i, imageSize, resetData);
        }
    }

    /**
     * Lets commit refuse to send while any picture is still waiting or uploading, since its upload
     * URL is only set once its result arrives.
     */
    private boolean hasPendingUploads() {
        if (imageItems != null && imageItems.size() > 0) {
            for (ImageItem item : imageItems) {
                if (item.isWaitingUpload() || item.isUploading()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabling shows the committing text; enabling restores the text that fromProblems selects.
     */
    public void setCommitEnabled(boolean enabled) {
        if (commitButton != null) {
            commitButton.setEnabled(enabled);
            if (enabled) {
                commitButton.setText(fromProblems ? R.string.feedback_problem_commit_content_text
                        : R.string.feedback_commit_content_text);
            } else {
                commitButton.setText(R.string.feedback_is_commit);
            }
        }
    }

    /**
     * Stops right after removing, since continuing a for-each over a just-modified ArrayList can
     * throw ConcurrentModificationException; an unknown id removes nothing but the count is still
     * updated.
     */
    private void removeImageById(long id) {
        if (imageItems != null && imageItems.size() > 0) {
            for (ImageItem item : imageItems) {
                if (item.getId() == id) {
                    imageItems.remove(item);
                    scheduleRefresh();
                    break;
                }
            }
            updatePictureCount();
        }

    }

    /**
     * Null or empty input is ignored, so this cannot clear pictures; reset does that. When
     * pictures exist, each incoming item equal to an existing one first copies from that entry,
     * then the incoming list replaces the old one.
     */
    public void setImageItems(ArrayList<ImageItem> items) {
        if (items != null && items.size() > 0) {
            if (imageItems == null || imageItems.size() <= 0) {
                imageItems = items;
            } else {
                for (ImageItem item : items) {
                    int index = imageItems.indexOf(item);
                    if (index >= 0) {
                        item.copyFrom(imageItems.get(index));
                    }
                }
                imageItems = items;
            }
            updatePictureCount();
            // Starts compression, which is then followed by upload for items still waiting to
            // upload.
            compressImages();
        }
    }

    /**
     * Compression runs on a new thread over a copy of the current list, so deleting, resetting or
     * picking again on the UI thread meanwhile leaves its loop intact. Upload and refresh are
     * posted back to the view afterwards.
     */
    private void compressImages() {
        final ArrayList<ImageItem> items = new ArrayList<>(imageItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ImageItem item : items) {
                    if (item.isWaitingUpload()) {
                        // First pass at 600 by 600; if that file exceeds 204800 bytes, a second
                        // pass at 300 by 300 is made from the original and the first file is
                        // deleted. When a pass returns null the item keeps no compressed path and
                        // the upload uses the original path.
                        File compressFile = ImageUtils.compressImage(getContext(), item.getPath(), 600, 600);
                        if (compressFile != null) {
                            if (compressFile.length() > 204800) {
                                File compressFile2 = ImageUtils.compressImage(getContext(), item.getPath(), 300, 300);
                                if (compressFile2 != null) {
                                    item.setCompressPath(compressFile2.getAbsolutePath());
                                }
                                CommonUtils.deleteFile(compressFile.getAbsolutePath());
                            } else {
                                item.setCompressPath(compressFile.getAbsolutePath());
                            }
                        }
                    }
                }
                // uploadPendingImages walks the current list rather than the copy, so pictures
                // picked while compressing are included too.
                EditFeedbackView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        /*上传图片*/
                        uploadPendingImages();
                        /*刷新图片*/
                        refreshImageViews(false);
                    }
                });
            }
        }).start();
    }

    /**
     * 上传图片
     */
    private void uploadPendingImages() {
        // Each waiting item gets state 1 and progress 15 before its request starts, then its
        // compressed file is uploaded, or its original path when compression produced none.
        if (imageItems != null && imageItems.size() > 0) {
            for (ImageItem item : imageItems) {
                if (item.isWaitingUpload()) {
                    item.setState(1);
                    item.setProgress(15);

                    String imagePath = item.getCompressPath();
                    if (TextUtils.isEmpty(imagePath)) {
                        imagePath = item.getPath();
                    }
                    FeedbackApi.uploadImage(getContext(), imagePath, fromProblems, item.getId(), new StringResultCallback() {
                        @Override
                        public void onSuccess(long id, String responseData) {
                            // A response that fails to parse or reports no success is handled like
                            // a network failure: the result gets a null URL.
                            ResponseModel model = ResponseModel.parse(responseData);
                            if (model != null && model.isSuccess()) {
                                onUploadResult(id, String.valueOf(model.getData()));
                            } else {
                                onUploadResult(id, null);
                            }
                        }

                        @Override
                        public void onFailure(long id, Throwable throwable) {
                            onUploadResult(id, null);
                        }

                    });

                }
            }
        }
    }

    /**
     * An empty URL sets progress 0 and state 3, a URL sets progress 100 and state 2; either way
     * the compressed file is deleted and its path cleared. Results for ids no longer in the list,
     * such as deleted pictures, are ignored.
     */
    private void onUploadResult(long imageItemID, String resultUrl) {
        if (imageItems != null && imageItems.size() > 0) {
            for (ImageItem item : imageItems) {
                if (item.getId() == imageItemID) {
                    if (TextUtils.isEmpty(resultUrl)) {
                        item.setProgress(0);
                        item.setState(3);
                    } else {
                        item.setUploadUrl(resultUrl);
                        item.setProgress(100);
                        item.setState(2);
                    }
                    CommonUtils.deleteFile(item.getCompressPath());
                    item.setCompressPath(null);
                    scheduleRefresh();
                    break;
                }
            }

        }
    }

    class DeleteImageListener implements OnClickListener {
        private long imageItemID = 0;

        DeleteImageListener(long id) {
            imageItemID = id;
        }

        @Override
        public void onClick(View view) {
            removeImageById(imageItemID);
        }
    }

    /**
     * Joins each picture's upload URL with commas in list order: URLs a and b give "a,b"; no
     * pictures give an empty string.
     */
    private String getUploadImageList() {
        String result = "";
        if (imageItems != null && imageItems.size() > 0) {
            for (ImageItem item : imageItems) {
                if (!TextUtils.isEmpty(result)) {
                    result += "," + item.getUploadUrl();
                } else {
                    result += item.getUploadUrl();
                }
            }
        }
        return result;
    }

    /**
     * Configures a single-pick selector with no camera and a maximum of 4, passing existing
     * pictures when there are any, and hands it to the callback instead of starting it; with no
     * callback nothing opens.
     */
    public void openImagePicker() {
        ImageSelector selector = ImageSelector.create();
        selector.setShowCamera(false);
        selector.setMaxCount(4);
        selector.selectSingle();
        if (imageItems != null && imageItems.size() > 0) {
            selector.setOriginImages(imageItems);
        }
        EditFeedbackCallback cb = callback;
        if (cb != null) {
            cb.onPickImages(selector);
        }
    }

    /**
     * onCommit receives the finished bundle and onPickImages the configured selector; both are
     * called on the thread that handled the click.
     */
    public interface EditFeedbackCallback {
        void onCommit(Bundle bundle);

        void onPickImages(ImageSelector selector);
    }

    /**
     * Colors the whole tip with the over-limit color when leftCount is 0 or below and spans only
     * the number, in the count color above 0 and the over-limit color otherwise; each color comes
     * from a theme attribute, falling back to a color resource.
     */
    private void updateLimitHint(int leftCount) {
        if (leftTipsView != null) {

            TypedValue contentLimitColor = resolveAttribute(R.attr.feedbackContentOverColor);
            int contentOverColor = contentLimitColor != null ? contentLimitColor.data : getColorSafe(R.color.feedback_red_color);

            TypedValue textColor = resolveAttribute(R.attr.feedbackInnerTitleRightTextColor);
            int tipsTextColor = textColor != null ? textColor.data : getColorSafe(R.color.feedback_common_text_light_color);
            if (leftCount <= 0) {
                leftTipsView.setTextColor(contentOverColor);
            } else {
                leftTipsView.setTextColor(tipsTextColor);
            }

            TypedValue contentTextColor = resolveAttribute(R.attr.feedbackContentLeftNumberColor);
            int contentColor = contentTextColor != null ? contentTextColor.data : getColorSafe(R.color.feedback_blue_color);

            int leftCountColor = leftCount > 0 ? contentColor : contentOverColor;

            String leftCountStr = String.valueOf(leftCount);
            String contentTipsString = getStringFormatted(R.string.feedback_q_and_a_content_tips_html_text, leftCountStr);
            if (contentTipsString == null) {
                contentTipsString = "";
            }
            // The span covers the first occurrence of the number in the formatted text; for 155,
            // the three characters of the first "155".
            int leftCountStartIndex = contentTipsString.indexOf(leftCountStr);
            int leftCountEndIndex = leftCountStartIndex + leftCountStr.length();
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(contentTipsString);
            // Opaque white gets no span.
            if (leftCountColor != Color.WHITE) {
                spannableBuilder.setSpan(new ForegroundColorSpan(leftCountColor), leftCountStartIndex, leftCountEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            leftTipsView.setText(spannableBuilder);
        }
    }

    /**
     * Non-empty config text wins; null or empty text falls back to the resource.
     */
    private void setTextOrDefault(TextView view, String text, int fallbackResId) {
        if (view == null) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            return;
        }
        view.setText(fallbackResId);
    }


    /**
     * 清空数据 重置
     */
    public void reset() {
        // Clearing the text fires the watcher, which resets the counter to 200; with the list
        // empty, slot 0 becomes the add button and the rest are hidden. Uploads already sent are
        // not cancelled; their results find no item and are ignored.
        if (imageItems != null) {
            imageItems.clear();
        }
        contentEdit.setText("");
        contactEdit.setText("");
        updatePictureCount();
        refreshImageViews(true);
    }

    /**
     * Any exception, such as a missing resource, yields null, which showToast then skips.
     */
    private String getStringOrNull(int resId) {
        try {
            return getResources() != null ? getResources().getString(resId) : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Same as above with format arguments; a mismatched argument list also yields null.
     */
    private String getStringFormatted(int resId, Object... args) {
        try {
            return getResources() != null ? getResources().getString(resId, args) : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Falls back to Color.TRANSPARENT on failure, so a missing color draws nothing visible.
     */
    private int getColorSafe(int resId) {
        try {
            return getResources() != null ? getResources().getColor(resId) : Color.TRANSPARENT;
        } catch (Exception ignore) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Resolves references down to the final value; returns null when the theme lacks the
     * attribute, which makes callers use their color resource.
     */
    private TypedValue resolveAttribute(int attr) {
        TypedValue value = new TypedValue();
        if (getContext() == null || getContext().getTheme() == null) {
            return null;
        }
        return getContext().getTheme().resolveAttribute(attr, value, true) ? value : null;
    }
}
