/*
 * Builds the analytics backends once, combines them in an AnalyticsDelegateList, and hands that
 * list to the application through setAnalytics and to waiting code as a service. An
 * activity-lifecycle hook forwards each resume and pause to the list. Destroy removes the service
 * and the hook but keeps the list and the backends. Static helpers delete the install data that
 * Adjust keeps in the app's files folder and preferences.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsFireBase;
import de.brilaro.cewe.applib.core.analytics.AnalyticsLogger;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.analytics.AnalyticsXTCI;
import de.brilaro.core.app.Build;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * Module that creates the analytics backends, hands their fan-out list to the application (and
 * as a service to waiters) and reports the activities' resume and pause to them.
 */
public class CWMAnalytics extends CWModule {
	/**
	 * The fully qualified class name serves as the module id.
	 */
	public static final String ID = CWMAnalytics.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(CWMAnalytics.class);

	private final ServiceCacheObserver mCacheObserver;
	private final Build mBuild;
	private final AbsApplicationCewe mApp;
	private final File mConfigurationFile;

	/**
	 * The backends are kept in this list as well as in the delegate list so getAnalytics(Class)
	 * can look them up by type; the order in which they are added decides which one matches first.
	 */
	private final List<AbsAnalyticsCewe> mBackends = new ArrayList<>();
	private AnalyticsDelegateList mAnalytics;
	private ServiceContainer.DeclaredModule mService;
	private Application.ActivityLifecycleCallbacks mLifecycle;

	public CWMAnalytics(ServiceCacheObserver cacheObserver, Build build, AbsApplicationCewe app, File configurationFile) {
		super(ID);
		mCacheObserver = cacheObserver;
		mBuild = build;
		mApp = app;
		mConfigurationFile = configurationFile;
	}

	@Override
	public void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
		// The block runs only while no delegate list exists, so backends are built and onCreate is
		// called at most once per instance; onCreate comes after every backend has been added to
		// the list.
		if (mAnalytics == null) {
			AnalyticsDelegateList list = new AnalyticsDelegateList();
			mBackends.clear();
			mBackends.add(new AnalyticsLogger());
			mBackends.add(new AnalyticsAdjust());
			mBackends.add(new AnalyticsOmniture(mCacheObserver));
			mBackends.add(new AnalyticsFireBase());
			mBackends.add(new AnalyticsXTCI());
			for (AbsAnalyticsCewe backend : mBackends) {
				list.addAnalytics(backend);
			}
			list.onCreate(mApp);
			mAnalytics = list;
			LOG.debug("analytics of build {} created", mBuild);

			mLifecycle = new ActivityHooks();
			mApp.registerActivityLifecycleCallbacks(mLifecycle);
		}
		// Runs on every create, so the application always points at the same delegate list.
		mApp.setAnalytics(mAnalytics);
		if (mService == null) {
			// The service is published only if none is held; destroy clears it, so the next create
			// publishes it again.
			mService = Services.provide(mApp, mAnalytics);
			mService.start();
		}
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager moduleManager) {
		// Only the service and the lifecycle hook are dropped; mAnalytics stays set, so
		// getAnalytics keeps returning the list after destroy.
		if (mService != null) {
			mService.remove();
			mService = null;
		}
		if (mLifecycle != null) {
			mApp.unregisterActivityLifecycleCallbacks(mLifecycle);
			mLifecycle = null;
		}
	}

	@Override
	public void reset(CWModuleManager moduleManager) {
		super.reset(moduleManager);
		if (mAnalytics != null) {
			mAnalytics.reset();
		}
	}

	/**
	 * @return the fan-out of all backends; null before the module was created
	 */
	public AbsAnalyticsCewe getAnalytics() {
		return mAnalytics;
	}

	/**
	 * @return the backend of the given class, or null if it isn't used
	 */
	public <T extends AbsAnalyticsCewe> T getAnalytics(Class<T> clazz) {
		// Returns the first match in add order; asking for AbsAnalyticsCewe itself gives the
		// AnalyticsLogger, which is added first. The list is empty until the first create, so
		// before that every class gives null.
		for (AbsAnalyticsCewe backend : mBackends) {
			if (clazz.isInstance(backend)) {
				return clazz.cast(backend);
			}
		}
		return null;
	}

	public File getConfigurationFile() {
		return mConfigurationFile;
	}

	/**
	 * Forgets the install attribution Adjust keeps on the device (its state files and preferences),
	 * so the next start counts as a new install for the partner attribution.
	 */
	public static void removeAdjustFingerPrint(Context context) {
		File dir = context.getFilesDir();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Any file in the files folder whose name starts with "AdjustIo" is deleted; a
				// failed delete is only logged and the loop goes on.
				if (f.getName().startsWith("AdjustIo") && !f.delete()) {
					LOG.warn("could not delete {}", f);
				}
			}
		}
		// commit writes the cleared preferences synchronously, so they are gone when the method
		// returns.
		context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Same as {@link #removeAdjustFingerPrint(Context)}, from the developer console.
	 */
	public static void removeAdjustFingerPrintForTesting(Context context) {
		LOG.info("removing the Adjust fingerprint for testing");
		removeAdjustFingerPrint(context);
	}

	/**
	 * Only resume and pause are forwarded; the other callbacks are deliberately empty.
	 */
	private class ActivityHooks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (mAnalytics != null) {
				mAnalytics.eventActivityResume(activity);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (mAnalytics != null) {
				mAnalytics.eventActivityPause(activity);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
