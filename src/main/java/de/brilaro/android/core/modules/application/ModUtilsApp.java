/*
 * Module that, on creation, resolves external cache and files directories through API1 or API8
 * helpers chosen by SDK level, then signals completion through super. Static methods report
 * whether external storage is mounted and, if asked, whether it is writable, using a probe file in
 * DCIM. Package info is read from the package manager of the application context.
 */
package de.brilaro.android.core.modules.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import de.brilaro.android.core.api.API1;
import de.brilaro.android.core.api.API8;
import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;

/** General Utils within/for the application
 * 			
 */
@Deprecated
public class ModUtilsApp extends AbsModule
{

	public final static String MOD_ID_UTILS = ModUtilsApp.class.getName();

	/**
	 * Both directory fields stay null until onModuleCreate has called initDirectories.
	 */
	protected File             mExternalDirCache;

	protected File             mExternalDirData;

	public ModUtilsApp()
	{
		super( MOD_ID_UTILS );
	}

	@Override
	public ModuleLifecycle onModuleCreate(ApplicationModuleManager manager)
	{
		// The fields are filled before super reports the module as initialized.
		initDirectories();
		return super.onModuleCreate(manager);
	}

	/**
	 * Returns false if DCIM cannot be created or ".probe" cannot be created; otherwise the probe
	 * file is removed and true is returned. An existing probe file is deleted first so that
	 * createNewFile can succeed.
	 */
	private static boolean checkFsWritable()
	{
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";
		File directory = new File( directoryName );
		if ( !directory.isDirectory() )
		{
			if ( !UtilFile.mkDirs( directory ) )
			{
				return false;
			}
		}
		File f = new File( directoryName, ".probe" );
		try
		{
			if ( f.exists() )
			{
				UtilFile.delete( f );
			}
			if ( !f.createNewFile() )
			{
				return false;
			}
			UtilFile.delete( f );
		}
		catch ( IOException e )
		{
			return false;
		}
		return true;
	}

	/**
	 * Tests whether external storage is mounted and writable.
	 * @return true if we may store persistent data.
	 */
	public static boolean hasStorage()
	{
		return hasStorage( true );
	}

	public static boolean hasStorage( boolean requireWriteAccess )
	{
		// TODO: after HONEYCOMB, check Environment.isExternalStorageRemovable()
		String state = Environment.getExternalStorageState();
		// States other than MOUNTED and MOUNTED_READ_ONLY always yield false; read-only media
		// passes only when write access is not required.
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( requireWriteAccess )
			{
				return checkFsWritable();
			}
			return true;
		}
		else if ( !requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
		{
			return true;
		}
		return false;
	}

	protected void initDirectories()
	{
		// run on all devices
		if ( APIAbstractionLayer.SDK_CURRENT < 8 )
		{
			// Relies on onApplicationCreate having stored the manager that getContext reads.
			mExternalDirCache = API1.Context_getExternalCacheDir( getContext() );
			mExternalDirData = API1
					.Context_getExternalFilesDir( getContext() );
		}
		else
		{
			// SDK version 8 (android 2.2)
			mExternalDirCache = API8.Context_getExternalCacheDir( getContext() );
			mExternalDirData = API8
					.Context_getExternalFilesDir( getContext() );
		}
	}

	public PackageInfo getApplicationPackageInfo()
	{
		try
		{
			return getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0 );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			Log.e( getClass(), e, "not able to get packageinfo" );
			// Callers get null when the lookup fails.
			return null; // ignored
		}
	}



	// ///////////////////////////////////////////////////////////////////////////
	// // Getters
	// ///////////////////////////////////////////////////////////////////////////

	public File getDirectoryExternalData()
	{
		return mExternalDirData;
	}

	public File getDirectoryExternalCache()
	{
		return mExternalDirCache;
	}

	public String getApplicationPackageName()
	{
		// Dereferences the lookup result, so it throws NullPointerException when that lookup
		// returned null.
		return getApplicationPackageInfo().packageName;
	}
}
