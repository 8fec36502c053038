package de.brilaro.wdg.android;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scalar;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android specific implementation of the {@link RuntimeContext}. It must be initialized before use, otherwise
 * the accessors throw a {@link RuntimeException}. Initializing also installs a main looper based default handler
 * at the {@link HandlerFactory}.
 *
 * <pre>
 *     Application app = (Application)getContext().getApplicationContext();
 *     ((AndroidRuntimeContext)RuntimeContext.getInstance()).init(app);
 * </pre>
 */
public class AndroidRuntimeContext extends RuntimeContext {
	private List<Screen> mScreens;
	private boolean mInit;
	private Application mApp;
	private File mCacheDir;
	private File mPrivateDir;

	/**
	 * Instead of a default constructor you must call this after your main application has started.
	 *
	 * @param app the application used to resolve directories and display metrics
	 */
	public void init(Application app) {
		// The default handler posts to the main looper, so tasks posted through HandlerFactory's
		// default run on the UI thread.
		HandlerFactory.getInstance().setDefaultHandler(new HandlerAndroid(Looper.getMainLooper()));
		mApp = app;
		// The external cache can be missing (null) or not writable, e.g. when shared storage is
		// unmounted; the internal cache dir is the fallback.
		mCacheDir = mApp.getExternalCacheDir();
		if (mCacheDir == null || !mCacheDir.canWrite()) {
			mCacheDir = mApp.getCacheDir();
		}
		mPrivateDir = mApp.getFilesDir();
		DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();

		mScreens = new ArrayList<>();
		// Only one screen is reported, with index 0, built from the application's display metrics
		// at init time; later size or density changes are not picked up.
		mScreens.add(new Screen(0, metrics.density, Scalar.UnitLength.length(metrics.widthPixels, Scalar.UnitLength.Pixel), Scalar.UnitLength.length(metrics.heightPixels, Scalar.UnitLength.Pixel), false));
		// The list is built mutable, then wrapped so callers of getScreens cannot add or remove
		// screens.
		mScreens = Collections.unmodifiableList(mScreens);
		// Set last, so check() only passes once all fields above are assigned.
		mInit = true;
	}

	private void check() {
		if (!mInit) {
			throw new RuntimeException("You are on Android. You must do something like: ((AndroidRuntimeContext)RuntimeContext.getInstance()).init((Application)getContext().getApplicationContext());");
		}
	}

	/**
	 * No check() here; a directory set before init is overwritten by init.
	 */
	public void setCacheDirectory(File cacheDir) {
		mCacheDir = cacheDir;
	}

	@Override
	public File getPrivateDirectory() {
		check();
		return mPrivateDir;
	}

	public void setPrivateDirectory(File privateDir) {
		mPrivateDir = privateDir;
	}

	@Override
	protected long getElapsedRealtime() {
		// Milliseconds since boot, including deep sleep, so it does not jump when the wall clock
		// is changed.
		return SystemClock.elapsedRealtime();
	}


	@Override
	public File getCacheDirectory() {
		check();
		return mCacheDir;
	}

	@Override
	public List<Screen> getScreens() {
		check();
		return mScreens;
	}

	@Override
	protected boolean needsCustomClock() {
		return true;
	}

	private static class HandlerAndroid extends Handler implements IHandler {


		public HandlerAndroid() {
		}

		public HandlerAndroid(Callback callback) {
			super(callback);
		}

		public HandlerAndroid(Looper looper, Callback callback) {
			super(looper, callback);
		}

		public HandlerAndroid(Looper looper) {
			super(looper);
		}

		/**
		 * Adapts any existing Handler to IHandler by delegating each call to it.
		 */
		public static IHandler wrap(final Handler handler) {
			return new IHandler() {
				@Override
				public boolean post(Runnable r) {
					return handler.post(r);
				}

				@Override
				public boolean postDelayed(Runnable r, long delayMillis) {
					return handler.postDelayed(r, delayMillis);
				}

				@Override
				public void removeCallbacks(Runnable r) {
					handler.removeCallbacks(r);
				}
			};
		}

	}
}
