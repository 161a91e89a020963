/*
 * Robolectric tests that drive the problem screens against the local server held by
 * FeedbackTestSupport, which is made fresh in setUp and stopped in tearDown. openTypes starts the
 * types screen through FeedbackManager, and report goes on from there: it taps a type, builds the
 * editor from the intent that tap starts, then types and commits a problem. rows reads what the
 * list adapters render. The tests check the extras of the started intents, the fields the server
 * received, the timed redirect and finishing after a commit, the paging of my problems, and how
 * the type list falls back when the server fails or refuses.
 */
package com.welvalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalor.sdk.activity.ProblemsEditActivity;
import com.welvalor.sdk.activity.ProblemsMainActivity;
import com.welvalor.sdk.activity.ProblemsMineActivity;
import com.welvalor.sdk.model.FeedbackRecord;
import com.welvalor.sdk.model.ProblemType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Problem types, reporting a problem, my problems. */
@RunWith(RobolectricTestRunner.class)
public class ProblemFlowTest {

    /**
     * The type names in the order the list must show them; the test at the bottom also expects the
     * last one to carry id 0.
     */
    private static final List<String> TYPES = Arrays.asList("闪退", "页面打不开", "无法登录", "功能建议", "其他问题");

    private FeedbackTestSupport fb;

    @Before
    public void setUp() throws Exception {
        fb = new FeedbackTestSupport(true).configured();
    }

