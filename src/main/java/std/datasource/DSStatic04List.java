/*
 * Lists the entries of a directory in a data source and searches a directory tree for blobs.
 * Handle-typed entry points dispatch on the runtime kind of handle to overloads for transactions,
 * data sources and pools. Those overloads build a children query by id or by path and walk the
 * resulting cursor with move(1) and getCurrent until a move reports no further row. The blob
 * search fans out over subdirectories on an executor, with all tasks sharing a job queue, a stop
 * flag, a result map and an error list. It then waits for the queue to drain and ranks each blob's
 * matches by score.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.BinaryFunction;
import std.Callable;
import std.Function;
import std.Lang;
import std.None;
import std.Procedure;
import std.Result;
import std.TypedList;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Extends the static helper chain with listing and blob search; every member is a static method.
 */
class DSStatic04List extends DSStatic03Delete {
    /**
     * Delegate wrappers are unwrapped to the handle they hold and routed to the matching overload,
     * and a handle of any other kind yields the unsupportedInstance result. Pools are routed by
     * the directory id.
     */
    public static Result<List<DTO>, DSErr> list(
            DSHandle handle,
            Id dir
    ) {
        return Lang.match(
                handle,
                Lang.unmatched(instance -> DSStatic03Delete.unsupportedInstance(handle)),
                Lang.is(DataSourceTransaction.class, instance -> {
                    return list(instance, dir);
                }),
                Lang.is(DelegateDataSourceTransaction.class, instance -> {
                    return list(instance.getDataSourceTransaction(), dir);
                }),
                Lang.is(DataSource.class, instance -> {
                    return list(instance, dir);
                }),
                Lang.is(DelegateDataSource.class, instance -> {
                    return list(instance.getDataSource(), dir);
                }),
                Lang.is(DataSourcePool.class, instance -> {
                    return list(instance, dir);
                }),
                Lang.is(DelegateDataSourcePool.class, instance -> {
                    return list(instance.getDataSourcePool(), dir);
                })
        );
    }


    /**
     * Same dispatch by path, but only transaction and data source kinds, direct or delegated, are
     * routed here. Any other handle yields the unsupportedInstance result.
     */
    public static Result<List<DTO>, DSErr> list(
            DSHandleLocal handle,
            Path dir
    ) {
        return Lang.match(
                handle,
                Lang.unmatched(instance -> DSStatic03Delete.unsupportedInstance(handle)),
                Lang.is(DataSourceTransaction.class, instance -> {
                    return list(instance, dir);
                }),
                Lang.is(DelegateDataSourceTransaction.class, instance -> {
                    return list(instance.getDataSourceTransaction(), dir);
                }),
                Lang.is(DataSource.class, instance -> {
                    return list(instance, dir);
                }),
                Lang.is(DelegateDataSource.class, instance -> {
                    return list(instance.getDataSource(), dir);
                })
        );
    }


