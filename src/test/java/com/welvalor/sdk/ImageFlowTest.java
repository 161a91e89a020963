/*
 * Walks the picture attachment path of the feedback form. Tapping an empty slot checks storage
 * permission and starts ImageSelectActivity for a result. The picked items come back to the form,
 * which compresses and uploads each one into up to four slots, and on submit the uploaded URLs go
 * out in img_ids. setUp writes five small images into a temporary folder and registers
 * FolderMediaProvider on the media authority so the picker's album lists them. The tests then
 * drive the picker, the preview, ImageShowActivity, and uploads that overlap with deleting or
 * submitting.
 */
package com.welvalor.sdk;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welvalor.sdk.activity.FeedbackMainActivity;
import com.welvalor.sdk.activity.ImageSelectActivity;
import com.welvalor.sdk.activity.ImageShowActivity;
import com.welvalor.sdk.model.ImageItem;
import com.welvalor.stub.FolderMediaProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Attaching pictures from the album picker, previewing and viewing them. */
@RunWith(RobolectricTestRunner.class)
public class ImageFlowTest {

    /**
     * View ids of the form's four image slots. Each slot holds an image view and a close button.
     */
    private static final int[] SLOTS = {R.id.feedback_show_image_item_1, R.id.feedback_show_image_item_2,
            R.id.feedback_show_image_item_3, R.id.feedback_show_image_item_4};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedbackTestSupport fb;

    @Before
    public void setUp() throws Exception {
        // Debug mode, with keys and pass id configured.
        fb = new FeedbackTestSupport(true).configured();
        for (int i = 1; i <= 5; i++) {
            // Odd indexes become JPEG and even ones PNG, with widths from 40 to 200. The album
            // therefore holds p1.jpg, p2.png, p3.jpg, p4.png and p5.jpg.
            String type = i % 2 == 0 ? "png" : "jpg";
            ImageIO.write(new BufferedImage(40 * i, 30, BufferedImage.TYPE_INT_RGB), type,
                    folder.newFile("p" + i + "." + type));
        }
        // The provider takes its folder from this system property, which is set before the
        // provider is registered under the media authority.
        System.setProperty(FolderMediaProvider.DIR_PROPERTY, folder.getRoot().getPath());
        Robolectric.setupContentProvider(FolderMediaProvider.class, "media");
    }

    @After
    public void tearDown() {
        fb.stop();
    }

    private FeedbackMainActivity openForm() {
        FeedbackManager.enterFeedbackActivity(fb.app, "from-x", "memo-x", "ext-1", "ext-2");
        return Robolectric.buildActivity(FeedbackMainActivity.class, shadowOf(fb.app).getNextStartedActivity())
                .setup().get();
    }

    /** The compose form: the list's header. */
    private static View form(Activity main) {
        ListView list = main.findViewById(R.id.feedback_content_drop_down_list_view);
        // At a header position, getView returns the live header view rather than a copy.
        return list.getAdapter().getView(0, null, list);
    }

    private static View slot(Activity main, int i, int part) {
        // part is a child id inside slot i, such as its image or its close button.
        return form(main).findViewById(SLOTS[i]).findViewById(part);
    }

    /** The next picker start for a result, skipping other starts; null when there is none. */
    private static ShadowActivity.IntentForResult nextPicker(Activity main) {
        ShadowActivity.IntentForResult next;
        do {
            // Each call removes one recorded start, so skipped starts are gone for later calls
            // too. A start with no component never counts as the picker.
            next = shadowOf(main).getNextStartedActivityForResult();
        } while (next != null && !ImageSelectActivity.class.getName().equals(next.intent.getComponent() == null
                ? null : next.intent.getComponent().getClassName()));
        return next;
    }

