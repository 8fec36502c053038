/*
 * Describes an offline camera-roll source on a DataSourceMediaStore and resolves its root folder
 * lazily. getRootDirectory queries the children of the data source's empty Id. tryFindRootInDtos
 * then picks a folder, first only among those whose local file lies under the public DCIM
 * directory, then among all. The result is cached in mRootDirectory, and BaseSource's root is used
 * when nothing matches.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;
import android.os.Environment;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

import java.io.File;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class SourceCameraRoll extends BaseSource<DataSourceMediaStore> {

    public static final String ID = "SourceCameraRoll";
    private final Context mContext;
    /**
     * Cached root. While it is null, getRootDirectory queries again, so later calls also query
     * again if the BaseSource fallback returned null.
     */
    private Id mRootDirectory = null;

    public SourceCameraRoll(Context c) {
        super("mediastore", R.string.filepicker_adaptersources_cameraroll,
                R.drawable.mvw_filepicker_cameraroll_enabled);
        mContext = c;
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        return new DataSourceMediaStore(mContext);
    }

    @Override
    public Id getRootDirectory() {
        if (mRootDirectory != null) {
            return mRootDirectory;
        }

        // find root directory via diverse tries
        Result<List<DTO>, DSErr> result = getDataSource()
                .execute(DataSource.IsolationLevel.None, t -> {

                    // Selects only the id, display name and local file, the three values
                    // tryFindRootInDtos reads.
                    final DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.select(DTId.class, DTDisplayName.class, DTLocalFile.class),
                            Id.createEmpty(getDataSource().getId()));

                    return DS.query(getDataSource(), query);
                });

        // A failed query skips the search and leaves the root to the BaseSource fallback.
        if (result.isOk()) {
            final List<DTO> dtos = result.get();
            File localPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            // Example: with DCIM at /sdcard/DCIM and children Camera at /mnt/x/Camera and Pictures
            // at /sdcard/Pictures, the first pass matches neither path, so the name-only pass
            // picks Camera.
            if (!tryFindRootInDtos(dtos, localPath)) {
                tryFindRootInDtos(dtos, null);
            }
        }

        if (mRootDirectory == null) {
            mRootDirectory = super.getRootDirectory();
        }

        return mRootDirectory;
    }

    /**
     * Tries Camera, then DCIM (both matched exactly), then pictures (matched in any case), keeping
     * the first DTO in list order that passes the path test. A non-null localPath requires a
     * DTLocalFile whose path contains it as a substring. Returns whether a root is set, and keeps
     * an existing one.
     */
    private boolean tryFindRootInDtos(List<DTO> dtos, File localPath) {
        if (mRootDirectory == null) {
            for (DTO dto : dtos) {
                if (dto.get(DTDisplayName.class).get().equals("Camera")) {

                    // && binds tighter than ||, so a null localPath accepts the DTO without
                    // reading its DTLocalFile.
                    if (localPath == null || dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(localPath.getPath())) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }
        if (mRootDirectory == null) {
            for (DTO dto : dtos) {
                if (dto.get(DTDisplayName.class).get().equals("DCIM")) {
                    if (localPath == null || dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(localPath.getPath())) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }
        if (mRootDirectory == null) {
            for (DTO dto : dtos) {
                if (dto.get(DTDisplayName.class).get().toLowerCase().equals("pictures")) {
                    if (localPath == null || dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(localPath.getPath())) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }

        return mRootDirectory != null;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 0;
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