    /**
     * Runs the given query inside the caller's transaction and collects every row into a new list;
     * with no rows the result is an empty list.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSourceTransaction tx,
            DSQuery.Query selectAllFromTable
    ) {
        // Walks the cursor one row at a time and returns the first move or fetch error as-is; a
        // zero move ends the walk.
        return query(tx, selectAllFromTable, ti -> {
            List<DTO> items = new ArrayList<>();

            while (true) {
                Result<Long, DSErr> moved = ti.move(1L);

                // A move that returns 0 or less means no more rows; an error from move is returned.
                if (moved.hasErr()) {
                    return Result.castErr(moved);
                }
                if (moved.get() <= 0L) {
                    break;
                }

                Result<DTO, DSErr> fetched = ti.getCurrent();

                if (fetched.isOk()) {
                    items.add(fetched.get());
                } else {
                    return Result.err(fetched);
                }
            }

            return Result.ok(items);
        });
    }


    /**
     * Builds a children-by-id query selecting all fields and reuses the query overload within the
     * caller's transaction.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSourceTransaction tx,
            Id dir
    ) {
        return list(tx, Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), dir));
    }


    /**
     * Opens a transaction at Default isolation just for this listing, and the list result becomes
     * the result of DS.executeTransaction.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSource ds,
            DSQuery.Query query
    ) {
        return DS.executeTransaction(
                ds,
                DataSource.IsolationLevel.Default,
                tx1 -> {
                    return list(tx1, query);
                }
        );
    }


    /**
     * Asks the pool twice for the data source owning the id. When it has none, the result is
     * ResourceNotFound and no query runs.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSourcePool ds,
            Id dir
    ) {
        if (!ds.getDataSource(dir).isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        } else {
            return list(ds.getDataSource(dir).get(), dir);
        }
    }


    /**
     * Runs the children-by-id query through query on the data source itself, with no explicit
     * transaction. Rows are collected until a move reports zero or less. The first move or fetch
     * error is returned and the rows gathered so far are dropped.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSource ds,
            Id dir
    ) {
        return query(
                ds,
                Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), dir),
                ti -> {
                    List<DTO> items = new ArrayList<>();

                    while (true) {
                        Result<Long, DSErr> moved = ti.move(1L);

                        if (moved.hasErr()) {
                            return Result.castErr(moved);
                        }
                        if (moved.get() <= 0L) {
                            break;
                        }

                        Result<DTO, DSErr> fetched = ti.getCurrent();

                        if (fetched.isOk()) {
                            items.add(fetched.get());
                        } else {
                            return Result.castErr(fetched);
                        }
                    }

                    return Result.ok(items);
                }
        );
    }


    /**
     * Unlike list(DataSource, Query), which opens its transaction at Default isolation, this path
     * listing opens one at IsolationLevel.None.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSource ds,
            Path dir
    ) {
        return DS.executeTransaction(
                ds,
                DataSource.IsolationLevel.None,
                tx1 -> {
                    return list(tx1, dir);
                }
        );
    }


    /**
     * Same cursor walk as the id overloads, but driven by the children-by-path query.
     */
    public static Result<List<DTO>, DSErr> list(
            DataSourceTransaction tx,
            Path dir
    ) {
        return query(
                tx,
                Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(), dir),
                ti -> {
                    List<DTO> items = new ArrayList<>();

                    while (true) {
                        Result<Long, DSErr> moved = ti.move(1L);

                        if (moved.hasErr()) {
                            return Result.castErr(moved);
                        }
                        if (moved.get() <= 0L) {
                            break;
                        }

                        Result<DTO, DSErr> fetched = ti.getCurrent();

                        if (fetched.isOk()) {
                            items.add(fetched.get());
                        } else {
                            return Result.castErr(fetched);
                        }
                    }

                    return Result.ok(items);
                }
        );
    }


    /**
     * Walks the tree depth first and appends to the caller-owned tmpList, adding each directory
     * entry after all of its descendants. For a child directory /a/b holding file f, the order is
     * f, then /a/b. On an error, the entries already appended stay in tmpList.
     */
    public static Result<None, DSErr> listRecursive(
            DataSourceTransaction tx,
            Path dir,
            List<DTO> tmpList
    ) {
        return query(
                tx,
                Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(), dir),
                ti -> {

                    while (true) {
                        Result<Long, DSErr> moved = ti.move(1L);

                        if (moved.hasErr()) {
                            return Result.castErr(moved);
                        }
                        if (moved.get() <= 0L) {
                            break;
                        }

                        Result<DTO, DSErr> fetched = ti.getCurrent();

                        if (fetched.isOk()) {
                            // Entries without an entry type or path make get() fail here; an
                            // error from the nested call ends the walk and is returned.
                            if (fetched.get().getAbstraction(DTEntryType.class).get().getValue() == DTEntryType.EntryType.Directory) {
                                // The recursion reuses the same transaction, so the whole subtree
                                // is read within it.
                                Result<None, DSErr> nested = listRecursive(tx, fetched.get().getAbstraction(DTPath.class).get().getValue(), tmpList);

                                if (nested.hasErr()) {
                                    return Result.castErr(nested);
                                }
                            }
                            tmpList.add(fetched.get());
                        } else {
                            return Result.castErr(fetched);
                        }
                    }

                    return Result.none();
                }
        );
    }


    /**
     * Feeds each fetched item to proc, and the walk ends when a move fails or reports zero or
     * fewer rows. A fetch error of type NoData ends it with success. Any other fetch error fails
     * the call only when when.needToFail accepts its type; otherwise that item is skipped and the
     * walk goes on.
     */
    public static <T> Result<None, DSErr> forEach(
            DSStatic01Query.WhenError when,
            Iterator<T> iter,
            Procedure<T> proc
    ) {
        Result<Long, DSErr> moved;

        while (true) {
            moved = iter.move(1L);

            if (!moved.isOk() || moved.get() <= 0L) {
                break;
            }

            Result<T, DSErr> fetched = iter.getCurrent();

            if (fetched.isOk()) {
                proc.apply(fetched.get());
            } else {
                if (fetched.getErr().getType() == DSErr.DSErrType.NoData) {
                    return Result.none();
                } else if (when.needToFail(fetched.getErr().getType())) {
                    return Result.err(fetched.getErr());
                }
            }
        }

        // A move error that ended the loop is reported only if the policy fails on its type; a
        // zero move leaves moved ok and yields success.
        if (moved.hasErr() && when.needToFail(moved.getErr().getType())) {
            return Result.err(moved.getErr());
        }

        return Result.none();
    }


    /**
     * Uses WhenError.fail(), a batch of 0, no extra filter and no sorting.
     */
    public static <R, T0 extends Field> Result<R, DSErr> getPathChildren(
            DataSource ds,
            Path pathOfParent,
            Class<T0> ofField,
            Function<Result<R, DSErr>, Iterable<TypedList.TList1<T0>>> proc
    ) {
        return getPathChildren(ds, DSStatic01Query.WhenError.fail(), 0L, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), pathOfParent, ofField, proc);
    }


    /**
     * Queries only the field ofField for rows whose parent path equals pathOfParent, with the
     * caller's filter appended. It hands proc an iterable of one-element typed lists, each holding
     * that field.
     */
    public static <R, T0 extends Field> Result<R, DSErr> getPathChildren(
            DataSource ds,
            DSStatic01Query.WhenError when,
            long batch,
            DSQuery.Filter filter,
            DSQuery.Sorting sorting,
            Path pathOfParent,
            Class<T0> ofField,
            Function<Result<R, DSErr>, Iterable<TypedList.TList1<T0>>> proc
    ) {
        return DS.query(
                ds,
                DSQuery.Query.create(
                        DSQuery.ProjectionBuilder.declare().select(ofField).finish(),
                        DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(pathOfParent).concat(filter).finish(),
                        sorting
                ),
                ti -> {
                    // first try
                    Result<Long, DSErr> moved = ti.move(batch);

                    if (moved.isOk()) {
                        // A move that covers exactly batch rows goes on to drain the cursor, and
                        // any other count gives proc an empty iterable. With the default batch of
                        // 0, a move reporting 0 takes the draining path.
                        if (moved.get() != batch) {
                            return proc.apply(new ArrayList<>(0));
                        } else {
                            return DSStatic01Query.DrainingIterator.drain(proc, new DSStatic01Query.DrainingIterator<>(when, ti, dto -> {
                                // A row lacking the field maps to that field's error instead of a
                                // value.
                                if (dto.getAbstraction(ofField).hasErr()) {
                                    return Result.err(dto.getAbstraction(ofField).getErr());
                                } else {
                                    return Result.ok(TypedList.create(dto.getAbstraction(ofField).get()));
                                }
                            }));
                        }
                    } else {
                        // A failed first move is returned as an error only when the policy fails
                        // on its type; otherwise proc still runs, with an empty iterable.
                        if (when.needToFail(moved.getErr().getType())) {
                            return Result.err(moved);
                        } else {
                            return proc.apply(new ArrayList<>(0));
                        }
                    }
                }
        );
    }


    /**
     * Searches dir, and through recursive calls each subdirectory, for entries the score function
     * rates above 0 against any blob in lookingFor. All arguments after dir are shared by every
     * call of one search. threadIdx hands out ids, threadQueue holds the ids of calls queued on
     * the executor, and needToStop ends the search early. results and errors collect output under
     * their own locks.
     */
    protected static void recursiveSearch(
            DSStatic00PublicDeclarations.BlobSearchConfig config,
            Executor executor,
            AtomicInteger threadIdx,
            List<Integer> threadQueue,
            DataSource ds,
            Id dir,
            List<DTO> lookingFor,
            AtomicBoolean needToStop,
            Map<DTO, List<DTO>> results, // shared object
            List<DSErr> errors // shared object
    ) {
        // Distinct for each call in one search, as incrementAndGet returns a new value each time.
        int myId = threadIdx.incrementAndGet();

        boolean executeInBackground = false;

        // A call goes to the executor only while fewer than MAX_JOBS_IN_QUEUE ids are queued; past
        // that it runs inline on the current thread, which bounds the queued work. The id is added
        // here, before the task starts, so a queued parent still listing never leaves the queue
        // empty while its children are added.
        synchronized (threadQueue) {
            if (threadQueue.size() < config.MAX_JOBS_IN_QUEUE) {
                executeInBackground = true;
                threadQueue.add(myId);
            }
        }

        Callable<Result<None, DSErr>> cb = new Callable<Result<None, DSErr>>() {
            @Override
            public Result<None, DSErr> call() {
                try {
                    // The flag is checked before listing and before each entry, so a set flag
                    // stops work at the next check rather than at once.
                    if (needToStop.get()) {
                        return Result.none();
                    }

                    Result<List<DTO>, DSErr> list = DS.list(ds, dir);


                    // A directory that cannot be listed is recorded and its subtree skipped, while
                    // the search carries on elsewhere.
                    if (list.hasErr()) {
                        synchronized (errors) {
                            errors.add(list.getErr());
                        }

                        return Result.none();
                    }

                    for (DTO dto : list.get()) {
                        if (needToStop.get()) {
                            return Result.none();
                        }

                        // Directories recurse by their id and regular entries are scored; entries
                        // of any other type are ignored.
                        if (dto.get(DTEntryType.class).get().equals(DTEntryType.EntryType.Directory)) {
                            recursiveSearch(config, executor, threadIdx, threadQueue, ds, dto.get(DTId.class).get(), lookingFor, needToStop, results, errors);
                        } else if (dto.get(DTEntryType.class).get().equals(DTEntryType.EntryType.Regular)) {
                            for (DTO lf : lookingFor) {
                                if (config.scoreFunction.apply(lf, dto) > 0) {
                                    synchronized (results) {
                                        // The list for a lookup blob is created on its first hit.
                                        List<DTO> found = results.get(lf);

                                        if (found == null) {
                                            found = new ArrayList<>(1);
                                        }

                                        found.add(dto);

                                        results.put(lf, found);

                                        // Stops once every lookup blob has a list and each list
                                        // holds at least MAX_RESULTS hits. For example, with two
                                        // blobs and MAX_RESULTS 5, the flag is set when both lists
                                        // reach 5. A blob with no hit keeps results.size() below
                                        // lookingFor.size().
                                        boolean allDirectFound = (results.size() == lookingFor.size());

                                        if (allDirectFound) {
                                            for (List<DTO> l : results.values()) {
                                                if (l.size() < config.MAX_RESULTS) {
                                                    allDirectFound = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if (allDirectFound) {
                                            needToStop.set(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on every exit path. For an inline call whose id was never queued,
                    // remove finds nothing and leaves the list unchanged. Boxing to Integer
                    // selects remove(Object) rather than remove(int index).
                    synchronized (threadQueue) {
                        threadQueue.remove(new Integer(myId));
                    }
                }

                return Result.none();
            }
        };

        if (executeInBackground) {
            Task.create(
                    executor,
                    cb::call
            );
        } else {
            cb.call();
        }
    }

    /**
     * Runs recursiveSearch from startDirectory on the limited background executor and polls until
     * its job queue is empty. It then orders each blob's hits by score, highest first. Each blob
     * in blobsToFind ends up with a list, which is empty when nothing matched. Keys are compared
     * by DTId, so every DTO used as a key or lookup must carry a DTId.
     */
    public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric(
            DataSource ds,
            Id startDirectory,
            List<DTO> blobsToFind,
            DSStatic00PublicDeclarations.BlobSearchConfig config
    ) {
        final List<Integer> threadQueue = new ArrayList<>(128);

        // lets use a Sorted Tree Map to keep the iteration order.
        Map<DTO, List<DTO>> answerMap = new TreeMap<>(new Comparator<DTO>() {
            @Override
            public int compare(DTO o1, DTO o2) {
                return o1.get(DTId.class).get().compareTo(o2.get(DTId.class).get());
            }
        });

        List<DSErr> errors = new ArrayList<>();

        AtomicBoolean needToStop = new AtomicBoolean(false);

        recursiveSearch(config, Exec.inLimitedBackground(), new AtomicInteger(0), threadQueue, ds, startDirectory, blobsToFind, needToStop, answerMap, errors);

        // Polls every 200 ms. The queue empties only after the last queued task finishes, because
        // each task adds its children's ids before removing its own.
        while (true) {
            boolean threadsAreGone = false;

            synchronized (threadQueue) {
                if (threadQueue.isEmpty()) {
                    threadsAreGone = true;
                }
            }

            if (threadsAreGone) {
                break;
            } else {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // An interrupt sets the stop flag so running tasks return at their next check,
                    // and the call fails without waiting for them.
                    needToStop.set(true);
                    return Result.err(DSErr.auto(e));
                }
            }
        }

        class DtoDom {
            public DTO dto;
            public int score;

            public DtoDom(DTO dto, int score) {
                this.dto = dto;
                this.score = score;
            }
        }

        // Scores are computed again here, since the search keeps only the matching entries.
        for (Map.Entry<DTO, List<DTO>> e : answerMap.entrySet()) {
            ArrayList<DtoDom> lll = new ArrayList<>(e.getValue().size());

            for (DTO i : e.getValue()) {
                lll.add(new DtoDom(i, config.scoreFunction.apply(e.getKey(), i)));
            }

            Collections.sort(
                    lll,
                    new Comparator<DtoDom>() {
                        @Override
                        public int compare(DtoDom o1, DtoDom o2) {
                            // Sorts by descending score. Collections.sort is stable, so equal
                            // scores keep the order in which hits were added.
                            return o2.score - o1.score;
                        }
                    }
            );

            // The list is refilled in place, so the map keeps the same list objects.
            e.getValue().clear();

            for (DtoDom i : lll) {
                e.getValue().add(i.dto);
            }
        }

        // Lookups use the DTId comparator, so a blob sharing its id with a key already present
        // counts as present.
        for (DTO d : blobsToFind) {
            if (answerMap.get(d) == null) {
                answerMap.put(d, new ArrayList<>());
            }
        }

        return Result.ok(answerMap);
    }


    /**
     * Scores a target against a query blob: 3 for the same readable name and size, 2 for the same
     * name only, 1 for the same size only, and 0 otherwise. For query ("a", 100) and target ("b",
     * 100) the result is 1, so the target is still a hit.
     */
    protected static DSStatic00PublicDeclarations.BlobSearchConfig blobSearchDefaultConfig() {
        return new DSStatic00PublicDeclarations.BlobSearchConfig(
                new BinaryFunction<Integer, DTO, DTO>() {
                    @Override
                    public Integer apply(DTO query, DTO target) {
                        boolean sameBlobSize = false;

                        long targetBlobSize = target.get(DTBlobSize.class, -1L);
                        long queryBlobSize = query.get(DTBlobSize.class, -1L);

                        // A missing size defaults to -1, and sizes count only when both are
                        // positive, so two entries without a size never match on size.
                        if (targetBlobSize > 0L && queryBlobSize > 0L) {
                            if (targetBlobSize == queryBlobSize) {
                                sameBlobSize = true;
                            }
                        }

                        if (DS.getReadableName(query).equals(DS.getReadableName(target))) {
                            if (sameBlobSize) {
                                return 3;
                            } else {
                                return 2;
                            }
                        } else {
                            if (sameBlobSize) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
        );
    }

    /**
     * Runs the multi-blob search with the default scoring config.
     */
    public static Result<Map<DTO, List<DTO>>, DSErr> locateBlobGeneric(
            DataSource ds,
            Id startDirectory,
            List<DTO> blobsToFind
    ) {
        return locateBlobGeneric(
                ds,
                startDirectory,
                blobsToFind,
                blobSearchDefaultConfig()
        );
    }


    /**
     * Wraps the single blob in a list and returns its ranked hits. The map holds an entry for it
     * after a successful search, so the list is empty rather than null when nothing matched.
     */
    public static Result<List<DTO>, DSErr> locateBlobGeneric(
            DataSource ds,
            Id startDirectory,
            DTO blobToFind,
            DSStatic00PublicDeclarations.BlobSearchConfig config
    ) {
        List<DTO> tmp = new ArrayList<>();
        tmp.add(blobToFind);

        Result<Map<DTO, List<DTO>>, DSErr> lookup = locateBlobGeneric(
                ds,
                startDirectory,
                tmp,
                config
        );

        if (lookup.hasErr()) {
            return Result.err(lookup.getErr());
        } else {
            return Result.ok(lookup.get().get(blobToFind));
        }
    }


    /**
     * Runs the single-blob search with the default scoring config.
     */
    public static Result<List<DTO>, DSErr> locateBlobGeneric(
            DataSource ds,
            Id startDirectory,
            DTO blobToFind
    ) {
        return locateBlobGeneric(
                ds,
                startDirectory,
                blobToFind,
                blobSearchDefaultConfig()
        );
    }
}
