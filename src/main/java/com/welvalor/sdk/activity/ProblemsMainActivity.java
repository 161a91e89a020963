/*
 * Lists feedback problem types and opens the editor for the one tapped, passing along the memo,
 * source and extension strings this screen received. Types come first from a cached JSON response
 * in preferences and then from the network. A good network response replaces both the list and the
 * cache, and a failed request falls back to the cache again. showTypes always appends an "other"
 * entry with id 0.
 */
package com.welvalor.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.R;
import com.welvalor.sdk.adapter.ProblemTypeAdapter;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.ProblemType;
import com.welvalor.sdk.model.ProblemTypeResponse;
import com.welvalor.sdk.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;

public class ProblemsMainActivity extends BaseActivity {

    private ProblemTypeAdapter adapter;
    private ListView typeList;

    private String memo;
    private String from;
    private String extend;
    private String extendTwo;

    private void openMineActivity() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Started as a new task with an explicit class; a failure to start is printed and
            // ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, ProblemsMineActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        // The adapter is created here, empty, so initViews can attach it and showCachedTypes can
        // fill it.
        adapter = new ProblemTypeAdapter(this, null);

        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("extra_from");
            memo = intent.getStringExtra("extra_memo");
            extend = intent.getStringExtra("extra_extend");
            extendTwo = intent.getStringExtra("extra_extend_two");
        }

    }

    private void showCachedTypes() {
        String json = PrefsManager.getString(this, "sp_feedback_types_key", null);
        // If parsing gives null, or a response that is not a success, showTypes(null) leaves only
        // the "other" entry.
        ProblemTypeResponse response = ProblemTypeResponse.fromJson(json);
        if (response != null && response.isSuccess()) {
            showTypes(response.getTypes());
        } else {
            showTypes(null);
        }
    }

    private void requestTypes() {
        FeedbackApi.fetchProblemTypes(this, 0x3001L, new StringResultCallback() {

            @Override
            public void onSuccess(long requestId, @Nullable String response) {
                if (0x3001L == requestId) {
                    ProblemTypeResponse result = ProblemTypeResponse.fromJson(response);
                    if (result != null && result.isSuccess()) {
                        showTypes(result.getTypes());
                        // The raw response string is cached only after it parsed as a success, so
                        // the cache holds the last good list.
                        PrefsManager.putString(ProblemsMainActivity.this, "sp_feedback_types_key", response);
                    } else {
                        // A parsed failure cuts the list down to "other" instead of keeping the
                        // cached types.
                        showTypes(null);
                    }

                }
            }

            @Override
            public void onFailure(long requestId, Throwable error) {
                if (0x3001L == requestId) {
                    showCachedTypes();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_problems_main);
        if (FeedbackConfig.getInstance().isTransStatusBarEnabled()) {
            setTransparentStatusBar();
            setClipPaddingView(findViewById(R.id.feedback_title_top_layout));
            setStatusBarDark(FeedbackConfig.getInstance().isDarkMode());
        }
        initData();
        initViews(savedInstanceState);

        // Cached types appear at once, and requestTypes replaces them when the network answers.
        showCachedTypes();
        requestTypes();
    }

    private void initViews(Bundle savedInstanceState) {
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

        typeList = findViewById(R.id.feedback_problem_type_listview);
        typeList.setAdapter(adapter);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Object obj = parent.getItemAtPosition(position);
                    // Only ProblemType rows open the editor; the "other" row sends id 0.
                    if (obj != null && obj instanceof ProblemType) {
                        int problemType = ((ProblemType) obj).getId();
                        openEditor(problemType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openEditor(int problemType) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // These extras use the same keys that ProblemsEditActivity.initData reads; null
            // strings are put as null and read back as null.
            intent.putExtra("extra_problem_type_id", problemType);
            intent.putExtra("extra_memo", memo);
            intent.putExtra("extra_from", from);
            intent.putExtra("extra_extend", extend);
            intent.putExtra("extra_extend_two", extendTwo);
            intent.setClass(this, ProblemsEditActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the given list in place, so the list returned by getTypes() gains the "other" entry;
     * a null list is first replaced by a new one. For example, three server types show as four
     * rows, with "other" last.
     */
    private void showTypes(List<ProblemType> types) {
        if (types == null) {
            types = new ArrayList<>();
        }
        ProblemType problemType = new ProblemType();
        problemType.setName(getString(R.string.feedback_problem_other_type));
        problemType.setId(0);
        types.add(problemType);
        adapter.setData(types);
    }
}