    /** The picker the form started for its result (request 4099), with its album loaded. */
    private static ImageSelectActivity picker(FeedbackMainActivity main) throws Exception {
        ShadowActivity.IntentForResult started = nextPicker(main);
        // The form's request code, a limit of four pictures, and select mode 1.
        assertEquals(4099, started.requestCode);
        assertEquals(4, started.intent.getIntExtra("max_select_count", 0));
        assertEquals(1, started.intent.getIntExtra("select_count_mode", 0));
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.feedback_select_image_grid_view);
        // Waits until the provider-backed album has loaded all five files.
        FeedbackTestSupport.waitFor(() -> grid.getAdapter().getCount() == 5);
        return picker;
    }

    private static void tap(ImageSelectActivity picker, int... cells) {
        GridView grid = picker.findViewById(R.id.feedback_select_image_grid_view);
        for (int cell : cells) {
            // Clicks each listed cell once, on a view freshly taken from the adapter.
            grid.getAdapter().getView(cell, null, grid).performClick();
        }
    }

    /** Taps commit in the picker and hands its result back to the form. */
    private static void commitPicker(FeedbackMainActivity main, ImageSelectActivity picker) {
        picker.findViewById(R.id.feedback_select_image_commit).performClick();
        // Commit finishes the picker with RESULT_OK. Its result intent is delivered to the form,
        // matched by the intent that started the picker.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Lets delayed work (the slots' refresh) run while waiting. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        FeedbackTestSupport.waitFor(() -> {
            // Advancing the looper clock 300 ms per poll lets postDelayed work run, which a plain
            // idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return done.getAsBoolean();
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesPickedCompressedUploadedAndSubmitted() throws Exception {
        // With this flag on, the form asks for the permission itself.
        FeedbackConfigApplier.APPLIER().provideRequestPermission(true);
        FeedbackMainActivity main = openForm();
        slot(main, 0, R.id.feedback_show_image_image).performClick();
        // Request code 4608, and no picker is started until the result callback reports a grant.
        assertEquals(4608, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(nextPicker(main));
        shadowOf(fb.app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Robolectric does not call back on its own, so the grant (0, PERMISSION_GRANTED) is
        // delivered by hand after granting it on the shadow.
        main.onRequestPermissionsResult(4608, new String[] {READ_EXTERNAL_STORAGE}, new int[] {0});

        ImageSelectActivity picker = picker(main);
        // Three of the five pictures, cells 0, 2 and 4, so the label counts 3 against the limit of
        // 4.
        tap(picker, 0, 2, 4);
        assertEquals("完成(3/4)", text(picker, R.id.feedback_select_image_commit));
        commitPicker(main, picker);
        // Each picked picture is uploaded once, and the third slot shows its close button when
        // filled.
        settle(() -> fb.server.uploads().size() == 3
                && slot(main, 2, R.id.feedback_show_image_close).getVisibility() == View.VISIBLE);
        Set<String> urls = new HashSet<>();
        for (JSONObject upload : fb.server.uploads()) {
            // Uploaded names get a feedback_ prefix.
            assertTrue(upload.getString("filename").startsWith("feedback_"));
            urls.add(upload.getString("url"));
        }

        // Removing the middle picture drops the count to 2/4. After a delayed refresh, the third
        // slot loses its close button.
        slot(main, 1, R.id.feedback_show_image_close).performClick();
        TextView count = form(main).findViewById(R.id.feedback_pictures_upload_count_text_view);
        assertEquals("2/4", count.getText().toString());
        settle(() -> slot(main, 2, R.id.feedback_show_image_close).getVisibility() != View.VISIBLE);
        ((EditText) form(main).findViewById(R.id.feedback_content_edit_text)).setText("图片里是出错时的页面截图");
        form(main).findViewById(R.id.commit_button).performClick();
        FeedbackTestSupport.waitFor(() -> fb.server.feedback().size() == 1);
        // img_ids is a comma-joined list. It must hold two distinct URLs, both among those
        // uploaded.
        List<String> sent = Arrays.asList(fb.server.feedback().get(0).getString("img_ids").split(","));
        assertEquals(2, new HashSet<>(sent).size());
        assertTrue(urls.containsAll(sent));
    }

    @Test
    public void previewAndViewerShowPagesOfTotalAndCloseOnTap() throws Exception {
        shadowOf(fb.app).grantPermissions(READ_EXTERNAL_STORAGE);
        FeedbackMainActivity main = openForm();
        slot(main, 0, R.id.feedback_show_image_image).performClick();
        ImageSelectActivity picker = picker(main);
        // Cells 1 and 3 are selected, and the preview button opens ImageShowActivity with those
        // two URLs.
        tap(picker, 1, 3);
        picker.findViewById(R.id.feedback_preview_text).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(2, preview.getStringArrayListExtra("extra_image_urls").size());
        ImageShowActivity shown = Robolectric.buildActivity(ImageShowActivity.class, preview).setup().get();
        // The indicator shows the current page plus one over the total.
        assertEquals("1/2", text(shown, R.id.feedback_image_view_indicator));
        ViewPager pager = shown.findViewById(R.id.feedback_image_view_view_pager);
        // Tapping the page finishes the viewer.
        pager.getChildAt(0).performClick();
        assertTrue(shown.isFinishing());

        ArrayList<String> urls = new ArrayList<>();
        for (String name : folder.getRoot().list()) {
            urls.add(Uri.fromFile(new File(folder.getRoot(), name)).toString());
        }
        // Starting at index 1 over the five file URLs shows 2/5. Moving to index 4 then shows 5/5.
        ImageShowActivity.start(main, urls, 1);
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("2/5", text(viewer, R.id.feedback_image_view_indicator));
        pager = viewer.findViewById(R.id.feedback_image_view_view_pager);
        pager.setCurrentItem(4);
        assertEquals("5/5", text(viewer, R.id.feedback_image_view_indicator));
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }

    /** True while a thread is inside ImageUtils.compressImage. */
    private static boolean compressing() {
        // Matches by method name only, across all live threads, so a compressImage frame in any
        // class counts.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if ("compressImage".equals(frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void deletingWhileCompressingStillUploadsTheRestInSquareSlots() throws Exception {
        shadowOf(fb.app).grantPermissions(READ_EXTERNAL_STORAGE);
        FeedbackMainActivity main = openForm();
        View first = form(main).findViewById(SLOTS[0]);
        // Width 120 and height 40, both exact, still give a measured height of 120, because the
        // slot makes itself square from its width.
        first.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(120, first.getMeasuredHeight());

        // One picture uploads, then a pipe is picked: its compression waits until the test writes
        // to it, and meanwhile the first picture is deleted.
        File pipe = new File(folder.getRoot(), "pipe.png");
        // mkfifo creates a named pipe. Opening it for reading blocks until a writer opens it,
        // which keeps compression stalled until the writer thread starts. This needs the mkfifo
        // command, and its exit status 0 is asserted.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Bytes of a real PNG, fed through the pipe later.
        byte[] png = Files.readAllBytes(new File(folder.getRoot(), "p2.png").toPath());
        ImageItem p4 = new ImageItem(new File(folder.getRoot(), "p4.png").getPath(), "p4", 0, null);
        slot(main, 0, R.id.feedback_show_image_image).performClick();
        // The picker is skipped: a result holding p4 under select_result goes straight to the
        // form.
        shadowOf(main).receiveResult(nextPicker(main).intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("select_result", new ArrayList<>(Arrays.asList(p4))));
        settle(() -> slot(main, 0, R.id.feedback_show_image_close).getVisibility() == View.VISIBLE);
        slot(main, 1, R.id.feedback_show_image_image).performClick();
        // The second pick repeats p4 and adds the pipe, whose compression then stalls.
        shadowOf(main).receiveResult(nextPicker(main).intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "select_result", new ArrayList<>(Arrays.asList(p4, new ImageItem(pipe.getPath(), "pipe", 0, null)))));
        // Once a thread is inside compressImage, the first slot's picture is deleted while that
        // compression is still waiting.
        FeedbackTestSupport.waitFor(ImageFlowTest::compressing);
        slot(main, 0, R.id.feedback_show_image_close).performClick();
        Thread writer = new Thread(() -> {
            // Writes the PNG again each time the reader reopens the pipe. The pipe file is never
            // removed, so the loop runs until the JVM exits, which the daemon flag allows.
            while (pipe.exists()) {
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    out.write(png);
                } catch (IOException ignore) {
                    // the reader closed early; it opens the pipe again for the next read
                }
            }
        });
        writer.setDaemon(true);
        writer.start();
        // Two uploads in all, counting the first pick's, once the pipe's data has arrived.
        settle(() -> fb.server.uploads().size() == 2);
    }

    @Test
    public void permissionLimitAndCommitWhileUploading() throws Exception {
        FeedbackMainActivity main = openForm();
        // Without the permission, the tap shows a toast and starts no picker.
        slot(main, 0, R.id.feedback_show_image_image).performClick();
        assertEquals("请允许读取存储空间的权限后再添加图片", ShadowToast.getTextOfLatestToast());
        assertNull(nextPicker(main));

        shadowOf(fb.app).grantPermissions(READ_EXTERNAL_STORAGE);
        slot(main, 0, R.id.feedback_show_image_image).performClick();
        ImageSelectActivity picker = picker(main);
        // Five taps against a limit of four: the fifth shows the limit toast and the label stops
        // at 4/4, so four items are returned.
        tap(picker, 0, 1, 2, 3, 4);
        assertEquals("最多只能选择4张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(4/4)", text(picker, R.id.feedback_select_image_commit));
        commitPicker(main, picker);
        assertEquals(4, shadowOf(picker).getResultIntent().getParcelableArrayListExtra("select_result").size());

        ((EditText) form(main).findViewById(R.id.feedback_content_edit_text)).setText("上传还没结束就点了提交按钮");
        // Submitting while the four uploads are still running is refused with a toast. Waiting for
        // all four uploads then confirms that no feedback arrived meanwhile.
        form(main).findViewById(R.id.commit_button).performClick();
        assertEquals("图片正在上传，请稍候", ShadowToast.getTextOfLatestToast());
        settle(() -> fb.server.uploads().size() == 4);
        assertEquals(0, fb.server.feedback().size());
    }
}
