package de.brilaro.ds.mediastore;

import android.content.Context;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.Cap;
import std.datasource.cts.Capabilities.CapabilitiesBuilder;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;
import std.datasource.cts.queries.QueryGroupingYear;

import static std.datasource.cts.queries.Queries.getMaster;

/**
 * Android MediaStore Datasource.
 * <p/>
 * It supports following Indexes: <br/> Id <br/> ParentId <br/> EntryType <br/> LastMod <br/> Revision <br/>
 * DisplayName <br/> BlobSize <br/> PixelRotatedDimension <br/> Location <br/> TakenAt <br/> LocalFile (only for
 * Images and Videos, not for Buckets or Audio) <br/> <br/> It supports following
 * Abstractions: DSIdRead, DSIdMirroredLocalFileSystem <br/> <br/> It supports following
 * Queries: <br/> QueryByFilterTimeIntervalSortTakenAtAsc, QueryByFilterTimeIntervalSortTakenAtDsc, QueryByFilterId,
 * QueryByFilterIdChildren,
 * <p/>
 * QueryByFilterIdChildrenSortDisplayNameAsc, QueryByFilterIdChildrenSortDisplayNameDsc, QueryGroupingYear.
 * <p/>
 * It supports the Isolation Levels None and Default (which is the same as None).
 */
public class DataSourceMediaStore implements DataSource {

	public static final String ID = "mediastore";
	private final MediaStore mediaStore;
	private final Capabilities capabilities;
	/**
	 * A single Instance of the Transaction is shared by all executions.
	 */
	private final DataSourceMediaStoreTransaction transaction;


	public DataSourceMediaStore(Context context) {
		mediaStore = new MediaStore(context);
		// Every query, isolation level, abstraction and projection is declared guaranteed except
		// DTLocalFile, which is optional because it exists only for images and videos.
		capabilities = CapabilitiesBuilder.declare().addQuery(Cap.guaranteed(getMaster(QueryByFilterId.class))).addQuery(Cap.guaranteed(getMaster(QueryByFilterIdChildren.class))).addQuery(Cap.guaranteed(getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class))).addQuery(Cap.guaranteed(getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class))).addQuery(Cap.guaranteed(getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class))).addQuery(Cap.guaranteed(getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class))).addQuery(Cap.guaranteed(getMaster(QueryGroupingYear.class))).addIsolation(Cap.guaranteed(IsolationLevel.None)).addIsolation(Cap.guaranteed(IsolationLevel.Default)).addAbstraction(Cap.guaranteed(DSIdRead.class)).addAbstraction(Cap.guaranteed(DSIdMirroredLocalFileSystem.class)).addProjection(Cap.guaranteed(DTId.class)).addProjection(Cap.guaranteed(DTParentId.class)).addProjection(Cap.guaranteed(DTEntryType.class)).addProjection(Cap.guaranteed(DTLastMod.class)).addProjection(Cap.guaranteed(DTRevision.class)).addProjection(Cap.guaranteed(DTDisplayName.class)).addProjection(Cap.guaranteed(DTBlobSize.class)).addProjection(Cap.guaranteed(DTPixelRotatedDimension.class)).addProjection(Cap.guaranteed(DTLocation.class)).addProjection(Cap.guaranteed(DTTakenAt.class)).addProjection(Cap.optional(DTLocalFile.class, "Only available for Images and Videos, not for Buckets or Audio.")).create();
		transaction = new DataSourceMediaStoreTransaction(this);
	}


	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> f) {
		// None and Default behave identically and both hand out the shared transaction; every
		// other level is rejected with an invalid isolation error.
		if (isolationLevel == IsolationLevel.None) {
			return f.apply(transaction);
		}
		if (isolationLevel == IsolationLevel.Default) {
			return f.apply(transaction);
		}
		return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public MediaStore getMediaStore() {
		return mediaStore;
	}

	@Override
	public String getId() {
		return ID;
	}

}
