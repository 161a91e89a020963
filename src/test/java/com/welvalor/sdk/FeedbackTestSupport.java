package com.welvalor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvalor.stub.FeedbackServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts a feedback server stand-in for one test, points the SDK's host names at it and starts the
 * SDK the way the host app does (init, then the APPLIER). Call stop() in @After.
 */
public final class FeedbackTestSupport {

    public static final String APP_KEY = "fb_demo_app";
    public static final String SECRET_KEY = "demo-secret-7f3a";
    public static final String PASS_ID = "pass-1001";

    public final FeedbackServer server = new FeedbackServer();
    public final Application app = RuntimeEnvironment.getApplication();

    public FeedbackTestSupport(boolean debug) throws Exception {
        FeedbackServer.pointAt(server.start(), "test");
        FeedbackManager.setDebugMode(debug);
        FeedbackManager.initFeedbackManager(app, true);
    }

    /** The host's usual configuration: app key, secret key and pass id. */
    public FeedbackTestSupport configured() {
        FeedbackConfigApplier.APPLIER().provideAppKey(APP_KEY, SECRET_KEY).providePassId(PASS_ID);
        return this;
    }

    public void stop() {
        server.stop();
        FeedbackManager.mCallback = null;
    }

    /** Runs the main looper and waits, up to 10 s, for work on the stand-in and its callbacks. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
