/*
 * Chooses and holds one process-wide runtime context: getInstance creates it lazily, and create
 * picks the Android implementation by its class name when getVirtualMachine reports Android or the
 * class loader belongs to Robolectric, otherwise the private desktop context. Subclasses supply
 * the cache and private directories and the screen list, and Screen carries one screen's density
 * and size and converts density independent pixels to pixels.
 */
package com.brilaro.wdg;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The runtime the graphics code runs in: the kind of virtual machine, the directories for caches and private
 * files and the screens. On Android (also when the Android framework is simulated on a JVM, as under Robolectric)
 * the instance is the {@code de.brilaro.wdg.android.AndroidRuntimeContext}, which the application initializes;
 * elsewhere a desktop context based on the system properties is used.
 */
public abstract class RuntimeContext {

    public enum VM {
        /**
         * Dalvik or ART
         */
        ANDROID,
        /**
         * any other java virtual machine
         */
        JVM
    }

    private static final String ANDROID_CONTEXT = "de.brilaro.wdg.android.AndroidRuntimeContext";
    private static volatile RuntimeContext sInstance;

    /**
     * Returns the kind of the virtual machine which executes this code. A JVM which merely simulates the Android
     * framework is a {@link VM#JVM}.
     */
    public static VM getVirtualMachine() {
        // String.valueOf and string concatenation turn a missing property into the text null, so
        // the test never throws; either property containing Dalvik or Android is enough.
        String vm = String.valueOf(System.getProperty("java.vm.name")) + " " + System.getProperty("java.vendor");
        if (vm.contains("Dalvik") || vm.contains("Android")) {
            return VM.ANDROID;
        }
        return VM.JVM;
    }

    /**
     * Returns the context of this process, created on first use.
     */
    public static RuntimeContext getInstance() {
        // Reading the volatile field once into a local keeps the fast path to one volatile read;
        // the second check under the lock stops two threads from each creating a context.
        RuntimeContext ctx = sInstance;
        if (ctx == null) {
            synchronized (RuntimeContext.class) {
                ctx = sInstance;
                if (ctx == null) {
                    ctx = create();
                    sInstance = ctx;
                }
            }
        }
        return ctx;
    }

    private static RuntimeContext create() {
        if (getVirtualMachine() == VM.ANDROID || isAndroidFrameworkSimulated()) {
            try {
                // The class needs an accessible no-argument constructor; a missing class or
                // constructor is wrapped in RuntimeException, sInstance stays null and the next
                // getInstance call tries again.
                return (RuntimeContext) Class.forName(ANDROID_CONTEXT).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return new DesktopRuntimeContext();
    }

    /**
     * True if the Android framework is simulated, i.e. the classes are loaded by Robolectric's sandbox.
     */
    private static boolean isAndroidFrameworkSimulated() {
        ClassLoader cl = RuntimeContext.class.getClassLoader();
        // A class loaded by the bootstrap loader has a null loader, which counts as not simulated.
        return cl != null && cl.getClass().getName().startsWith("org.robolectric.");
    }

    /**
     * A directory for files which may be deleted at any time.
     */
    public abstract File getCacheDirectory();

    /**
     * A directory for the application's own persistent files.
     */
    public abstract File getPrivateDirectory();

    /**
     * All known screens, the primary screen first.
     */
    public abstract List<Screen> getScreens();

    /**
     * Milliseconds of a monotonic clock.
     */
    protected long getElapsedRealtime() {
        // Integer division truncates, so 2,500,999,999 ns gives 2500 ms; nanoTime has an arbitrary
        // origin, so only differences between readings mean anything.
        return System.nanoTime() / 1000000L;
    }

    /**
     * True if the platform's clock must be used instead of {@link System#nanoTime()}.
     */
    protected boolean needsCustomClock() {
        return false;
    }

    /**
     * A physical screen: its density (pixels per density independent pixel) and size.
     */
    public static class Screen {
        private final int mIndex;
        private final float mDensity;
        private final Scalar<Scalar.UnitLength> mWidth;
        private final Scalar<Scalar.UnitLength> mHeight;
        private final boolean mVirtual;

        public Screen(int index, float density, Scalar<Scalar.UnitLength> width, Scalar<Scalar.UnitLength> height, boolean virtual) {
            mIndex = index;
            mDensity = density;
            mWidth = width;
            mHeight = height;
            mVirtual = virtual;
        }

        public int getIndex() {
            return mIndex;
        }

        public float getDensity() {
            return mDensity;
        }

        public Scalar<Scalar.UnitLength> getWidth() {
            return mWidth;
        }

        public Scalar<Scalar.UnitLength> getHeight() {
            return mHeight;
        }

        public boolean isVirtual() {
            return mVirtual;
        }

        /**
         * Converts density independent pixels into pixels of this screen, rounded.
         */
        public int dipToPix(float dip) {
            // Density 1.5 and 11 dip give 16.5, which Math.round makes 17.
            return Math.round(dip * mDensity);
        }
    }

    /**
     * The context of a desktop JVM: directories below the user's home and the temp folder, one screen at density 1.
     */
    private static final class DesktopRuntimeContext extends RuntimeContext {
        /**
         * The File objects are built once per context; the directories themselves are created by
         * the getters.
         */
        private final File mCache = new File(System.getProperty("java.io.tmpdir"), "wdg-cache");
        private final File mPrivate = new File(System.getProperty("user.home"), ".wdg");
        /**
         * singletonList is immutable, so callers cannot change the screen list.
         */
        private final List<Screen> mScreens = Collections.singletonList(new Screen(0, 1f,
                Scalar.UnitLength.length(1920, Scalar.UnitLength.Pixel), Scalar.UnitLength.length(1080, Scalar.UnitLength.Pixel), false));

        @Override
        public File getCacheDirectory() {
            // The directory is returned whether or not mkdirs succeeds; an existing directory is
            // left as it is.
            mCache.mkdirs();
            return mCache;
        }

        @Override
        public File getPrivateDirectory() {
            mPrivate.mkdirs();
            return mPrivate;
        }

        @Override
        public List<Screen> getScreens() {
            return mScreens;
        }
    }
}
