/*
 * Connects the cache observer to this module: create registers a listener, destroy removes it.
 * When the observer reports a corrupted cache folder, the listener clears all caches through the
 * observer, which is also what clearCache does when called directly.
 */
package de.brilaro.cewe.applib.core.modules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.ModuleDependency;

/**
 * Module of the app's caches: starts watching the cache folders (a corrupted cache is cleared)
 * and lets the developer console clear them.
 */
public class CWMCache extends CWModule {
	public static final String ID = CWMCache.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(CWMCache.class);

	private final ServiceCacheObserver mObserver;
	/**
	 * Kept in a field so removeListener receives the very object that addListener got; each
	 * evaluation of the method reference would create a new object.
	 */
	private final ServiceCacheObserver.CacheListener mListener = this::onCacheCorrupted;

	public CWMCache(ServiceCacheObserver observer, ModuleDependency... dependencies) {
		super(ID, dependencies);
		mObserver = observer;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager moduleManager) {
		mObserver.addListener(mListener);
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager moduleManager) {
		mObserver.removeListener(mListener);
	}

	/**
	 * Clears every cache through the observer, not only the folder reported as corrupted.
	 */
	private void onCacheCorrupted(File cacheDir) {
		LOG.warn("cache {} corrupted: clearing the caches", cacheDir);
		clearCache();
	}

	/**
	 * Removes everything kept in the app's caches.
	 */
	public void clearCache() {
		mObserver.clearCache();
	}
}
