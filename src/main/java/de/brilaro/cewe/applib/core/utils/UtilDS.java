/*
 * Small helpers for std data sources: checking whether the data source behind an Id offers a blob
 * locator, turning an Err into a file-not-found check, and comparing two Ids by data source.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.core.lang.Objects;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

public class UtilDS {

    public static boolean hasDataSourceBlobLocator(Id id) {
        // The data source is looked up in the shared SourceManager pool by the id's data-source
        // id; an unknown one is logged and reported as false.
        Optional<DataSource> ds = SourceManager.get().getDataSourcePool().getDataSource(id.getDataSourceId());
        if (!ds.isPresent()) {
            LoggerFactory.getLogger(UtilDS.class).error("Could not find Datasource!: " + id.getDataSourceId());
            return false;
        }

        // Runs a transaction without isolation that only asks for the DSBlobLocator abstraction;
        // an ok result means the data source provides it.
        return ds.get().execute(DataSource.IsolationLevel.None,
                (DataSourceTransaction tx) -> tx.getAbstraction(DSBlobLocator.class)).isOk();
    }

    public static boolean isFileNotFoundError(Err err) {
        // A null error counts as not file-not-found.
        if (err != null) {
            Exception e = err.asException();
            return UtilAccess.isFileNotFoundError(e);
        }
        return false;
    }

    public static boolean isSameDataSource(Id a, Id b) {
        if (a == null) {
            return false;
        }

        if (b == null) {
            return false;
        }

        // Only the data-source parts are compared, so two ids from the same source with different
        // other parts still match.
        if (!Objects.equals(a.getDataSourceId(), b.getDataSourceId())) {
            return false;
        }

        return true;
    }
}
