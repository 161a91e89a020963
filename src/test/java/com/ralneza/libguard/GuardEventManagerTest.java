/*
 * Robolectric tests for GuardEventManager against a local GuardServer. setUp points the guard base
 * URL at that server, initialises the guard library and installs three packages, and each test
 * sets its own device id. The async tests wait until the server records a finished task or a log
 * line appears, then check the lock white list in GuardDataHolder, the "guard" shared preferences
 * and the task reports.
 */
package com.ralneza.libguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.ralneza.guardserver.GuardServer;
import com.ralneza.libguard.data.AppInfo;
import com.ralneza.libguard.util.GuardDataHolder;
import com.ralneza.libguard.util.GuardEventManager;
import com.ralneza.libguard.util.GuardKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GuardEventManagerTest {

    private final GuardEventManager manager = new GuardEventManager();
    private GuardServer server;
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() throws IOException {
        server = new GuardServer();
        // The base URL is set before initGuard runs, pointing requests at this test's server.
        System.setProperty("guard.baseUrl", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        GuardKt.initGuard(app);
        sp = app.getSharedPreferences("guard", Context.MODE_PRIVATE);
        Logger.clearLogAdapters();
        // The Android log adapter sends Logger output to the log that ShadowLog captures, which
        // logged() searches.
        Logger.addLogAdapter(new AndroidLogAdapter());
        // The allowAppList test expects only the first two of these three installed packages in
        // the white list.
        for (String pkg : new String[] {"com.tencent.mm", "com.android.calculator2", "com.example.notes"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees it for the next setUp, which starts a new one.
        server.stop();
    }

    private void onDevice(String androidId) {
        // This id is reported as uuid with each finished task, as the expected maps show.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** The async jobs run on coroutine threads: idle the main looper and wait, 5 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of about 20 ms make the 5 s limit, and idling the main looper runs any posted
        // callbacks between checks.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The check runs once more after the loop, so a late success still passes and a real
        // timeout fails with a message.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static boolean logged(String text) {
        // Matches a substring of each captured log message.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void resetVipAndUnlockSetsVipToZeroAndReleasesTheLock() {
        // commit writes synchronously, so the values are in place before the call under test.
        sp.edit().putInt("vip", 1).putBoolean("locked", true).commit();
        manager.sendResetVipAndUnlockMsg();
        // The assertions follow the call directly, so sendResetVipAndUnlockMsg must update the
        // preferences before it returns.
        assertEquals(0, sp.getInt("vip", -1));
        assertFalse(sp.getBoolean("locked", true));
    }

    @Test
    public void allowAppListStoresInstalledAppsOnceRefreshesLockAndReportsTask() throws Exception {
        onDevice("guard-phone-01");
        manager.allowAppList("task-1", 3);
        // Waits for the server's task record; the white list and preferences are checked after it.
        await(() -> !server.finishedTasks.isEmpty());
        // The notes package is installed but is absent from the expected list.
        assertEquals(List.of(new AppInfo("com.tencent.mm"), new AppInfo("com.android.calculator2")),
                GuardDataHolder.Companion.getInstance().getLockWhiteList());
        Set<String> kept = Set.of("com.tencent.mm", "com.android.calculator2");
        // Both preference entries are compared as Sets, so order does not matter here, unlike the
        // List above.
        assertEquals(kept, sp.getStringSet("lock_white_pkg_list", null));
        assertEquals(kept, sp.getStringSet("lock_pass_list", null));
        // The report carries the task id, the type number and the device id as uuid.
        assertEquals(List.of(Map.of("id", "task-1", "t", 3, "uuid", "guard-phone-01")), server.finishedTasks);
    }

    @Test
    public void finishTaskReportsTheTask() throws Exception {
        onDevice("guard-phone-01");
        manager.finishTask("task-9", 2);
        await(() -> !server.finishedTasks.isEmpty());
        assertEquals(List.of(Map.of("id", "task-9", "t", 2, "uuid", "guard-phone-01")), server.finishedTasks);
    }

    @Test
    public void updatePollingTimeRecordsNow() {
        long before = System.currentTimeMillis();
        manager.updatePollingTime();
        // The recorded time must fall between the two clock readings taken around the call.
        long time = GuardKt.getMLastEventPollingTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void noApplicationListKeepsStoredWhitelistButRefreshesLockAndReports() throws Exception {
        onDevice("guard-phone-02");
        List<AppInfo> stored = List.of(new AppInfo("com.example.notes"));
        // A stored white list is put in place first; with no application list from the server it
        // must stay and still be written to lock_pass_list.
        GuardDataHolder.Companion.getInstance().updateLockWhiteList(stored);
        manager.allowAppList("task-2", 1);
        await(() -> !server.finishedTasks.isEmpty());
        assertEquals(stored, GuardDataHolder.Companion.getInstance().getLockWhiteList());
        assertEquals(Set.of("com.example.notes"), sp.getStringSet("lock_pass_list", null));
        assertEquals("task-2", server.finishedTasks.get(0).get("id"));
    }

    @Test
    public void errorCodeOrEmptyFinishIdReportsNothing() throws Exception {
        // With this device id the call ends in the logged "allowAppList e:" path, and nothing is
        // stored in lock_pass_list.
        onDevice("unknown-phone");
        manager.allowAppList("task-3", 1);
        await(() -> logged("allowAppList e:"));
        assertNull(sp.getStringSet("lock_pass_list", null));

        onDevice("guard-phone-01");
        // An empty task id still refreshes the lock list, so waiting on lock_pass_list shows that
        // the call is done.
        manager.allowAppList("", 1);
        await(() -> sp.contains("lock_pass_list"));
        // finishTask then gives a report that the test can wait for.
        manager.finishTask("task-4", 1);
        await(() -> !server.finishedTasks.isEmpty());
        // The extra 200 ms leaves time for any stray report from the earlier calls to arrive
        // before the count is checked.
        Thread.sleep(200);
        // Only task-4 reached the server, so neither the error reply nor the empty id sent a
        // report.
        assertEquals(1, server.finishedTasks.size());
        assertEquals("task-4", server.finishedTasks.get(0).get("id"));
    }
}
