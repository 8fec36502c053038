package de.brilaro.cewe.app;

import com.brilaro.wdg.RuntimeContext;

import de.brilaro.core.collections.TypedMap;

import java.io.File;

/**
 * A abstraction for the configuration which is available for each application.
 */
public class CWCCore extends AbsCWConfigAbstraction {
    /**
     * base configuration path for exchangeable and temporary files. By default they are in the
     * cache folder with the sub dir "cwtmp"
     */
    public static final String CORE_CACHE_BASE_DIR = "CORE_CACHE_BASE_DIR";
    /**
     * base configuration path for private files (not available by other apps). By default they are in the
     * private folder
     */
    public static final String CORE_PRIVATE_BASE_DIR = "CORE_PRIVATE_BASE_DIR";
    /**
     * boolean property which enables/disables debugging. Default is false.
     */
    public static final String CORE_DEBUG = "CORE_DEBUG";

    public CWCCore(TypedMap map) {
        super(map);
    }

    @Override
    protected Field[] getDeclaredFields() {
        // A new array is built on every call. The directory defaults are computed from
        // RuntimeContext at that moment, so the RuntimeContext instance must be available before
        // the first access.
        return new Field[]{
                new Field(CORE_CACHE_BASE_DIR,
                        new File(RuntimeContext.getInstance().getCacheDirectory(), "cwtmp")
                                .getAbsolutePath(),
                        File.class,
                        "The base dir where other components can deploy massive temp files and caches. Stuff may get deleted unexpectedly at runtime."),
                new Field(CORE_PRIVATE_BASE_DIR,
                        RuntimeContext.getInstance().getPrivateDirectory()
                                .getAbsolutePath(),
                        File.class,
                        "The base dir where private important stuff is saved. " +
                                "Normally it is not deleted."),
                new Field(CORE_DEBUG,
                        Boolean.toString(false),
                        boolean.class,
                        "if set to true, debug output and behavior is enabled")
        };
    }

    public File getCacheDirectory() {
        // The path is read through the typed entry, so a stored value overrides the cache
        // directory plus "cwtmp" default.
        File tmp = new File(getEntry(CORE_CACHE_BASE_DIR).getDerivedValue());
        // mkdirs can fail without an exception, so existence is checked again below.
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        // An unusable directory fails loudly here instead of failing later inside whatever code
        // writes files into it.
        if (!tmp.exists()) {
            throw new RuntimeException("path not accessible: " + tmp);
        }
        return tmp;
    }

    public File getPrivateDirectory() {
        File tmp = new File(getEntry(CORE_PRIVATE_BASE_DIR).getDerivedValue());
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        if (!tmp.exists()) {
            throw new RuntimeException("path not accessible: " + tmp);
        }
        return tmp;
    }

    public boolean isDebug() {
        TypedMap.Entry e = getEntry(CORE_DEBUG);
        // The false passed here is the fallback for this call only; the stored "false" default is
        // separate from it.
        return e.getBoolean(false);
    }

    public void setDebug(boolean isEnabled) {
        TypedMap.Entry e = getEntry(CORE_DEBUG);
        // This changes the value in memory only; CWMConfiguration.commit must be called to keep
        // it.
        e.setBoolean(isEnabled);
    }

    @Override
    public String getAbstractionName() {
        return "CWCORE";
    }
}
