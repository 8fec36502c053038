/*
 * Answers two query shapes: one entry looked up by id, and the children of a given parent id. Both
 * are built through GooglePhotosDTO with the shared cache. The static capability set lists exactly
 * these two queries, the Default and Best isolation levels, the remote, id-read and thumbnail
 * abstractions, and six projections. withEntries needs an authenticated client, runs the matching
 * branch, and passes the iterator to the caller's function, whose result it returns.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import java.util.ArrayList;
import java.util.Arrays;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceGooglePhotosQuery implements DSQuery {
	/**
	 * Built once per class load and shared by every instance; each query is declared in its master
	 * form, the same form withEntries matches against.
	 */
	private static final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class))) /** album itself */
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class))) /** album id */
			
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
			.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
			.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
			.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
			.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
			.create();
	
	private DataSourceGooglePhotos dataSource;
	
	public DataSourceGooglePhotosQuery (DataSourceGooglePhotos dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public Result<Capabilities, DSErr> getCapabilities () {
		return Result.ok(mCapabilities);
	}
	
	@Override
	public <T> Result<T, DSErr> withEntries (Query query, Function<Result<T, DSErr>, Iterator<DTO>> function) {
		PhotosClient photosClient = dataSource.getPhotosClient();
		if (photosClient == null) {
			// No client means not yet authenticated or logged out, so nothing is sent to the
			// service.
			return Result.err(ExceptionMapper.createAuthDenied(null));
		}
		
		// asNullable yields null when the query is not a filter-by-id query, which sends control
		// on to the children check.
		Optional<QueryByFilterId.QueryByFilterIdAccess> filterIdQuery = Queries.getMaster(QueryByFilterId.class).apply(query);
		QueryByFilterId.QueryByFilterIdAccess byFilterIdAccess = filterIdQuery.asNullable();
		if (byFilterIdAccess != null) {
			/** get single entry */
			
			Iterator<DTO> it;
			
			try {
				DTO dto = GooglePhotosDTO.getSingleDto(photosClient, byFilterIdAccess.getId(), dataSource.getCache());
				it = DS.iteratorFrom(Arrays.asList(dto));
			}
			catch (InterruptedException e) {
				// Catching InterruptedException cleared the thread's interrupt flag; setting it
				// again lets callers further up still see the interruption.
				Thread.currentThread().interrupt();
				return Result.err(DSErr.auto(e));
			}
			catch (GoogleException e) {
				DSErr dsErr = ExceptionMapper.mapException(e);
				// Only a missing resource becomes an empty result; every other mapped error is
				// returned to the caller.
				if (dsErr.getType().equals(DSErr.DSErrType.ResourceNotFound)) {
					/** if singleDto does not exist, return empty iterator */
					it = DS.iteratorFrom(new ArrayList<>());
				}
				else {
					return Result.err(dsErr);
				}
			}
			
			// The function sees either a one-element or an empty iterator, never a lookup error.
			return function.apply(it);
		}
		
		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> filterIdChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
		QueryByFilterIdChildren.QueryByFilterIdChildrenAccess childrenAccess = filterIdChildren.asNullable();
		if (childrenAccess != null) {
			/** get list of entries */
			
			return function.apply(GooglePhotosDTO.getDtoIterator(photosClient, childrenAccess.getParentId(), dataSource.getCache()));
		}
		
		/** otherwise: nothing we can handle... */
		return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
	}
}
