/*
 * Shows the current user's own feedback records, fetched page by page through loadMyFeedbackList.
 * onCreate builds the record list and adapter, wires the list and the empty view, then requests
 * the first page; later pages are requested from the list footer. Successful replies, network loss
 * and request failure all go through applyPage, which appends any records and then chooses between
 * showing the list and showing the empty view.
 */
package com.welvalor.sdk.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.R;
import com.welvalor.sdk.adapter.RecordAdapter;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.FeedbackRecord;
import com.welvalor.sdk.model.RecordPageResponse;
import com.welvalor.sdk.util.CommonUtils;
import com.welvalor.sdk.widget.DropDownListView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackMineActivity extends BaseActivity {

    private DropDownListView listView;

    //用户反馈问题列表
    private List<FeedbackRecord> feedbackList;
    /**
     * Next page to request: 0 before the first load, afterwards the getNextPage value of the last
     * reply that carried records.
     */
    private int currentPage;

    //适配器
    private RecordAdapter adapter;
    // 是否正在加载更多
    private boolean loadingMore = false;

    //反馈记录为空时显示的视图
    private View emptyView;

    /**
     * 初始化数据
     */
    private void initData() {
        currentPage = 0;
        feedbackList = new ArrayList<>();
        adapter = new RecordAdapter(this, feedbackList);
        adapter.setPublicList(false);
    }

    /**
     * 加载分页数据
     */
    private void loadFeedbackList() {
        // With no network the footer is reset and applyPage(null) still runs, so the empty view
        // appears if nothing has loaded yet; the toast is shown only once currentPage has moved
        // past 0.
        if (!CommonUtils.isNetworkAvailable(this)) {
            listView.onBottomComplete();
            // 无网络时刷新空视图
            applyPage(null);
            if (currentPage > 0) {
                showToast(getString(R.string.feedback_network_disabled));
            }
            return;
        }
        // A currentPage of 0 with records already listed means the last reply gave 0 as its next
        // page, so a footer tap only reports that there is no more data.
        if (currentPage == 0) {
            if (feedbackList != null && feedbackList.size() > 0) {
                showToast(getString(R.string.feedback_no_more_data_text));
                listView.onBottomComplete();
                return;
            }
        }

        // The first request asks for 5 records and later ones for 30: with an empty list pageSize
        // stays 5, and once, for example, 5 records are shown, the request for page currentPage
        // uses 30.
        int pageSize = 5;
        if (feedbackList != null && feedbackList.size() > 0) {
            pageSize = 30;
        }

        // Only one request runs at a time; both callbacks clear the flag.
        if (loadingMore) {
            return;
        }

        loadingMore = true;
        // Callbacks act only when the returned task id is 8194. A failure also calls
        // applyPage(null), so the empty view matches the current list.
        FeedbackApi.loadMyFeedbackList(this, currentPage, pageSize, 8194L, new StringResultCallback() {
            @Override
            public void onSuccess(long taskId, String result) {
                if (8194L == taskId) {
                    loadingMore = false;
                    listView.onBottomComplete();
                    RecordPageResponse pageResponse = RecordPageResponse.parse(result);
                    applyPage(pageResponse);
                }
            }

            @Override
            public void onFailure(long taskId, Throwable e) {
                if (8194L == taskId) {
                    loadingMore = false;
                    listView.onBottomComplete();
                    // 加载失败时刷新空视图
                    applyPage(null);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, which attaches the adapter to the list, and the
        // first load needs listView and emptyView from initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_feedback_mine);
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
        loadFeedbackList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化视图
     * @param savedInstanceState 参数
     */
    private void initViews(Bundle savedInstanceState) {
        listView = findViewById(R.id.feedback_content_drop_down_list_view);
        findViewById(R.id.feedback_top_title_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setDropDownStyle(false);
        listView.setOnBottomStyle(true);
        // Automatic loading at the bottom is off; the bottom listener below starts each further
        // load after putting the footer into its loading state with onBottomBegin.
        listView.setAutoLoadOnBottom(false);
        listView.setAdapter(adapter);
        // The footer starts with the loading text; applyPage switches it to the load-more text
        // once records exist.
        listView.setFooterDefaultText(getString(R.string.feedback_loading_data));
        listView.setFooterNoMoreText(getString(R.string.feedback_no_more_data));
        listView.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.onBottomBegin();
                loadFeedbackList();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动列表时隐藏键盘
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    CommonUtils.hideKeyboard(FeedbackMineActivity.this, focusView);
                    focusView.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {}
        });

        emptyView = findViewById(R.id.feedback_mine_feedback_empty_layout);
        // Stays hidden until applyPage decides; applyPage uses this view directly, so initViews
        // must run before any load.
        emptyView.setVisibility(View.GONE);
        
    }

    //渲染
    private void applyPage(RecordPageResponse result) {
        // Records from a successful, non-empty reply are appended and currentPage advances to
        // getNextPage. The visibility step below runs on every call, including null: with records
        // the list and the load-more footer text are shown, otherwise only the empty view is.
        if (result != null && result.isSuccess()) {
            if (result.getRecords() != null && result.getRecords().size() > 0) {
                feedbackList.addAll(result.getRecords());
                currentPage = result.getNextPage();
                if (adapter != null) {
                    adapter.setData(feedbackList);
                }
            }
        }

        if (feedbackList != null && feedbackList.size() > 0) {
            listView.setFooterDefaultText(getString(R.string.feedback_load_more_data));
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
    }
}
