/*
 * Implemented by the concrete app and created by AppLibSpecificsFactory, it gives the library the
 * app's name, versions, build type, projects folder and package name.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

/**
 * What the app library asks of the concrete app: names, versions and folders.
 */
public interface IAppLibSpecifics {
	String getDescriptionOfType(String zAndroidTypeId, Context ctx);

	String getAppName(Context ctx);

	String getVersionName();

	String getCEWEVersionName();

	String getBuildType();

	String getProjectsFolder();

	/**
	 * @return the build information (version, build number) of the app
	 */
	de.brilaro.core.app.Build getBuild();

	/**
	 * @return the package name of the app flavour
	 */
	String getPackageName();
}
