/*
 * Describes an offline local file-system source backed by a VFSUnix over a
 * ProviderLocalChildrenSDCard, passing BaseSource a fixed key, a name string resource and an icon;
 * unlike the media-store sources it reports no metadata API.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;

import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.ProviderLocalChildrenSDCard;
import std.datasource.implementations.VFSUnix;

public class SourceExplorer extends BaseSource<VFSUnix> {

    public static final String ID = "SourceExplorer";

    public SourceExplorer() {
        super("local-fs", R.string.filepicker_adaptersources_explorer,
                R.drawable.mvw_filepicker_explorer);
    }

    @Override
    protected VFSUnix createDataSource() {
        // Builds a new VFSUnix and provider on each call; this class keeps no context or other
        // state.
        return new VFSUnix(new ProviderLocalChildrenSDCard());
    }

    @Override
    public Id getRootDirectory() {
        // Plain delegation, so no folder search or caching happens here.
        return super.getRootDirectory();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 2;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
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
