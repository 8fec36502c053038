/*
 * Checks a DataSource against the generic contracts of a compatibility test suite and records
 * every failure or note in a CTSReport. validate first runs corner-case probes: a random
 * nonexistent id, an abstraction no source can know, the root entry, the parent of a root-level
 * entry, and iterator revalidation. If any of these failed, it returns at once; otherwise it walks
 * the whole tree depth-first from the empty id, checking each DTO's projections, its children
 * query and its blob reads. The report is passed to every step and collects counters for visited
 * entries and read bytes, which are checked only at the end.
 */
package std.datasource.cts.profiles;

import io.Streams;
import io.Streams.NullOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import std.Panic;
import std.RefObject;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSErr.DSErrType;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.ProjectionBuilder;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.AvailabilityCategory;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;
import std.datasource.cts.Profile;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Subclasses inherit the whole validation sequence and can override the protected steps one by
 * one; the package-private helpers and checkDownloadResult stay fixed.
 */
public abstract class ProfileBase
implements Profile {
	@Override
	public CTSReport validate(DataSource ds) {
		// One report per run, owned by this call and filled in place by every step below.
		CTSReport report = new CTSReport(this);
		validateCornerCases(report, ds);
		// Any corner-case failure ends the run here, so the listing walk and the counter checks
		// never run against a source that broke the basic contracts.
		if (report.hasErrors()) {
			return report;
		}
		validateListing(report, ds);
		// Must come after the listing, because the counters it reads are only filled during the
		// walk.
		assertFilesAndFolders(report);
		return report;
	}
	protected void validateListing(CTSReport report, DataSource ds) {
		// The walk starts from the empty id of this source, the same id the corner-case query uses
		// to fetch the top entries.
		validateListingRecursive(report, ds, Id.createEmpty(ds.getId()));
	}
	protected void assertFilesAndFolders(CTSReport report) {
		// The visited counters come from report.visited in validateListingRecursive, and only
		// contract-conforming entries are counted; the byte count comes only from id-based reads
		// in validateBlobData.
		if (report.getVisitedDirectories() == 0) {
			report.fail("no directories in data source");
		}
		if (report.getVisitedFiles() == 0) {
			report.fail("no files in data source");
		}
		if (report.getReadBytes() == 0) {
			report.fail("no blob bytes read from data source");
		}
	}
	/**
	 * Each probe that fails records the failure and returns, so later probes are skipped; only a
	 * wrong error type for the unknown abstraction is recorded without returning.
	 */
	protected void validateCornerCases(CTSReport report, DataSource ds) {
		/*
		 * we do not have this abstraction
		 */
		class MyUnkownAbstraction {
			
		}
		/*
		 * just something that hopefully does not exist
		 */
		Id somethingThatDoesNotExist = Id.create(ds.getId(), UUID.randomUUID().toString());
		// A fresh random UUID gives an id that is not expected to exist; get on it must fail with
		// exactly ResourceNotFound.
		if (!expectResNotFoundErr(report,  somethingThatDoesNotExist, DS.get(ds, somethingThatDoesNotExist))) return;
		/*
		 * listing the very same id must yield an empty list
		 */
		Result<List<DTO>, DSErr> listed = DS.list(ds, somethingThatDoesNotExist);
		// The remaining probes run only when listing the nonexistent id succeeds with an empty
		// list; any other outcome drops to the final failure branch.
		if (listed.isOk() && listed.get().size() == 0) {
			Capabilities caps = DS.getCapabilities(ds).assertOk().get();
			if (caps.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSIdRead.class)) {
				// Reads the blob by id and discards the bytes into a NullOutputStream; for the
				// missing id the read must fail with ResourceNotFound, checked only when DSIdRead
				// is guaranteed.
				Result<Long, DSErr> read = ds.execute(IsolationLevel.None, transaction -> transaction.getAbstraction(DSIdRead.class).assertOk().get().read(
						somethingThatDoesNotExist, 
						blobAs -> Result.ok(Streams.transfer(blobAs, new NullOutputStream())))
				);
				if (!expectResNotFoundErr(report, somethingThatDoesNotExist, read)) return;
			}
			// The raw Class cast lets a local, unrelated class pass through getAbstraction's
			// generic signature; since the class exists only inside this method, the source must
			// answer with an error.
			Result<Object, DSErr> getMyUnfamilarAbstraction = ds.execute(IsolationLevel.None, transaction -> transaction.getAbstraction((Class) MyUnkownAbstraction.class));
			if (getMyUnfamilarAbstraction.isOk()) {
				report.fail("violating generic contract: data source states that it knows "+ MyUnkownAbstraction.class);
				return;
			}
			if (getMyUnfamilarAbstraction.getErr().getType() != DSErrType.AbstractionNotAvailable) {
				report.fail("violating generic contract: should return AbstractionNotAvailable but got "+ getMyUnfamilarAbstraction.getErr().getType(), getMyUnfamilarAbstraction.getErr());
			}
			Capabilities capabilities = DS.getCapabilities(ds).get();
			// When DTPath is guaranteed, the root path must resolve. Its DTO must carry path "/",
			// no parent path, no parent id, and a non-null id; get(cls, null) turns absent
			// projections into null for these comparisons.
			if (capabilities.hasProjection(AvailabilityCategory.Guaranteed, DTPath.class)) {
				//then at least the root '/' must be available
				Result<DTO, DSErr> rootDto = DS.get(ds, Path.getRoot());
				if (rootDto.hasErr()) {
					report.fail("violating generic contract: getting the root-path ('/') should return a DTO containing at least the id and the path but failed", rootDto.getErr());
					return;
				}
				Path rootPath = rootDto.get().get(DTPath.class, null);
				Path rootParentPath = rootDto.get().get(DTParentPath.class, null);
				Id rootId = rootDto.get().get(DTId.class, null);
				Id rootParentId = rootDto.get().get(DTParentId.class, null);
				if (!Path.getRoot().equals(rootPath)) {
					report.fail("violating generic contract: expected: "+ Path.getRoot() +" but got: "+ rootPath);
					return;
				}
				if (rootParentPath != null) {
					report.fail("violating generic contract: expected: "+ null +" but got: "+ rootParentPath);
					return;
				}
				if (rootParentId != null) {
					report.fail("violating generic contract: expected: "+ null +" but got: "+ rootParentId);
					return;
				}
				if (rootId == null) {
					report.fail("violating generic contract: id may not be null");
					return;
				}
			}
			// Takes the first child of the source's root id and fetches that child's DTParentId.
			// The result must be a Directory with no parents and a non-null id.
			Result<List<DTO>, DSErr> listingOnRootId = DS.list(ds, Id.create(ds.getId()));
			if (listingOnRootId.isOk() && listingOnRootId.get().size() > 0) {
				//grab an entry of the root level
				DTO anEntry = listingOnRootId.get().get(0);
				Result<DTO, DSErr> entryOnRootIdChild = DS.get(ds, anEntry.get(DTParentId.class, null));
				if (entryOnRootIdChild.hasErr()) {
					report.fail("violating generic contract: unable to grab parent by id ", entryOnRootIdChild.getErr());
					return;
				}
				EntryType entryType = entryOnRootIdChild.get().get(DTEntryType.class, null);
				Path rootPath = entryOnRootIdChild.get().get(DTPath.class, null);
				Path rootParentPath = entryOnRootIdChild.get().get(DTParentPath.class, null);
				Id rootId = entryOnRootIdChild.get().get(DTId.class, null);
				Id rootParentId = entryOnRootIdChild.get().get(DTParentId.class, null);
				
				if (entryType != EntryType.Directory) {
					report.fail("violating generic contract: expected: "+ EntryType.Directory +" but got: "+ entryType);
					return;
				}
				// Unlike the root-path probe above, a missing path is accepted here; only a
				// present path that differs from "/" fails.
				if (rootPath != null && !Path.getRoot().equals(rootPath)) {
					report.fail("violating generic contract: expected: "+ Path.getRoot() +" but got: "+ rootPath);
					return;
				}
				if (rootParentPath != null) {
					report.fail("violating generic contract: expected: "+ null +" but got: "+ rootParentPath);
					return;
				}
				if (rootParentId != null) {
					report.fail("violating generic contract: expected: "+ null +" but got: "+ rootParentId);
					return;
				}
				if (rootId == null) {
					report.fail("violating generic contract: id may not be null");
					return;
				}
			}
			/*
			 * return everything on root id
			 */
			RefObject<Boolean> shouldBeEvaluatedByClosure = new RefObject<Boolean>(false);
			ds.execute(
					IsolationLevel.Default,
					transaction -> {
						// Queries all projections of the entries whose DTId equals the empty id,
						// with no sorting, and inspects the first entry through the iterator.
						transaction.getAbstraction(DSQuery.class).get().withEntries(
								Query.create(
										ProjectionBuilder.all(), 
										FilterBuilder.declare().where(DTId.class).is(Id.createEmpty(ds.getId())).finish(), 
										SortingBuilder.none()
								), 
								iterator -> {
									// The move must report exactly 1 step. A source whose query
									// yields no entry gets move 0 and fails here.
									Result<Long, DSErr> moveResult = iterator.move(1);
									if (moveResult.hasErr()) {
										report.fail("condition failed: listing on root-id failed", moveResult.getErr());
										return Result.none();
									}
									if (moveResult.get().intValue() != 1) {
										report.fail("condition failed: move expected to be 1 but was "+ moveResult.get());
										return Result.none();
									}
									Result<DTO, DSErr> dtoResult = iterator.getCurrent();
									if (dtoResult.hasErr()) {
										report.fail("violating generic contract: no dto ", dtoResult.getErr());
										return Result.none();
									}
									/*
									 * revalidate
									 */
									Result<Iterator<DTO>, DSErr> revalidateResult = iterator.revalidate();
									if (revalidateResult.hasErr()) {
										report.fail("violating generic contract: revalidate failed ", revalidateResult.getErr());
										return Result.none();
									}
									Iterator revalidatedIterator = revalidateResult.get();
									if (revalidatedIterator == iterator) {
										report.fail("violating generic contract: revalidate returned same instance");
										return Result.none();
									}
									Result<Long, DSErr> moveResultFromRevalidatedIterator = revalidatedIterator.move(1);
									if (moveResultFromRevalidatedIterator.hasErr()) {
										report.fail("condition failed: listing on root-id with revalidated iterator failed", moveResultFromRevalidatedIterator.getErr());
										return Result.none();
									}
									if (moveResultFromRevalidatedIterator.get().intValue() != 1) {
										report.fail("condition failed: move with revalidated iterator expected to be 1 but was "+ moveResultFromRevalidatedIterator.get());
										return Result.none();
									}
									Result<DTO, DSErr> dtoResultFromRevalidatedIterator = revalidatedIterator.getCurrent();
									if (dtoResultFromRevalidatedIterator.hasErr()) {
										report.fail("violating generic contract: no dto  with revalidated iterator ", dtoResultFromRevalidatedIterator.getErr());
										return Result.none();
									}
									if (!dtoResult.get().get(DTId.class, null).equals(dtoResultFromRevalidatedIterator.get().get(DTId.class, null))) {
										report.fail("violating generic contract: dto on revalidated iterator mismatch. Expected "+ dtoResult.get().get(DTId.class, null) +" was "+ dtoResultFromRevalidatedIterator.get().get(DTId.class, null));
										return Result.none();
									}
									// The array evaluates all four calls on the old iterator
									// before any check. After revalidate, each of them must return
									// IteratorInvalidated, including a second revalidate.
									Result<?,?>[] eachOldIteratorMethod = new Result[] {
										iterator.getSizeHint(),
										iterator.move(0),
										iterator.getCurrent(),
										iterator.revalidate()
									};
									for (Result<?,?> each : eachOldIteratorMethod) {
										if (!each.isErr(DSErrType.IteratorInvalidated)) {
											report.fail("violating generic contract: after revalidation, old iterator should always return DSErrType.IteratorInvalidated");
											return Result.none();
										}
									}
									// Reached only after every check above passed; each failure
									// path returns Result.none() earlier with the flag still
									// false.
									shouldBeEvaluatedByClosure.set(true);
									return Result.none();
								}
						);
						return Result.none();
					}
			).assertOk();
			if (!shouldBeEvaluatedByClosure.get()) {
				report.fail("condition failed: iterator run was not possible");
			}
			// Ends the probes; the branch below is reached only when listing the nonexistent id
			// was not an ok empty list.
			return;
		}
		/*
		 * the result must be strict empty, no data means that it is probably empty
		 */
		if (listed.isOk()) {
			// A non-empty list for an id that should not exist fails, and so does an error,
			// because the contract asks for an empty list.
			report.fail("got a result, which should not exist: "+ somethingThatDoesNotExist);
			return;
		} else {
			report.fail("got an error where an empty list is expected", listed.getErr());
			return;
		}
	}
	/**
	 * Returns true only if res is an error of type ResourceNotFound. An ok result or any other
	 * error type records a failure and returns false, which callers use to stop their probe
	 * sequence.
	 */
	boolean expectResNotFoundErr(CTSReport report, Id notExistingId, Result<?, DSErr> res) {
		if (res.isOk()) {
			report.fail("violating generic contract: data source believes that "+ notExistingId +" exists: "+ res.get());
			return false;
		} else {
			if (res.getErr().getType() != DSErrType.ResourceNotFound) {
				report.fail("violating generic contract: should return ResourceNotFound but got "+ res.getErr().getType(), res.getErr());
				return false;
			}
		}
		return true;
	}
	/**
	 * Same shape as expectResNotFoundErr, but the only accepted outcome is an error of type
	 * NoData.
	 */
	boolean expectResNoDataErr(CTSReport report, Id notExistingId, Result<?, DSErr> res) {
		if (res.isOk()) {
			report.fail("violating generic contract: data source believes that "+ notExistingId +" exists: "+ res.get());
			return false;
		} else {
			if (res.getErr().getType() != DSErrType.NoData) {
				report.fail("violating generic contract: should return NoData but got "+ res.getErr().getType(), res.getErr());
				return false;
			}
		}
		return true;
	}
	protected void validateBlobData(CTSReport report, DataSource ds, Id blobId) {
		// Fetches the entry's DTO first, because its DTEntryType decides whether a blob read must
		// succeed or fail.
		Result<DTO, DSErr> getMetaDto = DS.get(ds, blobId);
		if (getMetaDto.hasErr()) {
			report.fail("violating generic contract: requesting a single entry by DTId failed: "+ blobId, getMetaDto.getErr());
			return;
		}
		/*
		 * DTEntryType
		 */
		if (getMetaDto.get().get(DTEntryType.class).hasErr()) {
			report.fail("violating generic contract: DTEntryType is missing: "+ blobId, getMetaDto.get().get(DTEntryType.class).getErr());
			return;
		}
		EntryType type = getMetaDto.get().get(DTEntryType.class).assertOk().get();
		/*
		 * we check for blob existence associated with an id
		 */
		Capabilities capabilities = DS.getCapabilities(ds).assertOk().get();
		// Reads through DSIdRead and through DSPathRead, each only when guaranteed. Only the id
		// read adds to the byte counter, so a 10-byte file readable both ways adds 10, not 20.
		if (capabilities.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSIdRead.class)) {
			Result<Long, DSErr> readByIdResult = ds.execute(
				IsolationLevel.None, 
				transaction -> transaction.getAbstraction(DSIdRead.class).assertOk().get().read(
					blobId, 
					blobAs -> Result.ok(Streams.transfer(blobAs, new NullOutputStream()))
				)
			);
			// The result is judged against the entry type first; bytes are added only on success,
			// and for a directory success is already a failure.
			checkDownloadResult(report, blobId, type, readByIdResult);
			if (readByIdResult.isOk()) {
				report.readBytes(readByIdResult.get());
			}
		}
		if (DS.getCapabilities(ds).assertOk().get().hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSPathRead.class)) {
			// A guaranteed DSPathRead needs DTPath to address the blob, so its absence ends this
			// check.
			if (getMetaDto.get().get(DTPath.class).hasErr()) {
				report.fail("violating DSPathRead: DTPath is missing: "+ blobId, getMetaDto.get().get(DTPath.class).getErr());
				return;
			}
			Path blobPath = getMetaDto.get().get(DTPath.class).get();
			/*
			 * we check for blob existence associated with the path
			 */
			Result<Long, DSErr> readByPathResult = ds.execute(
					IsolationLevel.None, 
					transaction -> transaction.getAbstraction(DSPathRead.class).assertOk().get().read(
						blobPath, 
						blobAs -> Result.ok(Streams.transfer(blobAs, new NullOutputStream()))
					)
				);
			checkDownloadResult(report, blobId, type, readByPathResult);
		}
	}
	/**
	 * Directories must fail with ResourceNotFound. Regular files must read without error, and a
	 * 0-byte read is only noted, not failed. Any other entry type throws Panic, ending the run
	 * instead of being reported.
	 */
	private void checkDownloadResult(CTSReport report, Id id, EntryType type, Result<Long, DSErr> downloadResult) {
		switch (type) {
			case Directory: {
				if (downloadResult.isOk()) {
					report.fail("violating generic contract: downloading a directory must return ResourceNotFound but read "+ downloadResult.get() +" bytes");
					return;
				}
				if (downloadResult.getErr().getType() != DSErrType.ResourceNotFound) {
					report.fail("violating generic contract: downloading a directory must return ResourceNotFound but returned "+ downloadResult.getErr().getType(), downloadResult.getErr());
				}
				break;
			}
			case Regular: {
				if (downloadResult.hasErr()) {
					report.fail("violating generic contract: unable to read blob data from "+ id, downloadResult.getErr());
					return;
				}
				if (downloadResult.get() == 0) {
					report.note("looks weired: read 0 bytes from "+ id +" -> please check");
				}
				break;
			}
			default: {
				throw new Panic("type not implemented "+ type);
			}
		}
	}
	/**
	 * Gathers all children of parentId inside the query closure. Each child that passes
	 * validateDTOContract is counted, recursed into if it is a Directory or probed for children
	 * otherwise, and then has its blob checked. Recursion depth follows the directory depth of the
	 * source.
	 */
	protected void validateListingRecursive(CTSReport report, DataSource ds, Id parentId) {
		Result<List<DTO>, DSErr> listingResult = DS.query(
				ds, 
				Queries.getMaster(QueryByFilterIdChildren.class).create(ProjectionBuilder.all(), parentId), 
				iterator -> {
					List<DTO> gathered = new ArrayList<>();
					Result<Long, DSErr> movResult;
					while (true) {
						movResult = iterator.move(1);
						// One step per call; the loop ends on the first move that errors or
						// reports 0, meaning the iterator is exhausted.
						if (movResult.isOk() && movResult.get() > 0) {
							Result<DTO, DSErr> dtoResult = iterator.getCurrent();
							if (dtoResult.hasErr()) {
								report.fail("failed to acquire DTO from iterator", dtoResult.getErr());
								return Result.err(dtoResult);
							}
							gathered.add(dtoResult.get());
						} else {
							break;
						}
					}
					// movResult holds the last move, so an error here separates a failed move from
					// normal exhaustion.
					if (movResult.hasErr()) {
						report.fail("failed to move DTO iterator", movResult.getErr());
						return Result.err(movResult);
					}
					return Result.ok(gathered);
				}
		);
		if (listingResult.hasErr()) {
			report.fail("failed to validate listing on "+ parentId, listingResult.getErr());
			return;
		}
		Capabilities capabilities = DS.getCapabilities(ds).assertOk().get();
		// Tracks ids per parent to find duplicate children; a TreeSet needs Id to be Comparable.
		// Ids are checked even for DTOs that fail the contract, as long as DTId is present.
		Set<Id> noDuplicate = new TreeSet<>();
		for (DTO each : listingResult.get()) {
			boolean contractIsFullfilled = validateDTOContract(report, capabilities, each);
			if (contractIsFullfilled) {
				// Counts the entry by type before descending, so a directory is counted even if
				// its subtree fails.
				report.visited(each.get(DTEntryType.class).get());
				if (each.get(DTEntryType.class).get() == EntryType.Directory) {
					validateListingRecursive(report, ds, each.get(DTId.class).assertOk().get());
				} else {
					/*
					 * this must be a regular file so apply "has children" generic contract
					 */
					Result<Long, DSErr> moveResult = DS.query(
							ds, 
							Queries.getMaster(QueryByFilterIdChildren.class).create(ProjectionBuilder.all(), each.get(DTId.class).get()), 
							iterator -> iterator.move(1)
					);
					if (moveResult.isOk() && moveResult.get() == 0) {
						// A second, fresh query calls getCurrent without any move; on an empty
						// iterator this must fail with NoData.
						Result<DTO, DSErr> getResult = DS.query(
								ds, 
								Queries.getMaster(QueryByFilterIdChildren.class).create(ProjectionBuilder.all(), each.get(DTId.class).get()), 
								iterator -> iterator.getCurrent()
						);
						if (!getResult.hasErr() || getResult.getErr().getType() != DSErrType.NoData) {
							if (getResult.hasErr()) {
								report.fail("moving empty iterator and getting current must move with 0 and fail with NoData.", getResult.getErr());
							} else {
								report.fail("moving empty iterator and getting current must move with 0 and fail with NoData. getCurrent may never be ok but currently is");
							}
						}
					} else {
						// Any positive move or any error is a failure; the only accepted result
						// for a non-directory is an ok move of 0.
						if (moveResult.isOk()) {
							report.fail("violating generic contract: requesting children on a non-directory should fail with ResourceNotFound but moved happily by "+ moveResult.get() +" entries");
						}
						if (moveResult.hasErr()) {
							report.fail("violating generic contract: requesting children on a non-directory returned a failure, should return empty iterator instead", moveResult.getErr());
						}
					}
				}
				/*
				 * check blob access according to the entry type
				 */
				validateBlobData(report, ds, each.get(DTId.class).assertOk().get());
			}
			Result<Id, DSErr> idResult = each.get(DTId.class);
			if (idResult.isOk()) {
				// A repeated id among the children of the same parent fails, but the walk
				// continues.
				if (noDuplicate.contains(each.get(DTId.class).get())) {
					report.fail("violating generic contract: the id '"+ each.get(DTId.class).get() +"' is not a unique child for parent '"+ parentId +"'");
				} else {
					noDuplicate.add(each.get(DTId.class).get());
				}
			}
		}
	}
	/**
	 * @return ok if the generic contract is fulfilled
	 */
	protected boolean validateDTOContract(CTSReport report, Capabilities capabilities, DTO each) {
		/*
		 * DTId
		 */
		if (each.get(DTId.class).hasErr()) {
			// DTId and DTEntryType are checked first because the walk reads both without checks
			// once this returns true; any failure returns false, which skips counting, recursion
			// and the blob check for the entry.
			report.fail("DTId is mandatory for validation: ", each.get(DTId.class).getErr());
			return false;
		}
		/*
		 * DTEntryType
		 */
		if (each.get(DTEntryType.class).hasErr()) {
			report.fail("DTEntryType is mandatory for validation: ", each.get(DTEntryType.class).getErr());
			return false;
		}
		/*
		 * all guaranteed projections must be present
		 */
		for (Class eachP : capabilities.getProjections(AvailabilityCategory.Guaranteed)) {
			// Every projection declared Guaranteed must be present; the first missing one fails
			// the entry.
			Result<?, DSErr> projectionResult = each.get(eachP);
			if (projectionResult.hasErr()) {
				report.fail("missing guaranteed projection: ", projectionResult.getErr());
				return false;
			}
		}
		/*
		 * DSPathId
		 */
		if (capabilities.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSPathId.class)) {
			// With DSPathId guaranteed, the id, path and both parents must all be present and
			// agree: DTId converted with toPath must equal DTPath, and the parent of each must
			// equal DTParentId or DTParentPath.
			Result<Id, DSErr> idResult = each.get(DTId.class);
			Result<Id, DSErr> parentIdResult = each.get(DTParentId.class);
			Result<Path, DSErr> pathResult = each.get(DTPath.class);
			Result<Path, DSErr> parentPathResult = each.get(DTParentPath.class);
			if (idResult.isOk() && pathResult.isOk() && parentPathResult.isOk() && parentIdResult.isOk()) {
				if (!idResult.get().toPath().equals(pathResult.get())) {
					report.fail("violating DSPathId: DTId segments must be equal to DTPath: "+ idResult.get() +" vs "+ pathResult.get());
					return false;
				}
				// Even top-level entries must have a parent, at least the empty one; this Optional
				// is what the DTParentId comparison below reads.
				if (!idResult.get().getParent().isPresent()) {
					report.fail("violating generic contract: DTId must have a parent, at least the empty one: "+ idResult.get());
					return false;
				}
				if (!pathResult.get().getParent().isPresent()) {
					report.fail("violating generic contract: DTPath must have a parent, at least the empty one: "+ pathResult.get());
					return false;
				}
				if (!idResult.get().getParent().get().equals(parentIdResult.get())) {
					report.fail("violating generic contract: parent from DTId must be equal to DTParentId: "+ idResult.get() +" vs "+ parentIdResult.get());
					return false;
				}
				if (!pathResult.get().getParent().get().equals(parentPathResult.get())) {
					report.fail("violating generic contract: parent from DTPath must be equal to DTPathParent: "+ pathResult.get() +" vs "+ parentPathResult.get());
					return false;
				}
			} else {
				/*
				 * all of them must be present
				 */
				if (!idResult.isOk()) {
					// Reports only the first missing projection, checked in the order id, path,
					// parent path, parent id.
					report.fail("violating DSPathId: DTId is not available", idResult.getErr());
					return false;
				}
				if (!pathResult.isOk()) {
					report.fail("violating DSPathId: DTPath is not available", pathResult.getErr());
					return false;
				}
				if (!parentPathResult.isOk()) {
					report.fail("violating DSPathId: DTParentPath is not available", parentPathResult.getErr());
					return false;
				}
				if (!parentIdResult.isOk()) {
					report.fail("violating DSPathId: DTParentId is not available", parentIdResult.getErr());
					return false;
				}
			}
		}
		// Reached only when the mandatory and guaranteed projections are present and, under
		// DSPathId, consistent.
		return true;
	}
}
