/*
 * Answers a data source query the source cannot run itself by running a simpler, guaranteed
 * child-listing query and then filtering, sorting or reordering the results in memory. The
 * constructor checks the source's capabilities and picks the first entry of EMULATIONS whose
 * fallback query the source guarantees. queryEntireList runs that fallback inside a transaction,
 * using a cached iterator when one exists, drains it through iterFunction while publishing
 * progress, and hands the list to the chosen emulation. When a QuickUpdateRunnable is given, the
 * cached iterator is read at once and a background task revalidates it and delivers a fresher
 * result later. The emulation objects are static and shared by every emulator, so their filter
 * field is set again under a lock before each use.
 */
package std.datasource;

import io.IOErr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import std.Lang;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenEntryType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;
import std.datasource.implementations.DataSourceCache;

public class DataSourceQueryEmulator {

    /**
     * Order matters: the constructor takes the first entry that can emulate the query and whose
     * fallback is guaranteed. The instances are static and shared by all emulators, so the ones
     * with a filter field hold only the filter set last.
     */
    private final static AbsEmulatedQuery<?>[] EMULATIONS = new AbsEmulatedQuery<?>[]{
            new EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc(),
            new EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc(),
            new EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc(),
            new EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc(),
            new EmulatedQuery_QueryByFilterIdChildrenMimeType(),
            new EmulatedQuery_QueryByFilterIdChildrenEntryType(),
    };

    private DataSource dataSource;
    private Capabilities dataSoucreCapabilities;

    /**
     * Null when the source runs the query natively or no emulation fits. queryEntireList panics in
     * that case, so callers check isQueryEmulated first.
     */
    private AbsEmulatedQuery mEmulatedQuery = null;
    /**
     * Starts as a settable task so that the first quick update can call interrupt() on it without
     * a null check. Each new quick update interrupts the previous task and then replaces it.
     */
    private Task mQuickUpdateTask = Task.SettableTask.create();

    private DSQuery.Query query;
    /**
     * Decides how often iterFunction publishes progress; setNotifier can replace it.
     */
    private ProgressNotifier notifier;
    /**
     * Set by destroy() and polled by the drain loop and by the quick update task, which may run on
     * other threads.
     */
    private AtomicBoolean destroyed;

