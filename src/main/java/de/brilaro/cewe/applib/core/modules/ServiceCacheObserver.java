/*
 * Sets up the disk cache providers in the app cache directory and watches a version marker file
 * there; deleting that file means the cache was wiped while the app was running. The constructor
 * runs init. init picks the cache root and registers the providers, wiping their folders if the
 * marker is missing. It then creates the marker and starts a FileObserver for DELETE_SELF. On
 * deletion, listeners are notified on the observer thread, the directory and marker are recreated,
 * and watching is restarted. clearCache empties the sessions of the aliases passed to the
 * constructor, and destroy drops the listeners and stops the observer.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;
import android.os.FileObserver;

import de.brilaro.core.io.UtilFile;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

import std.Destroyable;

/**
 * Watches a version file in the cache directory and notifies listeners when it gets deleted.
 */
public class ServiceCacheObserver implements Destroyable {

    public static final String CACHE_GLOBALBITMAP_ALIAS = "globalbitmapcache";
    public static final String CACHE_RENDERENGINE_ALIAS = "renderengine";
    public static final String CACHE_ALIAS_PersistentCacheElements = "PersistentCacheElements";

    /**
     * Because this is true, fixRuntimeDeletedCache also registers the third provider.
     */
    public static final boolean PERSISTENT_CACHE_ELEMENTS_ENABLED = true;

    private FileObserver mObserver;
    private final Application mApp;
    private String[] mJKVCProvider;
    /**
     * Name of the marker file. If it changes, existing installs find no marker on their next start
     * and wipe the provider folders.
     */
    private static final String CACHE_VERSION = "2";
    /**
     * Guarded by synchronizing on itself, because the observer thread iterates it while other
     * threads add and remove listeners.
     */
    private final ArrayList<CacheListener> mListeners = new ArrayList<>();


    public ServiceCacheObserver(Application app, String... JKVCProviders) {

        mApp = app;
        mJKVCProvider = JKVCProviders;
        init();
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when the external
     * one is null or could not be created.
     */
    private File getCacheDir() {
        File dir = mApp.getExternalCacheDir();
        if (dir != null) {
            dir.mkdir();
        }

        if (dir == null || !dir.exists()) {
            dir = mApp.getCacheDir();
        }
        return dir;
    }

    public interface CacheListener {
        /**
         * called in the cache observer thread
         */
        void onCacheCorrupted(File cacheDir);
    }

    private void init() {
        final File cacheRoot = getCacheDir();
        final File testVersionFile = new File(cacheRoot, CACHE_VERSION);
        // Must run before the marker is created, because a missing marker is what decides whether
        // the provider folders are wiped.
        fixRuntimeDeletedCache(cacheRoot, !testVersionFile.exists());
        if (!testVersionFile.exists()) {
            try {
                testVersionFile.createNewFile();
                LoggerFactory.getLogger(getClass()).warn("cache version missing, will delete existing folder {}", cacheRoot);
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to create version file", e);
            }
        }

        mObserver = new FileObserver(testVersionFile.getAbsolutePath(), FileObserver.DELETE_SELF) {
            // This event arrives when a watch is removed, for example after stopWatching. It is
            // skipped so it is not taken for a deletion.
            private final int IN_IGNORED = 0x8000;

            @Override
            public void onEvent(int event, String path) {
                if (event == IN_IGNORED) {
                    return;
                }

                synchronized (mListeners) {
                    for (CacheListener l : mListeners) {
                        // Listeners get cacheRoot before it is recreated, so they may find it
                        // missing.
                        l.onCacheCorrupted(cacheRoot);
                    }
                }

                cacheRoot.mkdir();
                if (!cacheRoot.exists()) {
                    LoggerFactory.getLogger(getClass()).error("was not able to recreate cache dir, this may cause malfunction and crashes");
                }
                // The watch is restarted after the marker is recreated, because the old watch was
                // on the deleted file.
                mObserver.stopWatching();

                try {
                    testVersionFile.createNewFile();
                    LoggerFactory.getLogger(getClass()).warn("cache version missing, will delete existing folder {}", cacheRoot);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to create version file", e);
                }
                mObserver.startWatching();
            }
        };
        mObserver.startWatching();
    }

    /**
     * Exact string match against the aliases passed to the constructor.
     */
    private boolean isManaged(String alias) {
        for (String wanted : mJKVCProvider) {
            if (wanted.equals(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the bitmap alias is checked. If it already has a provider, all three registrations are
     * skipped, which leaves existing ones untouched on repeated construction in the same process.
     */
    private void fixRuntimeDeletedCache(File cacheRoot, boolean wantsToClearCache) {
        // TODO the following code must be used carefully in combination with the resources lib

        if (!SessionManager.hasSessionProvider(CACHE_GLOBALBITMAP_ALIAS)) {
            File folder = new File(cacheRoot, CACHE_GLOBALBITMAP_ALIAS);
            // A plain file at the folder path is removed so that mkdirs can create the directory.
            if (folder.isFile()) {
                folder.delete();
            }
            if (wantsToClearCache) {
                UtilFile.deleteRecursive(folder);
            }
            folder.mkdirs();

            // Each provider is capped at 128 * 1024 * 1024 = 134,217,728 bytes.
            new DiskSessionProviderBuilder()
                    .setDirectory(folder)
                    .setCapacity(128 * 1024 * 1024)
                    .register(CACHE_GLOBALBITMAP_ALIAS);

            folder = new File(cacheRoot, CACHE_RENDERENGINE_ALIAS);
            if (wantsToClearCache) {
                UtilFile.deleteRecursive(folder);
            }
            new DiskSessionProviderBuilder()
                    .setDirectory(folder)
                    .setCapacity(128 * 1024 * 1024)
                    .register(CACHE_RENDERENGINE_ALIAS);


            if (PERSISTENT_CACHE_ELEMENTS_ENABLED) {
                folder = new File(cacheRoot, CACHE_ALIAS_PersistentCacheElements);
                if (wantsToClearCache) {
                    UtilFile.deleteRecursive(folder);
                }
                new DiskSessionProviderBuilder()
                        .setDirectory(folder)
                        .setCapacity(128 * 1024 * 1024)
                        .register(CACHE_ALIAS_PersistentCacheElements);
            }
        }
    }

    /**
     * Only the aliases given to the constructor are emptied, even though this class registers
     * providers under its own aliases.
     */
    public void clearCache() {
        for (String s : mJKVCProvider) {
            clear(s);
        }
    }

    private void clear(String alias) {
        // Aliases without a registered provider are skipped silently.
        if (!SessionManager.hasSessionProvider(alias)) {
            return;
        }

        try {
            Session session = SessionManager.getSessionProvider(alias).createSession();
            try {
                session.removeAll();
            } finally {
                // The session is closed even if removeAll throws. Failures are logged and not
                // rethrown, so clearCache goes on to the remaining aliases.
                session.close();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to clear", e);
        }
    }

    public void addListener(CacheListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    public void removeListener(CacheListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    @Override
    public void destroy() {
        // After this, no further onCacheCorrupted callbacks reach the removed listeners.
        synchronized (mListeners) {
            mListeners.clear();
        }
        if (mObserver != null) {
            mObserver.stopWatching();
        }
    }
}
