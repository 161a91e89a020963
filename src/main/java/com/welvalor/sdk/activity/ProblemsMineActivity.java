/*
 * Shows the user's own feedback records in a list that loads one page each time the footer is
 * tapped. loadProblemList checks the network and end-of-data, then requests a page. Both callbacks
 * clear the loading flag, end the footer's busy state and pass the result to onRecordsLoaded.
 * onRecordsLoaded appends the records, takes the next page number from the response and switches
 * between the list and the empty view.
 */
package com.welvalor.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import androidx.annotation.Nullable;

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

public class ProblemsMineActivity extends BaseActivity {

    private List<FeedbackRecord> records;
    /**
     * The next page to request; it starts at 0 and after that comes from each successful response.
     */
    private int page;
    private DropDownListView listView;
    private View emptyView;
    private RecordAdapter adapter;
    /**
     * Set while a request is in flight, so repeated footer taps do not send a second request.
     */
    private boolean loading = false;

    private void initData() {
        page = 0;
        records = new ArrayList<>();
        adapter = new RecordAdapter(this, records);
        adapter.setEditable(false);
        adapter.setMineMode(true);
    }

    private void loadProblemList() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            listView.onBottomComplete();
            onRecordsLoaded(null);
            // The offline toast appears only once page has moved past 0; on first open only the
            // empty view shows.
            if (page > 0) {
                showToast(getString(R.string.feedback_network_disabled));
            }
            return;
        }
        // Page 0 with records already loaded means the last response gave 0 as the next page, and
        // that is treated as no more data.
        if (page == 0 && records != null && records.size() > 0) {
            showToast(getString(R.string.feedback_problem_no_more_data_text));
            listView.onBottomComplete();
            return;
        }
        // first page loads a small batch, later pages a larger one
        int pageSize = records == null || records.size() <= 0 ? 5 : 30;
        // A tap while a request is pending returns without resetting the footer; the pending
        // callback resets it.
        if (loading) {
            return;
        }
        loading = true;
        FeedbackApi.loadProblemList(this, page, pageSize, 0x5001L, new StringResultCallback() {

            @Override
            public void onSuccess(long requestId, @Nullable String response) {
                if (0x5001L == requestId) {
                    loading = false;
                    listView.onBottomComplete();
                    RecordPageResponse result = RecordPageResponse.parse(response);
                    onRecordsLoaded(result);
                }
            }

            @Override
            public void onFailure(long requestId, Throwable error) {
                if (0x5001L == requestId) {
                    loading = false;
                    listView.onBottomComplete();
                    onRecordsLoaded(null);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_problems_mine);
        if (FeedbackConfig.getInstance().isTransStatusBarEnabled()) {
            setTransparentStatusBar();
            setClipPaddingView(findViewById(R.id.feedback_title_top_layout));
            setStatusBarDark(FeedbackConfig.getInstance().isDarkMode());
        }
        // initData must run before initViews, which attaches the adapter that initData creates.
        initData();
        initViews(savedInstanceState);

        loadProblemList();
    }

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
        // With auto-load off, later pages load only through the bottom click listener.
        listView.setAutoLoadOnBottom(false);
        listView.setAdapter(adapter);
        listView.setFooterDefaultText(getString(R.string.feedback_problem_loading_data));
        listView.setFooterNoMoreText(getString(R.string.feedback_problem_no_more_data));
        listView.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.onBottomBegin();
                loadProblemList();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the keyboard for the focused view and clears its
                // focus.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    CommonUtils.hideKeyboard(ProblemsMineActivity.this, focusView);
                    focusView.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        emptyView = findViewById(R.id.feedback_mine_feedback_empty_layout);
        emptyView.setVisibility(View.GONE);
    }

    private void onRecordsLoaded(RecordPageResponse response) {
        // Only a successful, non-empty page changes records and page. Otherwise page stays the
        // same, so the next tap asks for that page again. For example, with 5 records loaded, a
        // 30-record page makes 35, and page is set from the response.
        if (response != null && response.isSuccess() && response.getRecords() != null && response.getRecords().size() > 0) {
            records.addAll(response.getRecords());
            page = response.getNextPage();
            if (adapter != null) {
                adapter.setData(records);
            }
        }
        // The footer switches to the load-more text once any record exists; an empty result keeps
        // the empty view showing.
        if (records != null && records.size() > 0) {
            listView.setFooterDefaultText(getString(R.string.feedback_problem_load_more_data));
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
}
