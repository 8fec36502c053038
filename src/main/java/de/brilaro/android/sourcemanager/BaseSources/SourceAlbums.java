/*
 * Describes an offline source backed by a DataSourceMediaStore built from the context given at
 * construction; it hands BaseSource a fixed key, a name string resource and an icon, and answers
 * every capability query with a constant.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

public class SourceAlbums extends BaseSource<DataSourceMediaStore> {

    public static final String ID = "SourceAlbums";
    /**
     * Held only so createDataSource can build the media store; the constructor creates no data
     * source itself.
     */
    private final Context mContext;

    public SourceAlbums(Context c) {
        super("mediastore", R.string.filepicker_adaptersources_albums,
                R.drawable.mvw_filepicker_albums_enabled);
        mContext = c;
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        return new DataSourceMediaStore(mContext);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 1;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public boolean isOnlineInternal(AuthCacheProvider authCacheProvider, boolean trySilentAuth) {
        return true;
    }

    @Override
    public boolean isOnlineSource() {
        return false;
    }
}
