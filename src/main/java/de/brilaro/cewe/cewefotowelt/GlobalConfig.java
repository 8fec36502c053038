/*
 * Holds static build settings taken from BuildConfig: a Build description, a debug flag, cache and
 * blob-store versions, the autosave interval and a cached version name. The build target is
 * RELEASE when the build type equals "release" ignoring case, otherwise IDE, and DEBUG is true
 * only for IDE. The version name is built once and then reused.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.app.Build;

import java.util.Date;

public class GlobalConfig {
    public static final boolean CRASH_REPORTER = true;

    private static Build.Target buildTarget;

    static {
        if (BuildConfig.BUILD_TYPE.toLowerCase().equals("release")) {
            buildTarget = Build.Target.RELEASE;
        } else {
            buildTarget = Build.Target.IDE;
        }
    }

    /**
     * Static initializers run in source order, so the block above has already set buildTarget by
     * now; the build date is the moment this class is loaded.
     */
    public static final Build BUILD = new Build(
            BuildConfig.APPLICATION_ID,
            "" + BuildConfig.VERSION_CODE,
            BuildConfig.HOST,
            new Date(),
            BuildConfig.BUILDREPOID,
            BuildConfig.BRANCH,
            BuildConfig.REPOREVISION,
            buildTarget,
            BuildConfig.VERSION_NAME);




    public static final boolean DEBUG = BUILD.getTarget() == Build.Target.IDE;
    @Deprecated
    public static int BLOB_STORE_VERSION = 99;
    public static int CACHE_VERSION = 15;
    private static volatile String CEWE_VERSION_NAME = null;

    /**
     * Returns 300 * 1000 = 300000, which is five minutes when read as milliseconds.
     */
    public static int getTimeForAutoSave() {
        return 300 * 1000;

    }

    /**
     * Builds "VERSION_NAME-BUILDDATE-SHORTREPOREVISION-phone" or "...-tablet" on the first call
     * and then caches it, so the screen type seen on that first call sticks for the life of the
     * process.
     */
    public synchronized static String getCEWE_VERSION_NAME() {
        if (CEWE_VERSION_NAME == null) {
            CEWE_VERSION_NAME = BuildConfig.VERSION_NAME + "-" + BuildConfig.BUILDDATE + "-" + BuildConfig.SHORTREPOREVISION +
                    "-" + (UIProperties.IsScreenSmarphone() ? "phone" : "tablet");
        }

        return CEWE_VERSION_NAME;
    }
}
