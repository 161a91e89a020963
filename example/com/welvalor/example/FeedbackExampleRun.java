/*
 * Walks the feedback SDK through a host app's use of it on a Robolectric device. It starts a local
 * FeedbackServer, initialises and configures the SDK, then opens the feedback form, the user's own
 * records and the problem screen in turn. Each screen is built by open from the intent last
 * recorded as started, then filled or clicked. await then keeps idling the main looper until the
 * screen's list reaches an expected row count, so work the SDK posts there gets to run. print
 * dumps every visible text, so the output shows what a user would see.
 */
package com.welvalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalor.sdk.FeedbackConfigApplier;
import com.welvalor.sdk.FeedbackManager;
import com.welvalor.sdk.R;
import com.welvalor.sdk.activity.FeedbackMainActivity;
import com.welvalor.sdk.activity.FeedbackMineActivity;
import com.welvalor.sdk.activity.ProblemsMainActivity;
import com.welvalor.stub.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The feedback SDK's host app on a Robolectric phone, against the feedback server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackExampleRun {

    @Test
    public void run() throws Exception {
        FeedbackServer server = new FeedbackServer();
        // The SDK is pointed at the address start returns before initFeedbackManager runs.
        FeedbackServer.pointAt(server.start(), "test");
        Application app = RuntimeEnvironment.getApplication();

        // What the host's Application.onCreate does.
        FeedbackManager.initFeedbackManager(app, true);
        // Each provide call returns the applier, so all settings chain in one statement.
        FeedbackConfigApplier.APPLIER().provideAppKey("fb_demo_app", "demo-secret-7f3a").providePassId("pass-1001")
                .provideContentInputSectionTitleString(FeedbackManager.TYPE_FEEDBACK, "遇到了什么问题？")
                .provideContactUsSectionTitleString(FeedbackManager.TYPE_FEEDBACK, "联系我们")
                .provideContactWechatNumber("welvalor-help").provideContactQQNumber("123456789", "demo-group-key");
        // FeedbackCallback has a single method, so a lambda fits; this one only prints the bundle
        // it receives.
        FeedbackManager.mCallback = bundle -> System.out.println("host told of feedback: " + bundle);

        // open below builds the screen from the next intent the shadow application recorded as
        // started.
        FeedbackManager.enterFeedbackActivity(app, "example", "demo memo", "ext-1", "ext-2");
        FeedbackMainActivity main = open(FeedbackMainActivity.class);
        ListView list = main.findViewById(R.id.feedback_content_drop_down_list_view);
        // getView with a null convertView inflates a fresh row 0, not the one the ListView shows;
        // the fields and the button are found and used inside that fresh view.
        View form = list.getAdapter().getView(0, null, list);
        ((TextView) form.findViewById(R.id.feedback_content_edit_text)).setText("打开相册时应用会闪退，请尽快修复。");
        ((TextView) form.findViewById(R.id.feedback_contact_edit_text)).setText("host@example.com");
        form.findViewById(R.id.commit_button).performClick();
        // Waits up to about 10 s for three rows; await returns without failing if the count never
        // comes.
        await(() -> list.getAdapter().getCount() == 3);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        print(main);

        main.findViewById(R.id.feedback_top_title_mine).performClick();
        FeedbackMineActivity mine = open(FeedbackMineActivity.class);
        ListView mineList = mine.findViewById(R.id.feedback_content_drop_down_list_view);
        await(() -> mineList.getAdapter().getCount() == 2);
        print(mine);

        FeedbackManager.enterProblemActivity(app, "example", "demo memo", null, null);
        ProblemsMainActivity problems = open(ProblemsMainActivity.class);
        ListView types = problems.findViewById(R.id.feedback_problem_type_listview);
        await(() -> types.getAdapter().getCount() > 1);
        print(problems);
        server.stop();
    }

    /**
     * setup drives the activity through create, start, postCreate, resume and visible, so its
     * views and adapters exist when this returns.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Checks the condition up to 500 times, sleeping 20 ms and idling the main looper between
     * checks, so about 10 s at most.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs everything posted to the main looper so far, so results handed to the UI thread
            // reach the adapters the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints the screen's visible texts (a hint in brackets), and each list row as "| ...". */
    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName());
        // Starts at the decor view, so title bars outside the content area are printed too.
        walk(screen.getWindow().getDecorView(), "  ");
    }

    private static void walk(View view, String indent) {
        // A view that is INVISIBLE or GONE skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView must be tested before ViewGroup, which it extends. Its rows are built from
        // the adapter, so rows off screen are printed too, and each nesting level adds "| " to the
        // indent.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                walk(adapter.getView(i, null, (ViewGroup) view), indent + "| ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text first, then the hint in brackets, else nothing; an empty field whose hint is
            // Contact prints "[Contact]".
            String shown = text.length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                // Newlines become spaces so each view takes one output line.
                System.out.println(indent + shown.replace('\n', ' '));
            }
        }
    }
}
