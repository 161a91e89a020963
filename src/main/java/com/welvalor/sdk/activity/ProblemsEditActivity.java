/*
 * Screen where the user writes feedback for one problem type and submits it. initData reads the
 * type id and the optional memo, source and extension strings from the Intent. The embedded edit
 * view calls back here to pick images or to commit, and onCommit adds those strings to the request
 * before sending it. A successful commit swaps the form for a success view, then after two seconds
 * either opens the configured follow-up screen or finishes.
 */
package com.welvalor.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.R;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.CommitResult;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.sdk.permission.PermissionUtils;
import com.welvalor.sdk.widget.EditFeedbackView;

import java.util.ArrayList;

public class ProblemsEditActivity extends BaseActivity implements EditFeedbackView.EditFeedbackCallback {

    private EditFeedbackView editView;
    private View successView;

    /**
     * Comes from extra_problem_type_id and is 0 when the extra is missing; ProblemsMainActivity
     * passes 0 for its catch-all type.
     */
    private int problemType;

    /**
     * Runs after a successful commit. With no configured intent, or when starting it throws, the
     * activity just finishes. Otherwise it starts that intent and broadcasts
     * action_finish_all_feedback_activity without calling finish itself.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = FeedbackConfig.getInstance().getCommitDirectIntent();
            if (intent == null) {
                finish();
                return;
            }
            try {
                startActivity(intent);
                sendBroadcast(new Intent("action_finish_all_feedback_activity"));
            } catch (Exception e) {
                finish();
            }
        }
    };

    private String memo;
    private String from;
    private String extend;
    private String extendTwo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x4001 is the request code that onPickImages passes to ImageSelector.startPicker. The
        // picked items arrive under select_result and replace the edit view's images.
        if (resultCode == RESULT_OK && requestCode == 0x4001 && data != null) {
            if (editView != null) {
                ArrayList<ImageItem> items = data.getParcelableArrayListExtra("select_result");
                editView.setImageItems(items);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_problems_edit);
        if (FeedbackConfig.getInstance().isTransStatusBarEnabled()) {
            setTransparentStatusBar();
            setClipPaddingView(findViewById(R.id.feedback_title_top_layout));
            setStatusBarDark(FeedbackConfig.getInstance().isDarkMode());
        }
        initData();
        initViews(savedInstanceState);
        // Called after initViews, because it dereferences both editView and successView.
        setEditVisible(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result of 0 opens the picker and 1 shows the permission tip; any other value does
        // nothing.
        if (requestCode == 0x1200) {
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

    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            problemType = intent.getIntExtra("extra_problem_type_id", 0);

            from = intent.getStringExtra("extra_from");
            memo = intent.getStringExtra("extra_memo");
            extend = intent.getStringExtra("extra_extend");
            extendTwo = intent.getStringExtra("extra_extend_two");
        }
    }

    protected void initViews(Bundle savedInstanceState) {
        findViewById(R.id.feedback_top_title_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editView = findViewById(R.id.feedback_problem_edit_layout);
        editView.setActivity(ProblemsEditActivity.this);
        editView.setExtend(extend);
        editView.setExtendTwo(extendTwo);
        successView = findViewById(R.id.feedback_problem_success_layout);
        editView.setSeeMoreViewVisibility(View.GONE);
        editView.setEditFeedbackCallback(this);
        editView.setFromProblemsAction(true);
    }

    @Override
    public void onPickImages(ImageSelector imageSelector) {
        if (imageSelector != null) {
            imageSelector.startPicker(this, 0x4001);
        }
    }

    @Override
    public void onCommit(Bundle requestParams) {
        // A null bundle ends here, before the commit button is touched.
        if (requestParams == null) {
            return;
        }
        // Each optional string is added only when non-null, so missing extras add no keys to the
        // request.
        if (memo != null) {
            requestParams.putString("feedback_memo", memo);
        }
        if (from != null) {
            requestParams.putString("feedback_from", from);
        }

        if (extend != null) {
            requestParams.putString("feedback_extend", extend);
        }
        if (extendTwo != null) {
            requestParams.putString("feedback_extend_two", extendTwo);
        }

        if (editView != null) {
            // Disabled while the request is in flight and re-enabled in both callbacks, whatever
            // the outcome.
            editView.setCommitEnabled(false);
        }
        FeedbackApi.submitProblemFeedback(this, 0x4002L, problemType, requestParams, new StringResultCallback() {

            @Override
            public void onSuccess(long requestId, @Nullable String result) {
                if (editView != null) {
                    editView.setCommitEnabled(true);
                }
                // Responses are matched on 0x4002, the id this call passes in.
                if (requestId == 0x4002L) {
                    CommitResult commitResult = CommitResult.parse(result);
                    if (commitResult != null && commitResult.isSuccess()) {
                        setEditVisible(false);
                        // show the success view for a moment before leaving
                        runDelayed(finishRunnable, 2000L);
                    } else {
                        // The server's message is preferred. An unparseable result or an empty
                        // message falls back to the generic failure tip.
                        if (commitResult != null && !TextUtils.isEmpty(commitResult.getMessage())) {
                            showToast(commitResult.getMessage());
                        } else {
                            showToast(getString(R.string.feedback_commit_problem_failed_tips));
                        }
                        setEditVisible(true);
                    }
                }
            }

            @Override
            public void onFailure(long requestId, Throwable error) {
                if (editView != null) {
                    editView.setCommitEnabled(true);
                }
                if (requestId == 0x4002L) {
                    showToast(getString(R.string.feedback_commit_problem_failed_tips));
                    // A failed request shows the generic tip and puts the form back.
                    setEditVisible(true);
                }
            }
        });
    }

    /**
     * Shows exactly one of the two: the form or the success view.
     */
    private void setEditVisible(boolean visible) {
        editView.setVisibility(visible ? View.VISIBLE : View.GONE);
        successView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
