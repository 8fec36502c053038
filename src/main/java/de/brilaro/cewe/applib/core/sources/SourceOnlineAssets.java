/*
 * Registers the design content data source and carries two filters, product type and category.
 * Values set before the data source exists are stored and applied when createDataSource builds it.
 * Values set later are also forwarded to the live data source once the source manager holds one
 * under the same id.
 */
package de.brilaro.cewe.applib.core.sources;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

/**
 * The design content server (backgrounds, cliparts, design previews) as a source; not shown in
 * the photo picker.
 */
public class SourceOnlineAssets extends BaseSource<DataSourceOnlineAssets> {
	public static final String ID = "SourceOnlineAssets";
	/**
	 * Used both as the data source id for the base class and as the lookup key in isRegistered.
	 */
	private static final String DATA_SOURCE_ID = "onlineassets";

	private final CWClient mClient;
	private String mProductType;
	private String mCategoryId;

	public SourceOnlineAssets(CWClient client) {
		super(DATA_SOURCE_ID, R.string.vfs_online_assets, R.drawable.vfs_cwcloud);
		mClient = client;
	}

	@Override
	protected DataSourceOnlineAssets createDataSource() {
		DataSourceOnlineAssets ds = new DataSourceOnlineAssets(mClient);
		// Filters that were never set are not passed to the new data source.
		if (mProductType != null) {
			ds.setProductType(mProductType);
		}
		if (mCategoryId != null) {
			ds.setCategoryId(mCategoryId);
		}
		return ds;
	}

	public void setProductType(String productType) {
		mProductType = productType;
		// Passing null stores null and forwards it while registered, but a later createDataSource
		// then skips it.
		if (isRegistered()) {
			getDataSource().setProductType(productType);
		}
	}

	public void setCategoryId(String categoryId) {
		mCategoryId = categoryId;
		if (isRegistered()) {
			getDataSource().setCategoryId(categoryId);
		}
	}

	/** Before the source manager adds it, the data source is created with the values set. */
	private boolean isRegistered() {
		return SourceManager.getDSP().getDataSource(DATA_SOURCE_ID).isPresent();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getPreferredLocation() {
		return 100;
	}

	@Override
	public boolean isOnlineSource() {
		return true;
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
