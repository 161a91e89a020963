/*
 * Runs the feedback screen: a list whose header is an EditFeedbackView form and whose rows are
 * feedback records fetched page by page. onCreate reads launch extras in initData, builds the form
 * and list in initViews, then requests the first page; later pages are requested from the list
 * footer. The form calls back through EditFeedbackCallback: onPickImages starts the image picker,
 * whose result comes back through onActivityResult, and onCommit adds the launch extras to the
 * form's Bundle and submits it. After a successful submit, the form, the records and the paging
 * state are reset, the first page is loaded again, and the shared FeedbackManager callback
 * receives the submitted Bundle.
 */
package com.welvalor.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.FeedbackManager;
import com.welvalor.sdk.R;
import com.welvalor.sdk.adapter.RecordAdapter;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.callback.FeedbackCallback;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.CommitResult;
import com.welvalor.sdk.model.FeedbackRecord;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.sdk.model.RecordPageResponse;
import com.welvalor.sdk.permission.PermissionUtils;
import com.welvalor.sdk.util.CommonUtils;
import com.welvalor.sdk.widget.DropDownListView;
import com.welvalor.sdk.widget.EditFeedbackView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackMainActivity extends BaseActivity implements EditFeedbackView.EditFeedbackCallback {

    // 下拉列表视图
    private DropDownListView listView;

    /**
     * Launch extras read in initData; onCommit copies each non-null one into the submitted Bundle,
     * and extend and extendTwo are also handed to the form.
     */
    private String from;
    private String memo;
    private String extend;
    private String extendTwo;

    /**
     * The form placed as the list header; it is built in initViews and is null before that runs,
     * so every use checks it first.
     */
    private EditFeedbackView editView;

    //反馈记录列表
    private List<FeedbackRecord> feedbackItems;
    //记录页码便于分页加载
    private int currentPage;
    //适配器
    private RecordAdapter adapter;
    // 是否正在加载更多
    private boolean loadingMore = false;

    /**
     * 提交成功后清空输入并刷新列表
     */
    private void onCommitSuccess() {
        // Clearing the records and setting currentPage to 0 lets the following loadFeedbackList
        // pass its first-page guard, so the list is fetched again from page 0 instead of appended
        // to; with auto false, an empty reply then shows the no-more-data toast.
        resetState();
        // 刷新列表
        loadFeedbackList(false);
        showToast(getString(R.string.feedback_commit_content_success_tips));
    }

    /**
     * 打开我的反馈列表
     */
    private void openMineActivity() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set on the intent; any exception from starting the
            // activity is printed and the current screen stays as it is.
            Intent feedbackMineIntent = new Intent(Intent.ACTION_VIEW);
            feedbackMineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            feedbackMineIntent.setClass(FeedbackMainActivity.this, FeedbackMineActivity.class);
            startActivity(feedbackMineIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收图片选择结果
     * 
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 结果数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying 4099, the request code onPickImages passes to the picker, are
        // handled, and a cancelled pick leaves the form unchanged; the picker returns its
        // selection under select_result.
        if (resultCode == RESULT_OK && requestCode == 4099) {
            if (data == null) {
                return;
            }
            if (editView != null) {
                ArrayList<ImageItem> images =
                    data.getParcelableArrayListExtra("select_result");
                editView.setImageItems(images);
            }
        }
    }

    /**
     * The order matters: initData must run first because initViews reads adapter, extend and
     * extendTwo, and the first load needs listView from initViews. That first load passes auto as
     * true, so it shows no toast when there is no network or nothing to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_feedback_main);
        if (FeedbackConfig.getInstance().isTransStatusBarEnabled()) {
            setTransparentStatusBar();
            setClipPaddingView(findViewById(R.id.feedback_title_top_layout));
            setStatusBarDark(FeedbackConfig.getInstance().isDarkMode());
        }
        // 初始化数据
        initData();
        // 加载视图
        initViews(savedInstanceState);
        // 加载反馈记录
        loadFeedbackList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static callback shared through FeedbackManager, so a submission that
        // completes after this point finds it null and skips onFeedback unless the field is set
        // again.
        FeedbackManager.mCallback = null;
    }

    /**
     * 接收权限允许回调
     * 
     * @param requestCode 请求码
     * @param permissions 权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only requests with code 4608 are handled. A checkPermissionResult value of 0 opens the
        // form's image picker, 1 shows the permission tip, and any other value does nothing.
        if (requestCode == 4608) {
            int result = PermissionUtils.checkPermissionResult(this, permissions, grantResults);
            if (result == 0) {
                if (editView != null) {
                    editView.openImagePicker();
                }
            } else if (result == 1) {
                showToast(getString(R.string.feedback_permission_tips));
            }
        }
    }

    /**
     * 清空输入和列表数据
     */
    private void resetState() {
        // The record list is cleared in place rather than replaced, so feedbackItems stays the
        // list the adapter was given in initData.
        if (editView != null) {
            editView.reset();
        }
        if (feedbackItems != null) {
            feedbackItems.clear();
        }
        currentPage = 0;
    }

    /**
     * 加载并初始化视图
     * 
     * @param savedInstanceState Bundle
     */
    protected void initViews(Bundle savedInstanceState) {
        findViewById(R.id.feedback_top_title_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.feedback_top_title_mine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMineActivity();
            }
        });
        listView = findViewById(R.id.feedback_content_drop_down_list_view);
        // The form is created here and added as the list header, so it scrolls with the records;
        // it gets extend and extendTwo from initData and reports picks and commits back to this
        // activity.
        editView = new EditFeedbackView(this);
        editView.setActivity(this);
        editView.setExtend(extend);
        editView.setExtendTwo(extendTwo);
        editView.setFromProblemsAction(false);
        editView.setEditFeedbackCallback(this);
        editView.setSeeMoreViewVisibility(View.VISIBLE);
        listView.setDropDownStyle(false);
        listView.setOnBottomStyle(true);
        // Automatic loading at the bottom is off; further pages are requested only by the bottom
        // listener below.
        listView.setAutoLoadOnBottom(false);
        listView.addHeaderView(editView);
        listView.setAdapter(adapter);
        listView.setFooterDefaultText(getString(R.string.feedback_load_more_data));
        listView.setFooterNoMoreText(getString(R.string.feedback_no_more_data));
        listView.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBottomBegin puts the footer into its loading state; the no-network and
                // no-more-page returns in loadFeedbackList and both request callbacks end it with
                // onBottomComplete.
                listView.onBottomBegin();
                loadFeedbackList(false);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动列表时隐藏键盘
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    CommonUtils.hideKeyboard(FeedbackMainActivity.this, focusView);
                    focusView.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {}
        });
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // Runs before any view exists; absent intent extras leave the fields null, and onCommit
        // then leaves them out.
        currentPage = 0;
        feedbackItems = new ArrayList<>();
        adapter = new RecordAdapter(this, feedbackItems);
        adapter.setPublicList(true);
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("extra_from");
            memo = intent.getStringExtra("extra_memo");
            extend = intent.getStringExtra("extra_extend");
            extendTwo = intent.getStringExtra("extra_extend_two");
        }
    }

    /**
     * 渲染
     * 
     * @param result 结果
     * @param auto 是否自动加载
     */
    private void applyPage(RecordPageResponse result, boolean auto) {
        // Does nothing when the reply is null or not successful. Records are appended and
        // currentPage moves to the reply's getNextPage; for example, if page 0 returns 30 records
        // with next page 1, the next footer tap requests page 1. An empty page shows a toast only
        // for loads the user started (auto false).
        if (result != null) {
            if (!result.isSuccess()) {
                return;
            }
            if (result.getRecords() != null && result.getRecords().size() > 0) {
                feedbackItems.addAll(result.getRecords());
                currentPage = result.getNextPage();
                if (adapter != null) {
                    adapter.setData(feedbackItems);
                }
            } else if (!auto) {
                showToast(getString(R.string.feedback_no_more_data_text));
            }
        }
    }

    //////////////////////////////////// 选择图片 start ////////////////////////////////////
    @Override
    public void onPickImages(ImageSelector selector) {
        // The picker is started with request code 4099, which onActivityResult matches to read the
        // selection.
        if (selector != null) {
            selector.startPicker(this, 4099);
        }
    }
    //////////////////////////////////// 选择图片 end ////////////////////////////////////

    //////////////////////////////////// 提交反馈 start ////////////////////////////////////
    @Override
    public void onCommit(final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Only extras present at launch are added, so missing ones are absent from the Bundle
        // rather than stored as null.
        if (memo != null) {
            bundle.putString("feedback_memo", memo);
        }

        if (from != null) {
            bundle.putString("feedback_from", from);
        }

        if (extend != null) {
            bundle.putString("feedback_extend", extend);
        }

        if (extendTwo != null) {
            bundle.putString("feedback_extend_two", extendTwo);
        }

        if (editView != null) {
            // The commit button stays disabled until one of the callbacks below re-enables it, so
            // another tap cannot start a second submission while one is pending.
            editView.setCommitEnabled(false); // 设置提交按钮为不可点击状态
        }
        // Task id 4098 goes with the request; unlike the list loads, these callbacks do not
        // compare the returned id.
        FeedbackApi.submitFeedback(this, 4098L, bundle, new StringResultCallback() {
            @Override
            public void onSuccess(long taskId, String result) {
                if (editView != null) {
                    editView.setCommitEnabled(true); // 设置提交按钮为可点击状态
                }
                // Success needs a parsed result whose isSuccess is true; a null parse or a failed
                // result shows the result's message, or the default failure text when there is
                // none.
                CommitResult commitResult = CommitResult.parse(result);
                if (commitResult != null && commitResult.isSuccess()) {
                    onCommitSuccess();
                    // 提交成功回调
                    FeedbackCallback callback = FeedbackManager.mCallback;
                    if (callback != null) {
                        callback.onFeedback(bundle);
                    }
                } else {
                    String tips = commitResult != null ? commitResult.getMessage() : null;
                    showSubmitError(tips);
                }
            }

            @Override
            public void onFailure(long taskId, Throwable e) {
                if (editView != null) {
                    editView.setCommitEnabled(true); // 设置提交按钮为可点击状态
                }
                // A request failure always shows the default failure text.
                showSubmitError(null);
            }
        });
    }
    //////////////////////////////////// 提交反馈 end ////////////////////////////////////

    //////////////////////////////////// 反馈记录列表 start ////////////////////////////////////
    /**
     * 加载分页数据
     */
    protected void loadFeedbackList(final boolean auto) {
        // With no network the footer is reset at once and no request is made; the toast appears
        // only for loads the user started.
        if (!CommonUtils.isNetworkAvailable(this)) {
            listView.onBottomComplete();
            if (!auto) {
                showToast(getString(R.string.feedback_network_disabled));
            }
            return;
        }
        // A currentPage of 0 while records are shown means the last reply gave 0 as its next page,
        // because applyPage only sets currentPage when it appends records; a footer tap then only
        // reports that no more data exists. After resetState the list is empty, so this guard lets
        // the reload through.
        if (currentPage == 0) {
            if (feedbackItems != null && feedbackItems.size() > 0) {
                if (!auto) {
                    showToast(getString(R.string.feedback_no_more_data_text));
                }
                listView.onBottomComplete();
                return;
            }
        }

        // Only one request runs at a time; both callbacks clear the flag.
        if (loadingMore) {
            return;
        }

        loadingMore = true;
        // Requests page currentPage with a page size of 30 under task id 4097; each callback acts
        // only when the returned task id matches.
        FeedbackApi.loadFeedbackList(this, currentPage, 30, 4097L, new StringResultCallback() {
            @Override
            public void onSuccess(long taskId, String result) {
                if (4097L == taskId) {
                    loadingMore = false;
                    listView.onBottomComplete();
                    RecordPageResponse pageResponse = RecordPageResponse.parse(result);
                    applyPage(pageResponse, auto);
                }
            }

            @Override
            public void onFailure(long taskId, Throwable e) {
                if (4097L == taskId) {
                    loadingMore = false;
                    listView.onBottomComplete();
                }
            }
        });
    }
    //////////////////////////////////// 反馈记录列表 end ////////////////////////////////////

    private void showSubmitError(String tips) {
        // A null or empty message falls back to the default failure text.
        String errorTips = TextUtils.isEmpty(tips) ? getString(R.string.feedback_commit_content_failed_text) : tips;
        showToast(errorTips);
    }
}
