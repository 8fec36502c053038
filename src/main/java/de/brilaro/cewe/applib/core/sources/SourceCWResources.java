/*
 * Wraps the resource factory's data source as a source-manager entry. The factory is stored at
 * construction, and createDataSource returns whatever its getResources gives. The overrides mark
 * the source as offline, without a metadata API and hidden, under the fixed id SourceCWResources.
 */
package de.brilaro.cewe.applib.core.sources;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.CWResourcesFactory;
import std.datasource.DataSource;

/**
 * The app's downloaded content repository (the "cw" resources: layouts, backgrounds, fonts) as a
 * source, so projects can refer to its files; not shown in the photo picker.
 */
public class SourceCWResources extends BaseSource<DataSource> {
	public static final String ID = "SourceCWResources";

	private final CWResourcesFactory mResources;

	public SourceCWResources(CWResourcesFactory resources) {
		// The data source id comes from the factory's UID_CWRES, which is separate from the source
		// id that getId returns.
		super(CWResourcesFactory.UID_CWRES, R.string.vfs_cw_resources, R.drawable.vfs_cwcloud);
		mResources = resources;
	}

	@Override
	protected DataSource createDataSource() {
		return mResources.getResources();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 101;
	}

	@Override
	public boolean isOnlineSource() {
		return false;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
