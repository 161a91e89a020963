/*
 * Stand-in for the environment switcher the SDK calls (package com.mobile2345.env), which Maven
 * Central does not serve. A project's env comes from the JVM system property
 * "envswitcher.<project key>", and is "online" when none is set.
 */
package com.mobile2345.env;

import android.app.Application;

import java.util.logging.Logger;

public class EnvSwitcher {

    private static final String ONLINE = "online";
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }

    /** Logs the project and the env it runs in. */
    public static void register(String name, String key) {
        Logger.getLogger("EnvSwitcher").info("project " + name + " (" + key + "): env "
                + getProjectEnv(key) + (sApplication == null ? ", not initialised" : ""));
    }

    public static String getProjectEnv(String key) {
        String env = System.getProperty("envswitcher." + key);
        return env == null || env.trim().isEmpty() ? ONLINE : env.trim();
    }
}
