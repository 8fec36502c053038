/*
 * An activity that hands its lifecycle callbacks, key events, menu calls, permission results and
 * activity results to an ActivityModuleManager, which is built in onCreate from the list returned
 * by createModules. The manager and the application reference are set only in onCreate, so the
 * other lifecycle callbacks depend on onCreate having run first. The activity is registered with
 * its WDYApplication in onResume and unregistered in onPause, and that application can pass
 * crashes back through onCrash. Modules see key and activity-result events first, and the
 * superclass gets them only when no module consumed them.
 */
package de.brilaro.android.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.modules.activity.ModActEventDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * WDY version of "FragmentActivity"
 *
 * @param <App> The application type derived from baseclass {@link WDYApplication}
 * @deprecated NO_UCD (use deprecated)
 */
@Deprecated
public class WDYActivityFragment<App extends WDYApplication> extends AppCompatActivity implements IActivity {
	private App                   mWDYApplication;
	private ActivityModuleManager mModulManager;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because of erasure this cast is checked only against WDYApplication, so an application
		// of a different WDYApplication subclass than App is not caught here.
		mWDYApplication = (App) getApplication();
		// createModules runs before the manager is assigned, so an override of it sees
		// getModuleManager return null on the first create.
		mModulManager = new ActivityModuleManager(this, createModules());
		mModulManager.onCreate();
	}

	@SuppressWarnings("unchecked")
	public App getWDYApplication() {
		return (App) WDYActivityFragment.this.getApplication();
	}

	/* (non-Javadoc)
	 * @see de.brilaro.android.core.app.IActivity#getModuleManager()
	 */
    @Override
    public ActivityModuleManager getModuleManager() {
        return mModulManager;
    }

    /**
	 * Override to create your project modules. Modules are automatically get managed
	 */
	protected List<IActivityModule> createModules() {
		// An override that does not call this method leaves out the ModActEventDispatcher.
		List<IActivityModule> list = new ArrayList<IActivityModule>(0);

		list.add(new ModActEventDispatcher());

		return list;
	}

	/* (non-Javadoc)
	 * @see de.brilaro.android.core.app.IActivity#onCrash(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void onCrash(Thread t, Throwable ex) {
		mModulManager.onCrash(t, ex);
	}

	@Override
	protected void onDestroy() {
        mModulManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application's registerActivity first removes this activity, so registering it again
		// does not add a duplicate entry.
		mWDYApplication.registerActivity(this);
        mModulManager.onResume();
	}

	@Override
	protected void onPause() {
        // This reverses the order used in onResume, so modules still run while the activity is
        // registered.
        mModulManager.onPause();
		mWDYApplication.unregisterActivity(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
        mModulManager.onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
        mModulManager.onStop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        mModulManager.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mModulManager.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, a module returning true for a request code keeps the superclass from ever
		// seeing that result.
		if (!mModulManager.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Modules cannot consume permission results, so the superclass always receives them as
		// well.
		mModulManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mModulManager.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass is never asked, so the returned value comes only from the modules.
		return mModulManager.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The modules' return value is ignored, and the superclass alone decides whether the menu
		// is shown.
		mModulManager.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mModulManager.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
        mModulManager.onPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}
}
