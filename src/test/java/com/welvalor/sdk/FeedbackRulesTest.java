/*
 * Checks the guard rules behind FeedbackManager and the main feedback screen under Robolectric. It
 * covers which missing keys or pass id make an entry call throw in debug mode and open nothing
 * otherwise, how commit measures content length, how paging reports its end, and which toast a
 * failed submit shows. Each test builds its own FeedbackTestSupport, which starts a FeedbackServer
 * and initialises the SDK, and tearDown stops it. The screen helpers are imported statically from
 * FeedbackScreenTest.
 */
package com.welvalor.sdk;

import static com.welvalor.sdk.FeedbackScreenTest.commit;
import static com.welvalor.sdk.FeedbackScreenTest.hint;
import static com.welvalor.sdk.FeedbackScreenTest.item;
import static com.welvalor.sdk.FeedbackScreenTest.openMain;
import static com.welvalor.sdk.FeedbackScreenTest.rows;
import static com.welvalor.sdk.FeedbackScreenTest.str;
import static com.welvalor.sdk.FeedbackScreenTest.tapFooter;
import static com.welvalor.sdk.FeedbackScreenTest.text;
import static com.welvalor.sdk.FeedbackTestSupport.APP_KEY;
import static com.welvalor.sdk.FeedbackTestSupport.SECRET_KEY;
import static com.welvalor.sdk.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvalor.sdk.activity.FeedbackMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the feedback screens rest on: configuration checks, content checks, paging end, failed replies. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackRulesTest {

    /**
     * Created inside each test because the debug flag and whether keys are configured differ from
     * test to test; tearDown expects it to be set.
     */
    private FeedbackTestSupport s;

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void missingKeysOrPassIdThrowInDebugAndOpenNothingInRelease() throws Exception {
        s = new FeedbackTestSupport(true);
        // Debug mode with nothing configured yet, so both entry calls throw.
        assertThrows(RuntimeException.class, () -> FeedbackManager.enterFeedbackActivity(s.app, "a", "b"));
        assertThrows(RuntimeException.class, () -> FeedbackManager.enterProblemActivity(s.app, "a", "b", "c", "d"));
        // An app key with an empty secret key still counts as missing, so the four-argument call
        // throws too.
        FeedbackConfigApplier.APPLIER().provideAppKey(APP_KEY, "");
        assertThrows(RuntimeException.class, () -> FeedbackManager.enterFeedbackActivity(s.app, "a", "b", "c", "d"));
        // With both keys set but no pass id, only the problem screen complains, and its message
        // names passid.
        FeedbackConfigApplier.APPLIER().provideAppKey(APP_KEY, SECRET_KEY);
        assertTrue(assertThrows(RuntimeException.class,
                () -> FeedbackManager.enterProblemActivity(s.app, "a", "b")).getMessage().contains("passid"));

        // Once debug mode is off, each of the same gaps is passed over silently: the problem
        // screen without pass id, then both screens without an app key. The final assert shows
        // that none of the four calls started an activity.
        FeedbackManager.setDebugMode(false);
        FeedbackManager.enterProblemActivity(s.app, "a", "b", "c", "d");
        FeedbackConfigApplier.APPLIER().provideAppKey("", SECRET_KEY);
        FeedbackManager.enterFeedbackActivity(s.app, "a", "b");
        FeedbackManager.enterFeedbackActivity(s.app, "a", "b", "c", "d");
        FeedbackManager.enterProblemActivity(s.app, "a", "b");
        assertNull(shadowOf(s.app).getNextStartedActivity());
    }

    @Test
    public void contentMustBeFilledAndReachMinimumCappedAt200() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // The minimum is read when the form is built, so the hint shows 5.
        FeedbackConfigApplier.APPLIER().provideFeedbackContentMinInputLength(5);
        View form = item(openMain(null, null, null, null), 0);
        assertEquals(str(R.string.feedback_edit_hint_q_and_a_text, 5), hint(form, R.id.feedback_content_edit_text));
        commit(form, "");
        assertEquals(str(R.string.feedback_commit_empty_content_tips_text), ShadowToast.getTextOfLatestToast());
        // Content is trimmed before the length check: "  abcd  " is 8 characters but 4 after
        // trimming, which is below 5, so the too-short toast names 5.
        commit(form, "  abcd  ");
        assertEquals(str(R.string.feedback_commit_less_content_tips_text, 5), ShadowToast.getTextOfLatestToast());
        // The minimum is read again at commit time and capped at 200. With 500 requested, 199
        // characters are refused with a toast naming 200 and nothing reaches the server, while
        // exactly 200 characters are accepted.
        FeedbackConfigApplier.APPLIER().provideFeedbackContentMinInputLength(500);
        commit(form, new String(new char[199]).replace('\0', 'x'));
        assertEquals(str(R.string.feedback_commit_less_content_tips_text, 200), ShadowToast.getTextOfLatestToast());
        assertTrue(s.server.feedback().isEmpty());
        commit(form, new String(new char[200]).replace('\0', 'x'));
        waitFor(() -> s.server.feedback().size() == 1);
    }

    @Test
    public void emptyPageEndsTheListWithNoMoreToast() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        FeedbackMainActivity a = openMain(null, null, null, null);
        // Taps while a load runs are ignored; the first tap after the silent opening load gets an empty page.
        waitFor(() -> {
            // Checking for the toast before tapping means no further tap is sent once the end has
            // been reported.
            if (ShadowToast.shownToastCount() > 0) {
                return true;
            }
            tapFooter(a);
            return false;
        });
        // Drains pending main-thread work before counting. A count of exactly one shows that the
        // silent opening load toasted nothing and that the end was reported once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(str(R.string.feedback_no_more_data_text), ShadowToast.getTextOfLatestToast());
        // The footer, at the adapter's last position, switches to the no-more-data label, and no
        // record rows are added.
        assertEquals(str(R.string.feedback_no_more_data), ((TextView) item(a, -1)).getText().toString());
        assertEquals(0, rows(a));
    }

    @Test
    public void failedSubmitShowsServerMessageOrDefaultText() throws Exception {
        // Not configured: the server does not know this app key, and no pass id is given, which
        // the feedback screen does not require.
        s = new FeedbackTestSupport(false);
        FeedbackConfigApplier.APPLIER().provideAppKey("fb_unknown_app", "nope");
        View form = item(openMain(null, null, null, null), 0);
        commit(form, "This text is long enough");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The server's own error message is shown verbatim. The typed text stays and the commit
        // button gets its label back, so the user can send again.
        assertEquals("unknown appid: fb_unknown_app", ShadowToast.getTextOfLatestToast());
        assertEquals("This text is long enough", text(form, R.id.feedback_content_edit_text));
        assertEquals(str(R.string.feedback_commit_content_text), text(form, R.id.commit_button));
        // With the server stopped there is no reply to read, so the default failure text appears
        // instead.
        s.server.stop();
        commit(form, "This text is long enough");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(str(R.string.feedback_commit_content_failed_text), ShadowToast.getTextOfLatestToast());
    }
}
