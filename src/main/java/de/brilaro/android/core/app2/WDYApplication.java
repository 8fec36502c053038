/*
 * Installs MultiDex when the base context is attached, then in onCreate builds a ServiceContainer
 * and declares a module that exports both the container itself and this application, so declared
 * services can resolve either one. getServiceContainer returns null until onCreate has run.
 */
package de.brilaro.android.core.app2;

import android.app.Application;
import android.content.Context;

import de.brilaro.android.multidex.MultiDex;

import std.services.ContainerFactory;
import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;

/**
 * The {@link ServiceContainer} automatically is available during {@link Application#onCreate()}
 *
 */
public class WDYApplication extends Application implements ServiceContainerHolder {

	private ServiceContainer mContainer;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContainer = ContainerFactory.create();
		mContainer.declare(new ServiceDSL.Module() {
			ServiceDSL.export<ServiceContainer> container = () -> mContainer;
			ServiceDSL.export<WDYApplication> app = () -> WDYApplication.this;
		});
	}

	@Override
	public ServiceContainer getServiceContainer() {
		return mContainer;
	}
}