    public DataSourceQueryEmulator(DataSource dataSource, DSQuery.Query query) {
        this.dataSource = dataSource;
        this.query = query;
        // By default the notifier aims at about five progress events per second.
        notifier = new TargetRateNotifier(5);
        destroyed = new AtomicBoolean(false);

        Capabilities capabilities = DS.getCapabilities(dataSource).get();
        boolean queryGUID = false;
        for (Capabilities.Cap<? extends QueryMaster> c :
                capabilities.getQueries()) {
            // is query guaranteed by the datasource? then there's no need to prepare any data
            // for a emulated query
            if (c.get().apply(query).isPresent()) {
                // The source supports the query natively, so mEmulatedQuery stays null and
                // isQueryEmulated() reports false.
                queryGUID = true;
                break;
            }
        }

        // An emulation is looked for only when no capability matches the query itself.
        if (!queryGUID) {
            for (AbsEmulatedQuery em :
                    EMULATIONS) {

                // is emulation possible?
                if (em.canEmulate(query)) {

                    // is the emulation originated query guaranteeded by the datasource?
                    if (capabilities.getQueries().contains(Capabilities.Cap.guaranteed(em.getFallbackMaster()))) {
                        // The fallback master must be contained as a guaranteed cap. If it is not,
                        // the search moves on to the next entry, and mEmulatedQuery stays null if
                        // no entry qualifies.
                        mEmulatedQuery = em;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Affects later drains. It must not be null, because iterFunction calls it without a check
     * whenever a progress is given.
     */
    public void setNotifier(@NotNull ProgressNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Only raises the flag. A running drain stops at its next loop step and returns what it has
     * read so far. A quick update task that has not yet passed its check returns an interrupted
     * error.
     */
    public void destroy() {
        destroyed.set(true);
    }

    /**
     * Reads the field with default def, so items that lack the field sort as if they held def.
     * Ties fall back to the item ids multiplied by sortOrder. Callers pass 1 and often negate the
     * whole result, which also reverses the tie-break. With taken-at values 100 and 200 the plain
     * result is negative, and the negated result puts the 200 item first.
     */
    public static <T extends Comparable<T>> int compareDTO(Class<? extends Field<T>> clazz, DTO o1, DTO o2, T def, int sortOrder) {
        int dir = o1.get(clazz, def).compareTo(o2.get(clazz, def));
        if (dir != 0)
            return dir;

        // Every item is expected to have an id. The id comparison makes the order deterministic
        // when field values are equal.
        return sortOrder * o1.get(DTId.class).get().compareTo(o2.get(DTId.class).get());
    }

    /**
     * Counts matches among at most the first ten items and returns true only when the count equals
     * SYNOLOGY_MATCH_COUNT_SIZE. A list of nine matching items gives 9, not 10, so lists shorter
     * than ten never take this path.
     */
    static boolean requiresSynologyCheat(List<DTO> items) {
        int synologyMatches = 0;
        for (int i = 0; i < Math.min(items.size(), 10); i++) {
            if (items.get(i).getDataSourceId().equals("synology")) {
                synologyMatches++;
            }
        }

        if (SYNOLOGY_MATCH_COUNT_SIZE == synologyMatches) {
            return true;
        }

        return false;
    }

    /**
     * It is compared with a count that cannot exceed the loop bound of 10, so a value above 10
     * would make requiresSynologyCheat always false.
     */
    final static int SYNOLOGY_MATCH_COUNT_SIZE = 10;

    /**
     * Builds a new list that holds only directories and items whose display name passes
     * looksLikeUsualMimeTypeCheat. No parent or mime filter and no sort are applied. With reverse
     * set the input order is reversed, which the ascending emulation uses; the descending one
     * keeps the given order.
     */
    static List<DTO> applySynologyCheat(List<DTO> items, boolean reverse) {
        final int len = items.size();
        List<DTO> items2 = new ArrayList<>(len);

        if (reverse) {
            for (int i = len - 1; i >= 0; i--) {
                DTO item = items.get(i);
                // A missing display name reads as the empty string. It has no dot, so the item is
                // rejected unless it is a directory.
                String name = item.get(DTDisplayName.class, "");
                // The null default keeps items without an entry type from counting as directories.
                DTEntryType.EntryType entryType = item.get(DTEntryType.class, null);
                if (looksLikeUsualMimeTypeCheat(name)
                        || (entryType == DTEntryType.EntryType.Directory)) {
                    items2.add(item);
                }
            }
        } else {

            for (int i = 0; i < len; i++) {
                DTO item = items.get(i);
                String name = item.get(DTDisplayName.class, "");
                DTEntryType.EntryType entryType = item.get(DTEntryType.class, null);
                if (looksLikeUsualMimeTypeCheat(name)
                        || (entryType == DTEntryType.EntryType.Directory)) {
                    items2.add(item);
                }
            }
        }

        return items2;
    }

    /**
     * Checks only the characters right after the last dot, ignoring case: the first three for jpg,
     * png and gif, and the first four for jpeg and webp. Characters after those are not checked,
     * so photo.pngx also passes.
     */
    static boolean looksLikeUsualMimeTypeCheat(String name) {
        if (name == null) {
            return false;
        }
        int lastIndexOf = name.lastIndexOf('.');
        if (lastIndexOf < 0) { // no dot in the name
            return false;
        }

        // Three characters are needed after the dot. For a.jp the dot is at 1, and 1+3=4 equals
        // the length 4, so it is rejected. For a.jpg, 4 is below 5, so the checks below may read
        // index 4.
        if (lastIndexOf + 3 >= name.length()) { // index out of range?
            return false;
        }

        {
            // JPG ending
            char char0 = name.charAt(lastIndexOf + 1);
            if (char0 == 'J' || char0 == 'j') {
                char0 = name.charAt(lastIndexOf + 1 + 1);
                if (char0 == 'P' || char0 == 'p') {
                    char0 = name.charAt(lastIndexOf + 1 + 1 + 1);
                    if (char0 == 'G' || char0 == 'g') {
                        return true;
                    }
                }
            }
        }

        {
            // PNG ending
            char char0 = name.charAt(lastIndexOf + 1);
            if (char0 == 'P' || char0 == 'p') {
                char0 = name.charAt(lastIndexOf + 1 + 1);
                if (char0 == 'N' || char0 == 'n') {
                    char0 = name.charAt(lastIndexOf + 1 + 1 + 1);
                    if (char0 == 'G' || char0 == 'g') {
                        return true;
                    }
                }
            }
        }

        {
            // GIF ending
            char char0 = name.charAt(lastIndexOf + 1);
            if (char0 == 'G' || char0 == 'g') {
                char0 = name.charAt(lastIndexOf + 1 + 1);
                if (char0 == 'I' || char0 == 'i') {
                    char0 = name.charAt(lastIndexOf + 1 + 1 + 1);
                    if (char0 == 'F' || char0 == 'f') {
                        return true;
                    }
                }
            }
        }

        // Four-letter endings need one more character. For a.jpeg the dot is at 1 and 1+4=5 is
        // below the length 6. For a.txt, 1+4=5 equals the length 5, so it stops here.
        if (lastIndexOf + 3 + 1 >= name.length()) { // index out of range?
            return false;
        }

        {
            // JPEG ending
            char char0 = name.charAt(lastIndexOf + 1);
            // Reached for names such as x.jpeg, where the jpg test above failed on the e.
            if (char0 == 'J' || char0 == 'j') {
                char0 = name.charAt(lastIndexOf + 1 + 1);
                if (char0 == 'P' || char0 == 'p') {
                    char0 = name.charAt(lastIndexOf + 1 + 1 + 1);
                    if (char0 == 'E' || char0 == 'e') {
                        char0 = name.charAt(lastIndexOf + 1 + 1 + 1 + 1);
                        if (char0 == 'G' || char0 == 'g') {
                            return true;
                        }
                    }
                }
            }
        }

        {
            // WEBP ending
            char char0 = name.charAt(lastIndexOf + 1);
            if (char0 == 'W' || char0 == 'w') {
                char0 = name.charAt(lastIndexOf + 1 + 1);
                if (char0 == 'E' || char0 == 'e') {
                    char0 = name.charAt(lastIndexOf + 1 + 1 + 1);
                    if (char0 == 'B' || char0 == 'b') {
                        char0 = name.charAt(lastIndexOf + 1 + 1 + 1 + 1);
                        if (char0 == 'P' || char0 == 'p') {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when the constructor found an emulation; queryEntireList may only be called when this
     * holds.
     */
    public boolean isQueryEmulated() {
        return mEmulatedQuery != null;
    }

    /**
     * Lists the masters of every emulation in this class, whether or not the current source
     * guarantees their fallback.
     */
    public Set<QueryMaster> getSupportedQueriesForEmulation() {
        Set<QueryMaster> queries = new HashSet<>();
        for (AbsEmulatedQuery em :
                EMULATIONS) {
            queries.add(em.master);
        }
        return queries;
    }

    /**
     * Drains the iterator into a list one move at a time, publishing progress when a Progress is
     * given; a null progress is allowed and the quick update task passes one. It is synchronized
     * on the emulator, so the foreground read and the quick update task never drain at once. With
     * noCaching false the iterator is stored in the cache afterwards, even when the loop stopped
     * early.
     */
    private synchronized Result<List<DTO>, DSErr> iterFunction(
            Iterator<DTO> iterator,
            Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress,
            DSQuery.Query query,
            boolean noCaching
    ) {

        // The size hint presizes the list and serves as the maximum for progress. If no hint is
        // available, nothing is read.
        Result<Long, DSErr> max = iterator.getSizeHint();
        if (!max.isOk()) {
            return Result.err(max.getErr());
        }

        // Starts at -1, so after the first successful move p is 0, the index of the item just
        // read.
        long p = -1;
        List<DTO> executionResult = new ArrayList<>((int) (long) max.get());
        // The loop ends on interruption, on destroy(), on a move that yields no item, or on an
        // error.
        while (progress == null || !progress.isInterrupted()) {

            // abort request
            if (destroyed.get()) {
                break;
            }

            // A positive count means getCurrent() now holds a new item.
            Result<Long, DSErr> move = iterator.move(1);
            if (move.isOk() && move.get() > 0) {

                Result<DTO, DSErr> current = iterator.getCurrent();
                if (current.isOk()) {
                    executionResult.add(current.get());
                    p += move.get();

                    if (progress != null) {
                        float percentage = -1;
                        // Percentages cover only the first 90%; the final 1f event that
                        // queryEntireList publishes after the emulation completes the range. With
                        // a hint of 200 and p at 99 the value is 99/200*0.9 = 0.4455. Once p
                        // reaches the hint, the percentage stays -1.
                        if (max.get() > p) {
                            percentage = (float) p / (long) max.get() * 90f / 100.f;
                        }

                        // The notifier gets the position against the hint, while the event carries
                        // the number of items collected so far.
                        if (notifier.shouldFireProgress(p, max.get())) {
                            progress.publishProgress(
                                    new AsyncIterator.DataSourceQueryEmulationEvent(percentage, executionResult.size())
                            );
                        }
                    }
                } else {
                    // A failed read discards everything collected so far and skips caching.
                    return Result.err(current.getErr());
                }
            } else {
                // A move of zero items without an error also ends the loop quietly.
                if (move.hasErr()) {

                    // we can simply ignore iterators when there is no more data to be delivered
                    switch (move.getErr().getType()) {
                        // NoData is treated as the end of the data, so the items read so far are
                        // returned as a normal result.
                        case NoData:
                            break;

                        default:
                            return Result.err(move.getErr());
                    }
                }
                break;
            }
        }

        // Only the foreground read of a cached, unrevalidated iterator passes noCaching. Every
        // other path writes its iterator back under the given query.
        if (!noCaching) {
            // put in cache
            DataSourceCache.putIterator(VFS.getCache(), dataSource, query, iterator);
        }

        return Result.ok(executionResult);
    }

    /**
     * Runs without a quick update, so a cached iterator is revalidated before it is read.
     */
    public Result<List<DTO>, DSErr> queryEntireList(Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress) {
        return this.queryEntireList(progress, null);
    }

    /**
     * Receives the later result of a quick update, either an error or the emulated list, on the
     * background task's thread.
     */
    public interface QuickUpdateRunnable {
        void redefine(Result<List<DTO>, DSErr> update);
    }

    /**
     * Throttles progress events to a target rate by turning that rate into a batch of positions,
     * measured during the first few seconds.
     */
    public static class TargetRateNotifier implements ProgressNotifier {

        /**
         * The measurement window in milliseconds. It is static, so all instances share it.
         */
        private static long measurementDuration = 5000; // ms
        private int updatesPerSec;

        /**
         * Zero while measuring; in that state every call fires.
         */
        private long batchSize;
        private long lastFiredAt;
        private long startTimeMeasurement;

        public TargetRateNotifier(int targetRate) {
            updatesPerSec = targetRate;
        }

        /**
         * Measures how fast the position advances during the first few seconds and derives a batch size
         * that keeps the progress events near the target rate ({@link #updatesPerSec} per second).
         *
         * @return true if a progress event should be fired for the given position
         */
        @Override
        public boolean shouldFireProgress(long position, long max) {
            // Fires when batchSize is still zero or the position has moved more than batchSize
            // past the last fired one. With batchSize 2000 and lastFiredAt 4000, position 6000
            // does not fire (4000 < 4000 is false) and 6001 does.
            if (batchSize == 0 || lastFiredAt < position - batchSize) {
                if (batchSize == 0) {
                    if (startTimeMeasurement == 0) { // the first time
                        startTimeMeasurement = System.currentTimeMillis();
                    }

                    if (Math.abs(System.currentTimeMillis() - startTimeMeasurement) > measurementDuration) {
                        // Treats the elapsed time as exactly measurementDuration. With position
                        // 50000 after the window and a rate of 5, 50000/5000 = 10 positions per
                        // ms, times 1000/5 = 200 ms, gives a batch of 2000. A slow source can
                        // yield 0 here, which keeps the notifier measuring: it fires on every call
                        // and retries this computation.
                        batchSize = (long) ((double) position / measurementDuration * (1000d / updatesPerSec));
                    }
                }

                // time to fire the next event. remember the last position and return with true.
                lastFiredAt = position;
                return true;
            }
            return false;
        }
    }

    /**
     * Fires on every call, for callers that want an event for each item.
     */
    public static class EveryNotifier implements ProgressNotifier {

        @Override
        public boolean shouldFireProgress(long position, long max) {
            return true;
        }
    }

    /**
     * iterFunction asks this after each item read, passing the position and the iterator's size
     * hint as max.
     */
    public interface ProgressNotifier {
        boolean shouldFireProgress(long position, long max);
    }

    /**
     * progress must not be null, because it is checked before anything else and receives the final
     * event. Runs the fallback query in a transaction, reusing a cached iterator when one exists,
     * then applies the emulation and publishes a completion event with the result size. Errors are
     * returned as they are, without the emulation step.
     */
    public Result<List<DTO>, DSErr> queryEntireList(
            final Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress,
            QuickUpdateRunnable quickUpdateRunnable
    ) {

        // Checked before the panic below, so an interrupted call on a non-emulated query returns
        // an error instead of throwing.
        if (progress.isInterrupted())
            return interrupted();

        if (mEmulatedQuery == null)
            throw new Panic("nothing to emulate");

        // Also stores the query's filter in the shared emulation instance; applyEmulationLocked
        // sets it again right before use.
        DSQuery.Query queryFallback = mEmulatedQuery.createFallbackQuery(query);
        // run in a transaction with the default isolation level
        Result<List<DTO>, DSErr> r = DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, tx -> {

            // look for a cached iterator of the fallback query
            Result<Iterator<DTO>, DSErr> getIt = DataSourceCache.getIterator(VFS.getCache(), dataSource, queryFallback);
            // A cached iterator exists. With a quick update, its stale data is returned at once
            // and refreshed in the background; without one, it is revalidated first.
            if (getIt.isOk()) {
                if (quickUpdateRunnable != null) {
                    // Locks the emulator so that replacing mQuickUpdateTask and the foreground
                    // read happen as one step. The new task's own iterFunction call needs the same
                    // lock, so it cannot read until this block is left.
                    synchronized (this) {
                        // Cancels any quick update still running from an earlier call before
                        // starting a new one.
                        this.mQuickUpdateTask.interrupt();

                        // Gate for the new task: it stays false until the foreground read below
                        // has finished or thrown.
                        AtomicBoolean quickUpdateReady = new AtomicBoolean();

                        // the quick update task waits until the read of the cached iterator below has finished
                        synchronized (quickUpdateReady) {
                            Result<List<DTO>, DSErr> read;
                            try {
                                // Created while this thread holds both locks, so the task, even if
                                // it starts at once, blocks on the gate first.
                                mQuickUpdateTask = Task.create(Exec.inLimitedBackground(), () -> {

                                    // wait until the read of the cached iterator has finished
                                    synchronized (quickUpdateReady) {
                                        // Loops because wait() may return before the flag is set;
                                        // the finally below sets it.
                                        while (!quickUpdateReady.get()) {
                                            try {
                                                quickUpdateReady.wait();
                                            } catch (InterruptedException e) {
                                                // An interrupt while waiting, such as a later call's
                                                // interrupt(), ends the task with an interrupted
                                                // error and no redefine call.
                                                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                                            }
                                        }
                                    }

                                    // Fetches the cache entry again instead of reusing getIt, then
                                    // revalidates it before the second read.
                                    Result<Iterator<DTO>, DSErr> cachedIt = DataSourceCache.getIterator(VFS.getCache(), dataSource, queryFallback);

                                    // revalidate the cached iterator before reading it again
                                    Result<Iterator<DTO>, DSErr> dtoIteratorDSErrResult = cachedIt.get().revalidate();

                                    // stop if interrupted or destroyed
                                    if (Thread.currentThread().isInterrupted() || destroyed.get()) {
                                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                                    }

                                    // An error whose trace, as checked by Lang.traceContains,
                                    // holds an InterruptedException counts as cancellation and is
                                    // not passed to redefine.
                                    if (dtoIteratorDSErrResult.hasErr()
                                            // is it the fault of interruption?
                                            && Lang.traceContains(dtoIteratorDSErrResult.getErr(), InterruptedException.class)) {
                                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                                    }

                                    // Other revalidation errors reach the callback, and the task
                                    // itself ends with an empty result.
                                    if (dtoIteratorDSErrResult.hasErr()) {
                                        quickUpdateRunnable.redefine(Result.err(dtoIteratorDSErrResult.getErr()));
                                        return Result.none();
                                    }

                                    // Re-reads with caching on and without progress. The
                                    // revalidated iterator replaces the cache entry, and the
                                    // caller sees no progress events from this read.
                                    Result<List<DTO>, DSErr> update = iterFunction(dtoIteratorDSErrResult.get(), null, queryFallback, false);
                                    if (update.hasErr()) {
                                        quickUpdateRunnable.redefine(update);
                                    } else {
                                        // Uses the same locked emulation step as the foreground
                                        // result, so the shared filter is set for this emulator's
                                        // query.
                                        quickUpdateRunnable.redefine(Result.ok(applyEmulationLocked(update.get())));
                                    }
                                    return Result.none();
                                });

                                // Foreground read of the cached data. It does not write the cache,
                                // and the caller's progress events come from here.
                                read = iterFunction(getIt.get(), progress, queryFallback, true);
                            } finally {
                                // release the quick update task
                                quickUpdateReady.set(true);
                                quickUpdateReady.notifyAll();
                            }

                            // May return while the task is still waiting for the emulator lock.
                            return read;
                        }
                    }
                } else {
                    // Without a quick update, the cached iterator is revalidated and then read
                    // with caching on.
                    Result<Iterator<DTO>, DSErr> dtoIteratorDSErrResult = getIt.get().revalidate();
                    if (dtoIteratorDSErrResult.isOk())
                        return iterFunction(dtoIteratorDSErrResult.get(), progress, queryFallback, false);

                    // if revalidate() failed we execute the original query and overwrite the iterator in the cache.
                }
            }

            // With no usable cached iterator, runs the fallback query and drains the iterator it
            // delivers; iterFunction then stores that iterator in the cache.
            return DS.query(tx, queryFallback, it -> {
                return iterFunction(it, progress, queryFallback, false);
            });
        });

        if (r.isOk()) {
            // Only the transaction's result is emulated here; the quick update result is emulated
            // separately inside its task.
            List<DTO> emulationResult = applyEmulationLocked(r.get());
            // 1f marks completion, after the drain's events, which stop short of 0.9.
            progress.publishProgress(new AsyncIterator.DataSourceQueryEmulationEvent(1f, emulationResult.size()));
            return Result.ok(emulationResult);
        }
        return r;
    }

    /**
     * The emulation instances are static, so several emulators may share one. Locking on it and
     * calling createFallbackQuery again puts this emulator's filter into the instance right before
     * applyEmulation reads it. The returned fallback query is not needed.
     */
    private List<DTO> applyEmulationLocked(List<DTO> list) {
        synchronized (mEmulatedQuery) {
            mEmulatedQuery.createFallbackQuery(query);
            return mEmulatedQuery.applyEmulation(list);
        }
    }

    /**
     * Used when the progress is already interrupted before any work starts.
     */
    private Result<List<DTO>, DSErr> interrupted() {
        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
    }

    /**
     * Base of every emulation. master recognises the requested query shape, the fallback master
     * builds the simpler query the source must guarantee, and applyEmulation turns the fallback's
     * result into the requested one.
     */
    private static abstract class AbsEmulatedQuery<T extends QueryMaster> {
        final T master;

        AbsEmulatedQuery(Class<T> clazz) {
            // Resolved once per instance, and the instances are created once, in the static array.
            master = Queries.getMaster(clazz);
        }

        /**
         * True when the master recognises the query; the constructor checks separately whether the
         * fallback is available.
         */
        boolean canEmulate(DSQuery.Query query) {
            return master.apply(query).isPresent();
        }

        /**
         * Implementations build a child listing of the parent id that master parses from the
         * query, keeping the projection. The filtering ones also store the query's filter for
         * applyEmulation.
         */
        abstract DSQuery.Query createFallbackQuery(DSQuery.Query query);

        /**
         * May sort or shrink the given list in place and return it, or may return a new list.
         */
        abstract List<DTO> applyEmulation(List<DTO> list);

        abstract QueryMaster getFallbackMaster();
    }

    /**
     * Emulates a mime-filtered child listing sorted newest first. It lists all children of the
     * parent, then filters and sorts them in memory.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc
            extends AbsEmulatedQuery<QueryByFilterIdChildrenMimeTypeSortLastModDsc> {

        DSQuery.Filter mFilter;

        EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModDsc() {
            super(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            // Keeps the filter in a field of the shared instance. The emulator sets it again under
            // a lock on this instance right before applyEmulation.
            mFilter = query.getFilter();
            // The parent id comes from the master's parse of the original query. The fallback
            // keeps the projection and carries no mime filter or sort.
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {
            // When the first ten items all match the check in requiresSynologyCheat, the list is
            // only reduced to directories and image names in the given order, skipping the filter
            // and sort below.
            if (DataSourceQueryEmulator.requiresSynologyCheat(list)) {
                return DataSourceQueryEmulator.applySynologyCheat(list, false);
            }

            List<DTO> list2 = new ArrayList<>();
            List<DTO> remove = new ArrayList<>();

            Id filterParentId = null;
            DTMimeType.MimeType filterMime = null;
            for (DSQuery.FilterDirective d :
                    mFilter.getDirectives()) {
                if (d.getType() == DTMimeType.class)
                    filterMime = (DTMimeType.MimeType) d.getValue();

                if (d.getType() == DTParentId.class)
                    filterParentId = (Id) d.getValue();
            }

            // Without a parent id directive nothing can match, so the result is empty rather than
            // unfiltered.
            if (filterParentId == null) {
                return new ArrayList<DTO>();
            }

            // Each flag starts true and is cleared by the first kept item whose source does not
            // allow that sort key; removed items do not affect the flags. AtomicBoolean gives the
            // comparator lambdas below a mutable holder they can read.
            AtomicBoolean takenAtUsable = new AtomicBoolean(true);
            AtomicBoolean createdUsable = new AtomicBoolean(true);
            AtomicBoolean nameUsable = new AtomicBoolean(true);
            AtomicBoolean revisionUsable = new AtomicBoolean(true);
            AtomicBoolean lastModUsable = new AtomicBoolean(true);

            for (DTO dto :
                    list) {

                // Directories are also collected in list2, which is sorted on its own and placed
                // in front.
                if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    list2.add(dto);
                }

                // does the child match parent filter and mime filter? otherwise we have to remove it.
                // the parent id is not compared for items of the local filesystem
                boolean matches = DTMimeType.MimeType.supports(filterMime, getMimeType(dto))
                        && dto.get(DTParentId.class).isOk();
                // For items from local-fs, only the mime test and the presence of a parent id
                // decide the match.
                if (!dto.get(DTId.class).get().getDataSourceId().equals("local-fs")) {
                    matches = matches && dto.get(DTParentId.class).get().equals(filterParentId);
                }

                // Items whose entry type cannot be read are never removed here.
                if (dto.get(DTEntryType.class).isOk() && !matches) {
                    remove.add(dto);
                    continue;
                }

                // Name order stays on only if every kept item comes from the one id named here.
                if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
                    nameUsable.set(false);

                if (!dto.get(DTId.class).get().getDataSourceId().equals("acd")
                        && !dto.get(DTId.class).get().getDataSourceId().equals("cwcloud")
                        && !dto.get(DTId.class).get().getDataSourceId().equals("local-fs")
                        && !dto.get(DTId.class).get().getDataSourceId().equals("mediastore"))
                    takenAtUsable.set(false);
                // Cleared by every kept item, so created-at order can only apply when nothing was
                // kept and there is nothing to sort.
                createdUsable.set(false);

                // revision and last modification order are only used for picasa items
                if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa")) {
                    revisionUsable.set(false);
                    lastModUsable.set(false);
                }
            }

            // Removing after the loop avoids changing the list while it is being iterated;
            // removeAll matches by DTO equality.
            list.removeAll(remove);

            // Picks one key for the whole list, in the priority taken-at, created-at, name,
            // revision, last-mod. Every key except name is negated, giving newest first, and a
            // missing value reads as 0, which puts it last. For example, three kept items that all
            // come from local-fs keep takenAtUsable true and are ordered by taken-at, descending.
            Collections.sort(list, (dto1, dto2) -> {
                int dir = 1;
                if (takenAtUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTTakenAt.class, dto1, dto2, 0l, dir);
                }

                if (createdUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTCreatedAt.class, dto1, dto2, 0l, dir);
                }

                if (nameUsable.get()) {
                    return DataSourceQueryEmulator.compareDTO(DTDisplayName.class, dto1, dto2, "", dir);
                }

                if (revisionUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTRevision.class, dto1, dto2, "", dir);
                }

                return -DataSourceQueryEmulator.compareDTO(DTLastMod.class, dto1, dto2, 0l, dir);
            });

            // Directories are ordered newest first by last modification when lastModUsable
            // survived the loop, otherwise by case-insensitive name, ascending.
            Collections.sort(list2, (DTO o1, DTO o2) -> {
                int dir = 1;
                if (lastModUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTLastMod.class, o1, o2, 0l, dir);
                }

                String n1 = o1.get(DTDisplayName.class, "");
                String n2 = o2.get(DTDisplayName.class, "");
                return n1.toLowerCase().compareTo(n2.toLowerCase());
            });

            // Inserting at 0 keeps the sorted directories ahead of the sorted files.
            list.addAll(0, list2);
            return list;
        }

        /**
         * Prefers the stored mime type. Otherwise it guesses from the display name, or from the
         * id's last segment when the name is missing.
         */
        DTMimeType.MimeType getMimeType(DTO item) {
            Result<DTMimeType.MimeType, DSErr> field = item.get(DTMimeType.class);

            if (field.isOk()) {
                return field.get();
            }

            String name = item.get(DTDisplayName.class, item.get(DTId.class).get().getLastSegment());
            return DTMimeType.MimeType.guess(name);
        }

        /**
         * Every emulation in this class falls back to the plain child listing by parent id.
         */
        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

    }

    /**
     * Ascending counterpart of the previous emulation, with a stricter parent check and fewer ids
     * that allow taken-at order.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc
            extends AbsEmulatedQuery<QueryByFilterIdChildrenMimeTypeSortLastModAsc> {

        DSQuery.Filter mFilter;

        EmulatedQuery_QueryByFilterIdChildrenMimeTypeSortLastModAsc() {
            super(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            mFilter = query.getFilter();
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {
            if (DataSourceQueryEmulator.requiresSynologyCheat(list)) {
                // Same shortcut as the descending variant, but the kept items come out in reverse
                // order.
                return DataSourceQueryEmulator.applySynologyCheat(list, true);
            }

            List<DTO> list2 = new ArrayList<>();
            List<DTO> remove = new ArrayList<>();

            Id filterParentId = null;
            DTMimeType.MimeType filterMime = null;
            for (DSQuery.FilterDirective d :
                    mFilter.getDirectives()) {
                if (d.getType() == DTMimeType.class)
                    filterMime = (DTMimeType.MimeType) d.getValue();

                if (d.getType() == DTParentId.class)
                    filterParentId = (Id) d.getValue();
            }

            if (filterParentId == null) {
                return new ArrayList<DTO>();
            }

            AtomicBoolean takenAtUsable = new AtomicBoolean(true);
            AtomicBoolean createdUsable = new AtomicBoolean(true);
            AtomicBoolean nameUsable = new AtomicBoolean(true);
            AtomicBoolean revisionUsable = new AtomicBoolean(true);
            AtomicBoolean lastModUsable = new AtomicBoolean(true);

            for (DTO dto :
                    list) {

                if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    list2.add(dto);
                }

                // Items whose entry type cannot be read skip the match test and stay in the list.
                if (!dto.get(DTEntryType.class).isOk()) {
                    // irgnore this item...
                }

                // does the child match parent filter and mime filter? otherwise we have to remove it.
                else if (
                        !DTMimeType.MimeType.supports(filterMime, getMimeType(dto))
                                ||
                                !dto.get(DTParentId.class).isOk()
                                ||
                                !dto.get(DTParentId.class).get().equals(filterParentId)
                ) {
                    // Unlike the descending variant, the parent id must match for every source,
                    // local-fs included.
                    remove.add(dto);
                    continue;
                }

                if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
                    nameUsable.set(false);

                // Taken-at order needs every kept item to come from one of the two ids named here.
                if (!dto.get(DTId.class).get().getDataSourceId().equals("acd") && !dto.get(DTId.class).get().getDataSourceId().equals("cwcloud"))
                    takenAtUsable.set(false);
                createdUsable.set(false);

                // revision and last modification order are only used for picasa items
                if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa")) {
                    revisionUsable.set(false);
                    lastModUsable.set(false);
                }
            }

            list.removeAll(remove);

            // Same key priority as the descending variant, but every key is compared without
            // negation and without an id tie-break. Collections.sort is stable, so items with
            // equal keys keep their fetched order. Strings compare case-insensitively, and missing
            // numbers read as 0.
            Collections.sort(list, (dto1, dto2) -> {
                int dir = 1;
                if (takenAtUsable.get()) {
                    Long i1 = dto1.get(DTTakenAt.class, 0l);
                    Long i2 = dto2.get(DTTakenAt.class, 0l);
                    return Lang.compare(i1, i2) * dir;
                }

                if (createdUsable.get()) {
                    Long c1 = dto1.get(DTCreatedAt.class, 0l);
                    Long c2 = dto2.get(DTCreatedAt.class, 0l);
                    return Lang.compare(c1, c2) * dir;
                }

                if (nameUsable.get()) {
                    String n1 = dto1.get(DTDisplayName.class, "");
                    String n2 = dto2.get(DTDisplayName.class, "");
                    return n1.toLowerCase().compareTo(n2.toLowerCase()) * dir;
                }

                if (revisionUsable.get()) {
                    String n1 = dto1.get(DTRevision.class, "");
                    String n2 = dto2.get(DTRevision.class, "");
                    return n1.toLowerCase().compareTo(n2.toLowerCase()) * dir;
                }

                Long l1 = dto1.get(DTLastMod.class, 0l);
                Long l2 = dto2.get(DTLastMod.class, 0l);
                return Lang.compare(l1, l2) * dir;
            });

            // Directories are ordered by last modification when allowed, otherwise by
            // case-insensitive name, both without negation.
            Collections.sort(list2, (DTO o1, DTO o2) -> {
                int dir = 1;
                if (lastModUsable.get()) {
                    Long l1 = o1.get(DTLastMod.class, 0l);
                    Long l2 = o2.get(DTLastMod.class, 0l);
                    return Lang.compare(l1, l2) * dir;
                }

                String n1 = o1.get(DTDisplayName.class, "");
                String n2 = o2.get(DTDisplayName.class, "");
                return n1.toLowerCase().compareTo(n2.toLowerCase()) * dir;
            });

            list.addAll(0, list2);
            return list;
        }

        DTMimeType.MimeType getMimeType(DTO item) {
            Result<DTMimeType.MimeType, DSErr> field = item.get(DTMimeType.class);

            if (field.isOk()) {
                return field.get();
            }

            String name = item.get(DTDisplayName.class, item.get(DTId.class).get().getLastSegment());
            return DTMimeType.MimeType.guess(name);
        }

        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

    }

    /**
     * Filters children by mime type and parent without sorting. Kept files stay in fetched order
     * behind the directories.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenMimeType
            extends AbsEmulatedQuery<QueryByFilterIdChildrenMimeType> {

        DSQuery.Filter mFilter;

        EmulatedQuery_QueryByFilterIdChildrenMimeType() {
            super(QueryByFilterIdChildrenMimeType.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            mFilter = query.getFilter();
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {
            List<DTO> list2 = new ArrayList<>();
            List<DTO> remove = new ArrayList<>();

            Id filterParentId = null;
            DTMimeType.MimeType filterMime = null;
            for (DSQuery.FilterDirective d :
                    mFilter.getDirectives()) {
                if (d.getType() == DTMimeType.class)
                    filterMime = (DTMimeType.MimeType) d.getValue();

                if (d.getType() == DTParentId.class)
                    filterParentId = (Id) d.getValue();
            }

            if (filterParentId == null) {
                return new ArrayList<DTO>();
            }

            for (DTO dto :
                    list) {

                // Collected in fetched order and prepended once the loop ends.
                if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    list2.add(dto);
                }

                // Only items with a readable entry type are tested; the others stay in the list.
                if (dto.get(DTEntryType.class).isOk()) {

                    // does the child match parent filter? otherwise we have to remove it.
                    if (
                            !DTMimeType.MimeType.supports(filterMime, getMimeType(dto))
                                    ||
                                    !dto.get(DTParentId.class).isOk()
                                    ||
                                    !dto.get(DTParentId.class).get().equals(filterParentId)
                    ) {
                        remove.add(dto);
                    }
                }
            }

            list.removeAll(remove);
            list.addAll(0, list2);
            return list;
        }

        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

        DTMimeType.MimeType getMimeType(DTO item) {
            Result<DTMimeType.MimeType, DSErr> field = item.get(DTMimeType.class);

            if (field.isOk()) {
                return field.get();
            }

            String name = item.get(DTDisplayName.class, item.get(DTId.class).get().getLastSegment());
            return DTMimeType.MimeType.guess(name);
        }

    }

    /**
     * Reorders all children newest first without filtering. Keys are chosen as in the
     * mime-filtered descending variant, but there are no directory or parent steps.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc
            extends AbsEmulatedQuery<QueryByFilterIdChildrenSortLastModDsc> {

        EmulatedQuery_QueryByFilterIdChildrenSortLastModDsc() {
            super(QueryByFilterIdChildrenSortLastModDsc.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            // There is no filter to keep; only the parent id and the projection carry over.
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {

            AtomicBoolean takenAtUsable = new AtomicBoolean(true);
            AtomicBoolean createdUsable = new AtomicBoolean(true);
            AtomicBoolean nameUsable = new AtomicBoolean(true);
            AtomicBoolean revisionUsable = new AtomicBoolean(true);

            for (DTO dto :
                    list) {
                // Nothing is removed, so every item decides which keys stay usable.
                if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
                    nameUsable.set(false);

                if (!dto.get(DTId.class).get().getDataSourceId().equals("acd")
                        && !dto.get(DTId.class).get().getDataSourceId().equals("local-fs")
                        && !dto.get(DTId.class).get().getDataSourceId().equals("mediastore")
                        )
                    takenAtUsable.set(false);
                // Cleared by every item, so created-at order only applies to an empty list.
                createdUsable.set(false);

                // revision order is only used for picasa items
                if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa"))
                    revisionUsable.set(false);
            }

            // Negated comparisons give newest first, while name order stays ascending, with ids
            // breaking ties.
            Collections.sort(list, (dto1, dto2) -> {

                int dir = 1;
                if (takenAtUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTTakenAt.class, dto1, dto2, 0l, dir);
                }

                if (createdUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTCreatedAt.class, dto1, dto2, 0l, dir);
                }

                if (nameUsable.get()) {
                    return DataSourceQueryEmulator.compareDTO(DTDisplayName.class, dto1, dto2, "", dir);
                }

                if (revisionUsable.get()) {
                    return -DataSourceQueryEmulator.compareDTO(DTRevision.class, dto1, dto2, "", dir);
                }

                return -DataSourceQueryEmulator.compareDTO(DTLastMod.class, dto1, dto2, 0l, dir);
            });
            return list;
        }

        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

    }

    /**
     * Ascending counterpart. Only one id keeps taken-at usable, and the comparisons use no id
     * tie-break.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc
            extends AbsEmulatedQuery<QueryByFilterIdChildrenSortLastModAsc> {

        EmulatedQuery_QueryByFilterIdChildrenSortLastModAsc() {
            super(QueryByFilterIdChildrenSortLastModAsc.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {
            AtomicBoolean takenAtUsable = new AtomicBoolean(true);
            AtomicBoolean createdUsable = new AtomicBoolean(true);
            AtomicBoolean nameUsable = new AtomicBoolean(true);
            AtomicBoolean revisionUsable = new AtomicBoolean(true);

            for (DTO dto :
                    list) {
                if (!dto.get(DTId.class).get().getDataSourceId().equals("dropbox"))
                    nameUsable.set(false);

                if (!dto.get(DTId.class).get().getDataSourceId().equals("acd"))
                    takenAtUsable.set(false);
                createdUsable.set(false);

                // revision order is only used for picasa items
                if (!dto.get(DTId.class).get().getDataSourceId().equals("picasa"))
                    revisionUsable.set(false);
            }

            // Same key priority as the descending variant, with every key compared without
            // negation.
            Collections.sort(list, (dto1, dto2) -> {
                int dir = 1;
                if (takenAtUsable.get()) {
                    Long i1 = dto1.get(DTTakenAt.class, 0l);
                    Long i2 = dto2.get(DTTakenAt.class, 0l);
                    return Lang.compare(i1, i2) * dir;
                }

                if (createdUsable.get()) {
                    Long c1 = dto1.get(DTCreatedAt.class, 0l);
                    Long c2 = dto2.get(DTCreatedAt.class, 0l);
                    return Lang.compare(c1, c2) * dir;
                }

                if (nameUsable.get()) {
                    String n1 = dto1.get(DTDisplayName.class, "");
                    String n2 = dto2.get(DTDisplayName.class, "");
                    return n1.toLowerCase().compareTo(n2.toLowerCase()) * dir;
                }

                if (revisionUsable.get()) {
                    String n1 = dto1.get(DTRevision.class, "");
                    String n2 = dto2.get(DTRevision.class, "");
                    return n1.toLowerCase().compareTo(n2.toLowerCase()) * dir;
                }

                Long l1 = dto1.get(DTLastMod.class, 0l);
                Long l2 = dto2.get(DTLastMod.class, 0l);
                return Lang.compare(l1, l2) * dir;
            });
            return list;
        }

        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

    }

    /**
     * Keeps only the children whose entry type equals the filter's entry type directive.
     */
    private static class EmulatedQuery_QueryByFilterIdChildrenEntryType
            extends AbsEmulatedQuery<QueryByFilterIdChildrenEntryType> {

        DSQuery.Filter mFilter;

        EmulatedQuery_QueryByFilterIdChildrenEntryType() {
            super(QueryByFilterIdChildrenEntryType.class);
        }

        @Override
        DSQuery.Query createFallbackQuery(DSQuery.Query query) {
            mFilter = query.getFilter();
            return getFallbackMaster().create(query.getProjection(), master.apply(query).get().getParentId());
        }

        @Override
        List<DTO> applyEmulation(List<DTO> list) {
            List<DTO> list2 = new ArrayList<>();

            // Stays null when the filter has no entry type directive.
            DTEntryType.EntryType filterTypeId = null;
            for (DSQuery.FilterDirective d :
                    mFilter.getDirectives()) {
                if (d.getType() == DTEntryType.class)
                    filterTypeId = (DTEntryType.EntryType) d.getValue();
            }

            for (DTO dto :
                    list) {
                // Compared by reference, which is how the enum constants are matched.
                if (dto.get(DTEntryType.class).get() == filterTypeId) {
                    list2.add(dto);
                }
            }

            // Rewrites the given list in place, keeping the fetched order of the kept items, and
            // returns the caller's list object.
            list.clear();
            list.addAll(0, list2);
            return list;
        }

        @Override
        QueryByFilterIdChildren getFallbackMaster() {
            return Queries.getMaster(QueryByFilterIdChildren.class);
        }

    }

}
