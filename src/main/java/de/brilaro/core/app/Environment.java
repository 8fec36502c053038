/*
 * Detects once, when the class is initialised, whether the code runs on Android or on a plain Java
 * VM. The result is handed out through a single shared instance.
 */
package de.brilaro.core.app;

/**
 * The platform the code runs on.
 */
public class Environment {

    public enum PlatformType {
        ANDROID,
        JAVA
    }

    public static class Platform {
        private final PlatformType mType;

        Platform(PlatformType type) {
            mType = type;
        }

        public PlatformType getType() {
            return mType;
        }
    }

    private static final Environment sInstance = new Environment();

    private final Platform mPlatform;

    private Environment() {
        String vm = System.getProperty("java.vm.vendor", "") + System.getProperty("java.vendor", "");
        boolean android;
        try {
            // Without android.app.Activity on the class path this throws, and the platform is
            // JAVA. Finding the class is not enough on its own: one of the checks below must also
            // pass.
            Class.forName("android.app.Activity");
            android = vm.toLowerCase().contains("android") || System.getProperty("robolectric.offline") != null
                    || Class.forName("android.os.Build").getField("FINGERPRINT").get(null) != null;
        } catch (Throwable e) {
            android = false;
        }
        mPlatform = new Platform(android ? PlatformType.ANDROID : PlatformType.JAVA);
    }

    public static Environment getInstance() {
        return sInstance;
    }

    public Platform getPlatform() {
        return mPlatform;
    }
}
