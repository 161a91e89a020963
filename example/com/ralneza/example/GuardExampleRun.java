/*
 * Drives the guard library through one run on a Robolectric device. It starts a local GuardServer,
 * points the library at it, and sets the device id, maker and installed packages. It then fires
 * three GuardEventManager events and prints what the server and the phone's preferences hold. The
 * server's finishedTasks list is the only thing the run waits on between events, and results are
 * printed rather than asserted.
 */
package com.ralneza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.ralneza.guardserver.GuardServer;
import com.ralneza.libguard.constant.DeviceConstants;
import com.ralneza.libguard.util.GuardDataHolder;
import com.ralneza.libguard.util.GuardEventManager;
import com.ralneza.libguard.util.GuardKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The guard library as the guard app uses it, on a Robolectric phone, against the guard stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuardExampleRun {

    @Test
    public void run() throws Exception {
        GuardServer server = new GuardServer();
        System.setProperty("guard.baseUrl", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        GuardKt.initGuard(app);

        // The phone: its ANDROID_ID, maker and installed apps.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "guard-phone-01");
        ShadowBuild.setManufacturer("Xiaomi");
        // Each package goes into the shadow package manager, so
        // PackageManager.getInstalledPackages, as AppInfoHelper calls it, lists these names.
        for (String pkg : new String[] {"com.tencent.mm", "com.android.calculator2", "com.example.notes"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        GuardEventManager guard = new GuardEventManager();
        guard.allowAppList("task-42", 1);
        // Blocks until the server has recorded at least one finished task, so the next event
        // starts only after that.
        waitForTasks(server, 1);
        guard.finishTask("task-43", 2);
        waitForTasks(server, 2);
        guard.sendResetVipAndUnlockMsg();

        // Same file name and mode as the library's guardSp, so this reads what the library wrote.
        SharedPreferences sp = app.getSharedPreferences("guard", Context.MODE_PRIVATE);
        System.out.println("server whitelist: " + server.whitelists.get("guard-phone-01"));
        System.out.println("stored whitelist: " + GuardDataHolder.Companion.getInstance().getLockWhiteList());
        System.out.println("recorded tasks: " + server.finishedTasks);
        // -1 and true are only the defaults shown when the library never wrote vip or locked.
        System.out.println("vip: " + sp.getInt("vip", -1) + ", locked: " + sp.getBoolean("locked", true));
        System.out.println("step config: " + DeviceConstants.INSTANCE.getConfigPathByModel());
        System.out.println("settings config: " + DeviceConstants.INSTANCE.getSettingConfigByModel());
        server.stop();
    }

    /**
     * Polls every 20 ms, up to 250 times (about 5 s), and returns quietly either way; the caller
     * can't tell whether the count was reached.
     */
    private static void waitForTasks(GuardServer server, int count) throws InterruptedException {
        for (int i = 0; i < 250 && server.finishedTasks.size() < count; i++) {
            Thread.sleep(20);
        }
    }
}
