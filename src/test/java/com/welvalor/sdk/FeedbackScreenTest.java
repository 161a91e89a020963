/*
 * Drives the feedback screens as a host app would: it calls FeedbackManager entry points on the
 * application, then builds the activity from the intent that was started. It checks what the
 * screens show and what they send to a FeedbackServer started for each test. Records are seeded
 * straight into the server's store, the UI is driven by clicks on adapter views, and asynchronous
 * replies are awaited with waitFor, which also drains the main looper. The static helpers here
 * (open, item, rows, commit, str and others) are shared with FeedbackRulesTest.
 */
package com.welvalor.sdk;

import static com.welvalor.sdk.FeedbackTestSupport.APP_KEY;
import static com.welvalor.sdk.FeedbackTestSupport.PASS_ID;
import static com.welvalor.sdk.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalor.sdk.activity.FeedbackMainActivity;
import com.welvalor.sdk.activity.FeedbackMineActivity;
import com.welvalor.sdk.feedback.DeviceInfo;
import com.welvalor.sdk.feedback.FeedbackApi;
import com.welvalor.sdk.feedback.StringResultCallback;
import com.welvalor.sdk.model.ResponseModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The feedback screens as the host opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {

    /**
     * Set by each test. tearDown stops its server and clears FeedbackManager.mCallback.
     */
    FeedbackTestSupport s;

    @After
    public void tearDown() {
        s.stop();
    }

    static <T extends Activity> T open(Class<T> type) {
        // Takes the next intent recorded on the application's shadow and checks its target class.
        // It then runs the activity through setup (create, start, resume) with that same intent,
        // so the activity sees the extras the entry call put there. If nothing was started, the
        // intent is null and getComponent fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static FeedbackMainActivity openMain(String... extras) {
        // Reads exactly four values by index (from, memo, extend, extend two), so openMain(null,
        // null, null, null) passes four nulls.
        FeedbackManager.enterFeedbackActivity(RuntimeEnvironment.getApplication(), extras[0], extras[1], extras[2], extras[3]);
        return open(FeedbackMainActivity.class);
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.feedback_content_drop_down_list_view);
    }

    /** The list's view at a position: the main screen's form is 0, the footer is last. */
    static View item(Activity a, int position) {
        ListView list = list(a);
        // A negative position maps to the adapter's last index. With header or footer views,
        // ListView's adapter counts them as positions, so 0 is the form and count - 1 is the
        // footer. For those positions getView hands back the live view, so edits made through it
        // reach the screen.
        return list.getAdapter().getView(position < 0 ? list.getAdapter().getCount() - 1 : position, null, list);
    }

    static int rows(Activity a) {
        ListView list = list(a);
        // Counts only the record rows. For example, 30 records plus one header and one footer give
        // an adapter count of 32, which yields 30 rows. On the mine list, which has no header, the
        // same subtraction still holds.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String hint(View root, int id) {
        return ((TextView) root.findViewById(id)).getHint().toString();
    }

    static void tapFooter(Activity a) {
        // Runs posted work first so that the footer's state, such as a finished load, is current
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        item(a, -1).performClick();
    }

    /** Types the content and taps commit, past the guard against taps within 500 ms (real time). */
    static void commit(View form, String content) throws InterruptedException {
        ((TextView) form.findViewById(R.id.feedback_content_edit_text)).setText(content);
        Thread.sleep(510);
        form.findViewById(R.id.commit_button).performClick();
    }

    static String str(int id, Object... args) {
        // Formats through the app's resources the same way the screens do, so expected texts match
        // the locale and fill in placeholders.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    void seed(String content, String mobileId) throws Exception {
        // Stores a record straight in the server, with false meaning it is not a problem record.
        // It is tagged with the app key and the device id it belongs to.
        s.server.store(false, new JSONObject().put("appid", APP_KEY).put("feedback", content).put("mobileid", mobileId));
    }

    static String reply(Consumer<StringResultCallback> call) throws InterruptedException {
        // A one-slot array lets the anonymous callback hand its result out. A failure is turned
        // into text so that it shows up in assertion messages, and waitFor keeps the looper
        // running until either callback fires.
        String[] reply = new String[1];
        call.accept(new StringResultCallback() {
            @Override
            public void onSuccess(long id, String result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(long id, Throwable t) {
                reply[0] = "failure: " + t;
            }
        });
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    static boolean ok(String reply) {
        ResponseModel model = ResponseModel.parse(reply);
        // A reply that does not parse counts as not successful.
        return model != null && model.isSuccess();
    }

    @Test
    public void initSetsUpOkGoEnvSwitcherAndConfig() throws Exception {
        // A handler on the root logger receives records from every java.util.logging logger in the
        // JVM, stored as logger name, a space, then the message. It is removed in finally so later
        // tests are not affected.
        List<String> logs = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                logs.add(r.getLoggerName() + " " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
        try {
            s = new FeedbackTestSupport(true).configured();
            // Loads page 0 with size 10 directly through FeedbackApi. A successful reply shows
            // that init wired the HTTP client to the server.
            String reply = reply(cb -> FeedbackApi.loadFeedbackList(s.app, 0, 10, 1L, cb));
            assertTrue(reply, ok(reply));
            // One log line must come from the HTTP client under its demo-feedback tag for a POST
            // to the list endpoint, and another from EnvSwitcher mentioning feedback_sdk.
            assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith(
                    "demo-feedback --> POST http://feedback.test.sdkvendor-test.example/feedback/list")));
            assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.startsWith("EnvSwitcher") && l.contains("feedback_sdk")));
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
    }

    @Test
    public void appliedSettingsShowOnFeedbackForm() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // Each setter returns the applier, so the calls chain. They are all set before the screen
        // opens, and the form shows them once it is built.
        FeedbackConfigApplier.APPLIER().provideFeedbackContentHint("说说你的想法").provideContactHint("留个邮箱")
                .provideContentInputSectionTitleString(FeedbackManager.TYPE_FEEDBACK, "你的问题")
                .provideUploadPictureSectionTitleString(FeedbackManager.TYPE_FEEDBACK, "截图")
                .provideContactUsSectionTitleString(FeedbackManager.TYPE_FEEDBACK, "找到我们")
                .provideFeedbackTheme(android.R.style.Theme_Material_NoActionBar, true);
        FeedbackMainActivity a = openMain(null, null, null, null);
        View form = item(a, 0);
        assertEquals("说说你的想法", hint(form, R.id.feedback_content_edit_text));
        assertEquals("留个邮箱", hint(form, R.id.feedback_contact_edit_text));
        assertEquals("你的问题", text(form, R.id.feedback_content_head_title_view));
        assertEquals("截图", text(form, R.id.feedback_upload_picture_title_view));
        assertEquals("找到我们", text(form, R.id.feedback_contact_us_title_view));
        // The activity runs with the theme id passed to provideFeedbackTheme. The next check reads
        // the light-status-bar bit of the decor view and expects it clear.
        assertEquals(Integer.valueOf(android.R.style.Theme_Material_NoActionBar), shadowOf(a).callGetThemeResId());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void enterFeedbackActivityOpensMainScreenWithExtras() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // The two-argument form sets extra_from but adds no extra_memo.
        FeedbackManager.enterFeedbackActivity(s.app, "settings", "");
        Intent old = shadowOf(s.app).getNextStartedActivity();
        FeedbackManager.enterFeedbackActivity(s.app, "home", "memo-1", "ext-1", "ext-2");
        Intent full = shadowOf(s.app).getNextStartedActivity();
        for (Intent i : new Intent[] {old, full}) {
            assertEquals(FeedbackMainActivity.class.getName(), i.getComponent().getClassName());
            // Both intents carry NEW_TASK, which Android needs when an activity is started from
            // the application context.
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // The four-argument form maps its values to extra_from, extra_memo, extra_extend and
        // extra_extend_two, in that order.
        assertEquals("settings", old.getStringExtra("extra_from"));
        assertFalse(old.hasExtra("extra_memo"));
        assertEquals("home|memo-1|ext-1|ext-2", full.getStringExtra("extra_from") + "|" + full.getStringExtra("extra_memo")
                + "|" + full.getStringExtra("extra_extend") + "|" + full.getStringExtra("extra_extend_two"));
    }

    @Test
    public void publicListLoadsFirstPageThenNextOnFooterTap() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // 31 records, one more than the public list's page of 30.
        for (int i = 1; i <= 31; i++) {
            seed("feedback " + i, "phone-" + i);
        }
        FeedbackMainActivity a = openMain("home", null, null, null);
        waitFor(() -> rows(a) == 30);
        // Newest first, after the form at position 0, so position 1 holds record 31.
        assertEquals("feedback 31", text(item(a, 1), R.id.feedback_record_content_text));
        // The opening load shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        tapFooter(a);
        waitFor(() -> rows(a) == 31);
        // The second page holds the single remaining record, which is the oldest, at position 31
        // after the form and 30 earlier rows.
        assertEquals("feedback 1", text(item(a, 31), R.id.feedback_record_content_text));
        tapFooter(a);
        // There is no waitFor here. After a page shorter than 30, the list already knows it is at
        // the end, so the tap toasts at once and the rows stay at 31.
        assertEquals(str(R.string.feedback_no_more_data_text), ShadowToast.getTextOfLatestToast());
        assertEquals(31, rows(a));
    }

    @Test
    public void submitSendsFormAndExtrasThenResetsAndReloads() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // Longitude comes before latitude, as the gps field sent later shows.
        FeedbackConfigApplier.APPLIER().provideGpsInformation("北京市海淀区", 116.3, 39.9);
        Bundle[] told = new Bundle[1];
        // Receives a Bundle after a successful submit; tearDown clears it.
        FeedbackManager.mCallback = bundle -> told[0] = bundle;
        FeedbackMainActivity a = openMain("home", "memo-1", "ext-1", "ext-2");
        View form = item(a, 0);
        ((TextView) form.findViewById(R.id.feedback_contact_edit_text)).setText("me@example.com");
        // The content is padded with spaces, and the server receives it trimmed.
        commit(form, "  The app crashes on start  ");
        waitFor(() -> told[0] != null && rows(a) == 1);
        JSONObject sent = s.server.feedback().get(0);
        // The expected fields, in order: content, contact, memo, from, src_id (first extend),
        // src_desc (second extend), img_ids (empty, since no pictures are attached), gps as
        // longitude,latitude, gps_area, then passid.
        assertEquals("The app crashes on start|me@example.com|memo-1|home|ext-1|ext-2||116.3,39.9|北京市海淀区|" + PASS_ID,
                String.join("|", sent.getString("feedback"), sent.getString("contact"), sent.getString("memo"),
                        sent.getString("from"), sent.getString("src_id"), sent.getString("src_desc"),
                        sent.getString("img_ids"), sent.getString("gps"), sent.getString("gps_area"), sent.getString("passid")));
        assertEquals(str(R.string.feedback_commit_content_success_tips), ShadowToast.getTextOfLatestToast());
        // After success both inputs are cleared and the public list reloads, with the new record
        // as its only row.
        assertEquals("", text(form, R.id.feedback_content_edit_text));
        assertEquals("", text(form, R.id.feedback_contact_edit_text));
        assertEquals("The app crashes on start", text(item(a, 1), R.id.feedback_record_content_text));
        // The callback Bundle carries the extras and the trimmed content.
        assertEquals("ext-2", told[0].getString("feedback_extend_two"));
        assertEquals("The app crashes on start", told[0].getString("feedback_content"));
    }

    @Test
    public void mineListShowsOwnFeedbackPagedOrEmptyView() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        FeedbackMainActivity main = openMain(null, null, null, null);
        // The mine title opens FeedbackMineActivity. With nothing stored, it shows its empty
        // layout and hides the list.
        main.findViewById(R.id.feedback_top_title_mine).performClick();
        FeedbackMineActivity empty = open(FeedbackMineActivity.class);
        waitFor(() -> empty.findViewById(R.id.feedback_mine_feedback_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(empty).getVisibility());

        // One record from another device and six from this one. The mine list keeps only records
        // whose mobileid is this device's id.
        seed("someone else's", "other-phone");
        for (int i = 1; i <= 6; i++) {
            seed("mine " + i, DeviceInfo.getMobileId(s.app));
        }
        main.findViewById(R.id.feedback_top_title_mine).performClick();
        FeedbackMineActivity a = open(FeedbackMineActivity.class);
        // Pages here hold 5 records and there is no header, so position 0 is the newest record,
        // mine 6.
        waitFor(() -> rows(a) == 5);
        assertEquals(View.GONE, a.findViewById(R.id.feedback_mine_feedback_empty_layout).getVisibility());
        assertEquals("mine 6", text(item(a, 0), R.id.feedback_record_content_text));
        // A record without a reply shows the no-reply text.
        assertEquals(str(R.string.feedback_record_no_reply_text), text(item(a, 0), R.id.feedback_record_reply_text));
        tapFooter(a);
        waitFor(() -> rows(a) == 6);
        assertEquals("mine 1", text(item(a, 5), R.id.feedback_record_content_text));
        // The second page held one record, fewer than 5, so this tap reports the end at once.
        tapFooter(a);
        assertEquals(str(R.string.feedback_no_more_data_text), ShadowToast.getTextOfLatestToast());
        assertEquals(6, rows(a));
    }

    @Test
    public void contactBlockCopiesWechatAndJoinsQqGroupElseCopies() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // The second argument to provideContactQQNumber never appears on the form; it turns up
        // only in the join link below.
        FeedbackConfigApplier.APPLIER().provideContactWechatNumber("wx-fb-2024").provideContactQQNumber("5566778", "grpKey9");
        View form = item(openMain(null, null, null, null), 0);
        assertEquals("wx-fb-2024", text(form, R.id.feedback_contact_wechat_number_text_view));
        assertEquals("5566778", text(form, R.id.feedback_contact_qq_number_text_view));
        // With both numbers set, the divider between the two contact blocks is visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.feedback_contact_divider_view).getVisibility());
        ClipboardManager clipboard = (ClipboardManager) s.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // With checkActivities on, starting an intent that no activity resolves throws, as it
        // would on a device without a matching app.
        shadowOf(s.app).checkActivities(true);

        // No activity handles the join link yet, so the tap falls back to copying the number and
        // showing the clipboard toast.
        form.findViewById(R.id.feedback_qq_contact_layout).performClick();
        assertEquals("5566778", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.feedback_clipboard_text), ShadowToast.getTextOfLatestToast());
        // The other contact block always copies its number.
        form.findViewById(R.id.feedback_wechat_contact_layout).performClick();
        assertEquals("wx-fb-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Registers an activity with a VIEW filter for the mqqopensdkapi scheme so that the join
        // intent resolves.
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.JumpActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqopensdkapi");
        shadowOf(s.app.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(s.app.getPackageManager()).addIntentFilterForActivity(qq, filter);
        form.findViewById(R.id.feedback_qq_contact_layout).performClick();
        // Now the tap opens the join link carrying the key and does not copy, so the clipboard
        // still holds the number copied last.
        Intent join = shadowOf(s.app).getNextStartedActivity();
        assertEquals("mqqopensdkapi", join.getData().getScheme());
        assertTrue(join.getDataString(), join.getDataString().contains("grpKey9"));
        assertEquals("wx-fb-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateProblemStatusMarksProblemHelpful() throws Exception {
        s = new FeedbackTestSupport(false).configured();
        // store(true, ...) adds a problem record and returns it with the id the server assigned.
        String id = s.server.store(true, new JSONObject().put("appid", APP_KEY).put("feedback", "crash")).getString("id");
        // Status 1 is stored as is_help on the matching problem.
        String reply = reply(cb -> FeedbackApi.updateProblemStatus(s.app, 7L, id, 1, cb));
        assertTrue(reply, ok(reply));
        assertEquals(1, s.server.problems().get(0).getInt("is_help"));
        // An id the server does not hold gives a reply that is not a success.
        assertFalse(ok(reply(cb -> FeedbackApi.updateProblemStatus(s.app, 8L, "999", 1, cb))));
    }
}
