/*
 * Base screen for the feedback activities: it applies the configured theme before creation,
 * listens for a broadcast that closes every open instance, and routes delayed work and toasts
 * through a per-activity Handler. Its status-bar helpers work as a pair: setTransparentStatusBar
 * lets the layout draw under the bar, and setClipPaddingView then pushes a view's content down by
 * the height that getStatusBarHeight measures. Pending handler work and the receiver are both
 * dropped in onDestroy, so nothing posted through handler runs after the activity is gone.
 */
package com.welvalor.sdk.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welvalor.sdk.FeedbackConfig;
import com.welvalor.sdk.util.CommonUtils;
import com.welvalor.sdk.util.StatusBarUtils;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

public class BaseActivity extends FragmentActivity {

    // 子类中请避免调用handler.removeCallbacksAndMessages()导致清空自身发送的消息
    protected ActivityHandler handler = new ActivityHandler(this);
    /**
     * Only created on the KitKat path of setTransparentStatusBar; it stays null on Lollipop and
     * later and before that call, so subclasses must null-check it.
     */
    protected StatusBarTint statusBarTint;
    /**
     * Each instance that receives the finish action closes itself, so one broadcast with that
     * action ends every live subclass screen at once.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // TextUtils.equals treats a null action as unequal instead of throwing.
            if (TextUtils.equals(intent.getAction(), "action_finish_all_feedback_activity")) {
                finish();
            }
        }
    };

    /**
     * Static and holding only a soft reference, so queued messages do not keep the activity
     * strongly reachable; a message arriving after the activity is collected is dropped.
     */
    private static class ActivityHandler extends Handler {

        private final SoftReference<BaseActivity> ref;

        ActivityHandler(BaseActivity activity) {
            this.ref = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseActivity activity = ref.get();
            if (activity != null) {
                activity.onMessage(msg);
            }
        }

    }

    /**
     * Target for messages sent to handler; empty by default, so subclasses override it to react.
     */
    protected void onMessage(Message msg) {

    }

    /**
     * Null tasks are ignored; a delay of zero or less is posted without delay, so -5 behaves like
     * 0.
     */
    protected void runDelayed(Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        if (delayMillis > 0) {
            handler.postDelayed(task, delayMillis);
        } else {
            handler.post(task);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and its views are built with
        // it.
        setTheme(FeedbackConfig.getInstance().getTheme());
        super.onCreate(savedInstanceState);
        registerFinishReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears everything queued on handler, including runDelayed tasks and delayed toasts not
        // yet shown.
        handler.removeCallbacksAndMessages(null);
        unregisterFinishReceiver();
    }

    /**
     * The top of the visible display frame is 0 before layout or while the bar is hidden, so it
     * then falls back to the system dimen resource, first by reflection on the internal R class,
     * then through getIdentifier.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        statusBarHeight = rectangle.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object r = c.newInstance();
                Field field = c.getField("status_bar_height");
                String str = field.get(r).toString();
                int x = CommonUtils.parseIntOrDefault(str, 0);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    int res = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
                    if (res > 0) {
                        int statusBar1 = getResources().getDimensionPixelSize(res);
                        int statusBar2 = Resources.getSystem().getDimensionPixelSize(res);
                        // If the app resources give a larger pixel size than the system ones, the
                        // app value is rescaled by system density over app density; for example 72
                        // px at app density 3 with system density 2 gives 48.
                        if (statusBar2 < statusBar1) {
                            float density = getResources().getDisplayMetrics().density;
                            float density2 = Resources.getSystem().getDisplayMetrics().density;
                            statusBar2 = Math.round(statusBar1 * density2 / density);
                        }
                        statusBarHeight = statusBar2;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Returns 0 when every lookup fails, which callers treat as no height.
        return statusBarHeight;
    }

    /**
     * From Lollipop the window draws under a transparent bar using fullscreen layout flags; on
     * KitKat only the translucent flag exists, so a transparent StatusBarTint is added. Below
     * KitKat nothing changes.
     */
    protected void setTransparentStatusBar() {
        int sdkVersionInt = Build.VERSION.SDK_INT;
        if (sdkVersionInt >= Build.VERSION_CODES.LOLLIPOP) {
            //透明状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //全屏显示
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (sdkVersionInt >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            getWindow().setAttributes(lp);
            statusBarTint = new StatusBarTint(this);
            statusBarTint.setEnabled(true);
            statusBarTint.setTintColor(Color.TRANSPARENT);
        }
    }

    private void registerFinishReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_finish_all_feedback_activity");
            this.registerReceiver(finishReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterFinishReceiver() {
        try {
            this.unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces, rather than adds to, the view's top padding with the bar height so its content
     * clears a bar that setTransparentStatusBar made transparent.
     */
    public void setClipPaddingView(View view) {
        if (view == null) {
            return;
        }
        int sdkVersionInt = Build.VERSION.SDK_INT;
        if (sdkVersionInt >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = getStatusBarHeight();
            if (statusBarHeight > 0) {
                view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
                // A fixed height grows by the bar height so the padding does not eat into content,
                // e.g. 56 with a 24 bar becomes 80; WRAP_CONTENT and MATCH_PARENT are left alone.
                // Layout params must already be set.
                if (view.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT && view.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    view.getLayoutParams().height += statusBarHeight;
                }
            }
        }
    }

    /**
     * 显示提示信息
     */
    protected void showToast(String message) {
        showToastDelayed(message, 0);
    }

    /**
     * Null or empty messages show nothing; a positive delay posts through handler, so the toast is
     * dropped if the activity is destroyed first.
     */
    protected void showToastDelayed(String message, long delayMillis) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (delayMillis > 0) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }, delayMillis);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * dark means a dark bar with light icons, and the vendor-specific helpers receive its inverse.
     * On Marshmallow and later setSystemUiVisibility replaces the whole flag set, so both branches
     * restate LAYOUT_FULLSCREEN and LAYOUT_STABLE from setTransparentStatusBar is not kept.
     */
    public void setStatusBarDark(boolean dark) {
        StatusBarUtils.setMiuiDarkStatusBar(this, !dark);
        StatusBarUtils.setMeizuDarkStatusBar(this, !dark);
        //android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow() != null ? getWindow().getDecorView() : null;
            if (decorView != null) {
                if (dark) {
                    //暗色，暗色状态栏字色为白
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    //亮色，亮色状态栏字色为黑
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        }
    }
}