    @After
    public void tearDown() {
        fb.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and its first
     * loads are live once this returns.
     */
    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private ProblemsMainActivity openTypes() {
        // enterProblemActivity only starts an intent on the application, so the activity is taken
        // from the application's shadow and built by hand.
        FeedbackManager.enterProblemActivity(fb.app, "from-p", "memo-p", "ext-p", "ext2-p");
        return build(ProblemsMainActivity.class, shadowOf(fb.app).getNextStartedActivity());
    }

    /** The texts the list shows for its rows of the given item type (headers and footers left out). */
    private static List<String> rows(ListView list, Class<?> type, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                View row = adapter.getView(i, null, list);
                // A textId of 0 means the row view is itself the TextView, as with the type rows;
                // the record rows are looked up by their text id instead.
                rows.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
            }
        }
        return rows;
    }

    private static List<String> types(Activity main) {
        return rows(main.findViewById(R.id.feedback_problem_type_listview), ProblemType.class, 0);
    }

    /** Taps a type, opens the editor it starts, writes a problem and commits. */
    private ProblemsEditActivity report(ProblemsMainActivity main, int position) throws Exception {
        // The types load asynchronously, so the click waits for all five rows; clicking earlier
        // could hit a different row or an empty list.
        FeedbackTestSupport.waitFor(() -> types(main).size() == 5);
        ListView list = main.findViewById(R.id.feedback_problem_type_listview);
        // Position is passed as both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ProblemsEditActivity edit = build(ProblemsEditActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.feedback_content_edit_text)).setText("打开页面以后一直是白屏");
        edit.findViewById(R.id.commit_button).performClick();
        View success = edit.findViewById(R.id.feedback_problem_success_layout);
        FeedbackTestSupport.waitFor(() -> success.getVisibility() == View.VISIBLE);
        // After a commit the success layout replaces the edit layout, so both visibilities are
        // checked.
        assertEquals(View.GONE, edit.findViewById(R.id.feedback_problem_edit_layout).getVisibility());
        return edit;
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs only the posted tasks that fall
        // due within that span, which lets the tests bound the delay after a commit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void enterProblemActivityListsServerTypesEndingWithOther() throws Exception {
        // The two-argument call still has to carry the memo; the four-argument call below passes a
        // null memo.
        FeedbackManager.enterProblemActivity(fb.app, "from-p", "memo-p");
        Intent intent = shadowOf(fb.app).getNextStartedActivity();
        assertEquals("memo-p", intent.getStringExtra("extra_memo"));
        ProblemsMainActivity main = build(ProblemsMainActivity.class, intent);
        FeedbackTestSupport.waitFor(() -> types(main).size() == 5);
        assertEquals(TYPES, types(main));
        ListView list = main.findViewById(R.id.feedback_problem_type_listview);
        // The last row must be the type with id 0.
        assertEquals(0, ((ProblemType) list.getItemAtPosition(4)).getId());

        FeedbackManager.enterProblemActivity(fb.app, "from-p", null, "ext-p", "ext2-p");
        intent = shadowOf(fb.app).getNextStartedActivity();
        assertEquals(ProblemsMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ext2-p", intent.getStringExtra("extra_extend_two"));
        // A null memo leaves the extra out of the intent entirely rather than storing it as null.
        assertFalse(intent.hasExtra("extra_memo"));
    }

    @Test
    public void reportProblemThenRedirectAndFinishAll() throws Exception {
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("host://home"));
        // The redirect intent is set before the screens open, and the success handler later starts
        // it.
        FeedbackConfigApplier.APPLIER().provideCommitSuccessDirectIntent(redirect);
        ProblemsMainActivity main = openTypes();
        ProblemsEditActivity edit = report(main, 1);
        JSONObject sent = fb.server.problems().get(0);
        // Tapping row 1 must send type id 2, the id the server gave that row.
        assertEquals(2, sent.getInt("problem_type_id"));
        assertEquals("打开页面以后一直是白屏", sent.getString("feedback"));
        // Joining the five fields checks them in one assert: memo, from, src_id and src_desc must
        // come from memo-p, from-p, ext-p and ext2-p as openTypes passes them, and passid from the
        // support class.
        assertEquals("memo-p|from-p|ext-p|ext2-p|" + FeedbackTestSupport.PASS_ID, sent.getString("memo") + "|"
                + sent.getString("from") + "|" + sent.getString("src_id") + "|" + sent.getString("src_desc") + "|"
                + sent.getString("passid"));

        // Nothing has started 1900 ms after success, but 200 ms later the redirect has, so the
        // delay lies between 1900 and 2100 ms.
        idleFor(1900);
        assertNull(shadowOf(edit).getNextStartedActivity());
        idleFor(200);
        assertEquals(redirect.getData(), shadowOf(edit).getNextStartedActivity().getData());
        // Running the remaining main-looper tasks lets the finish calls land, after which both the
        // types screen and the editor are finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void withoutRedirectIntentOnlyTheEditorFinishes() throws Exception {
        ProblemsMainActivity main = openTypes();
        ProblemsEditActivity edit = report(main, 4);
        // The last row, the one with id 0, is sent as type 0.
        assertEquals(0, fb.server.problems().get(0).getInt("problem_type_id"));
        // Without a redirect, passing the delay only finishes the editor; the types screen stays
        // open.
        idleFor(2100);
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void myProblemsPagedWithEmptyView() throws Exception {
        ProblemsMainActivity main = openTypes();
        main.findViewById(R.id.feedback_top_title_mine).performClick();
        Intent mineIntent = shadowOf(main).getNextStartedActivity();
        // This first screen is built while the server has no records, so it must show the empty
        // layout.
        ProblemsMineActivity empty = build(ProblemsMineActivity.class, mineIntent);
        View emptyView = empty.findViewById(R.id.feedback_mine_feedback_empty_layout);
        FeedbackTestSupport.waitFor(() -> emptyView.getVisibility() == View.VISIBLE);

        // Seven problem records are stored straight into the server under the SDK's appid and
        // passid, so /FeedbackProblem/List matches them; the server lists the newest first.
        for (int i = 1; i <= 7; i++) {
            fb.server.store(true, new JSONObject().put("appid", FeedbackTestSupport.APP_KEY)
                    .put("passid", FeedbackTestSupport.PASS_ID).put("feedback", "问题" + i));
        }
        // A second screen is built from the same intent so that it loads the records that now
        // exist.
        ProblemsMineActivity mine = build(ProblemsMineActivity.class, mineIntent);
        ListView list = mine.findViewById(R.id.feedback_content_drop_down_list_view);
        // The first page holds five records, and 问题7, the last stored, comes first.
        FeedbackTestSupport.waitFor(() -> rows(list, FeedbackRecord.class, R.id.feedback_record_content_text).size() == 5);
        assertEquals(View.GONE, mine.findViewById(R.id.feedback_mine_feedback_empty_layout).getVisibility());
        assertEquals("问题7", rows(list, FeedbackRecord.class, R.id.feedback_record_content_text).get(0));
        // The adapter's last item is the footer, and clicking it asks for the next page.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        // Trace: the second page starts at 5 and holds 5 and 6, so seven rows show, ending with
        // 问题1. The server then answers next 0, because 5 + 5 is not below 7.
        FeedbackTestSupport.waitFor(() -> rows(list, FeedbackRecord.class, R.id.feedback_record_content_text).size() == 7);
        assertEquals("问题1", rows(list, FeedbackRecord.class, R.id.feedback_record_content_text).get(6));
        footer.performClick();
        // With next at 0, another footer click only shows the no-more toast.
        assertEquals("没有更多问题了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typesFallBackToCacheAndUnsuccessfulReplyShowsOnlyOther() throws Exception {
        ProblemsMainActivity first = openTypes();
        // This first load succeeds and leaves the five types behind for the offline case below.
        FeedbackTestSupport.waitFor(() -> types(first).size() == 5);

        // The stub server refuses an appid missing from its apps file, so this reply is
        // unsuccessful and the list shows only the last type.
        FeedbackConfigApplier.APPLIER().provideAppKey("fb_unknown_app", "no-secret");
        ProblemsMainActivity unknown = openTypes();
        FeedbackTestSupport.waitFor(() -> types(unknown).size() == 1);
        assertEquals(Arrays.asList("其他问题"), types(unknown));

        // configured() puts the usual key back, and stopping the server makes the next request
        // fail.
        fb.configured();
        fb.server.stop();
        ProblemsMainActivity offline = openTypes();
        // Twenty rounds of a 20 ms sleep plus a main-looper idle give the failing request time to
        // end and post its fallback, which must be the five types loaded before.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(TYPES, types(offline));
    }
}
