/*
 * Tracks a reference-counted selection of files and folders from a data source pool and reports
 * changes to listeners on the Android main thread. A select or deselect call first updates
 * mSelCurrent synchronously and fires a prediction event. It then queues a background task that
 * loads the entry's metadata. For a folder, that task counts the folder's child files in
 * mSelFiles. For both files and folders, it walks up the parent chain and records in
 * mSelDirectories which child keeps each ancestor selected. When the task finishes, its result
 * list is dispatched as selected or deselected files. Each map is guarded by its own monitor,
 * tasks are handed to mDestroyables, and the destroyed flag is checked before background work and
 * again before every listener dispatch.
 */
package de.brilaro.android.fileselection;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.filepicker.DTOContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.RefInt;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.AsyncIterator;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceQueryEmulator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.implementations.DataSourceCache;

public class FileSelection implements IFileSelection {
    /**
     * Guarded by its own monitor for register, unregister, clear and every dispatch loop.
     */
    private final List<FileSelectionListener> mListenerList = new ArrayList<>();
    /**
     * In Single mode, selecting an id whose count is already positive leaves the count unchanged;
     * in the other mode each repeat select raises it by one.
     */
    private SelectionType mSelectionType = SelectionType.Single;
    private final AtomicInteger mAddCounter = new AtomicInteger(1);
    private final AtomicInteger mRemoveCounter = new AtomicInteger(-1);
    /**
     * Read by checkQueue, where positive entries stand for add requests and negative entries for
     * remove requests.
     */
    private final List<Integer> mQueue = new ArrayList<>(8);
    private final Destroyables mDestroyables = new Destroyables();
    private final AtomicBoolean mDestroyed = new AtomicBoolean(false);
    private final AtomicBoolean mAllowFurtherSelection = new AtomicBoolean(true);
    /**
     * Id to count for everything shown as selected: files, folders, and ancestor folders marked by
     * the upward walk. Because select and deselect update it before their background work, it
     * serves as the prediction that has() reports.
     */
    final HashMap<Id, RefInt> mSelCurrent;
    /**
     * Folder id to the ids of children that keep that folder selected: either files listed inside
     * it or the child folder on the path below it. An ancestor is dropped when its set becomes
     * empty.
     */
    final HashMap<Id, HashSet<Id>> mSelDirectories;
    private final DataSourcePool mDSP;
    /**
     * Only file ids, each mapped to a count. Being a LinkedHashMap, it iterates in the order in
     * which files were first selected.
     */
    private final Map<Id, RefInt> mSelFiles;
    /**
     * When null, folder selection takes all children; otherwise only children of this MIME type
     * are taken.
     */
    private DTMimeType.MimeType.Filter mMimeTypeFilter;
    private Executor mFileSelectionAddExecutor;
    private Executor mFileSelectionRemoveExecutor;

    public FileSelection(DataSourcePool dsp, Executor selectAddExecutor, Executor selectRemoveExecutor) {
        mDSP = dsp;
        mSelCurrent = new HashMap<>();
        mSelDirectories = new HashMap<>();
        mSelFiles = new LinkedHashMap<>();
        mFileSelectionAddExecutor = selectAddExecutor;
        mFileSelectionRemoveExecutor = mFileSelectionAddExecutor;
    }

    /**
     * After destroy the listener is not stored, but it is still returned to the caller.
     */
    @Override
    public FileSelectionListener registerListener(FileSelectionListener listener) {
        if (!mDestroyed.get()) {
            synchronized (mListenerList) {
                mListenerList.add(listener);
            }
        }
        return listener;
    }

    @Override
    public void unregisterListener(FileSelectionListener listener) {
        if (!mDestroyed.get()) {
            synchronized (mListenerList) {
                mListenerList.remove(listener);
            }
        }
    }

    /**
     * A null id gives an already failed task and leaves all state unchanged. While further
     * selection is blocked, the returned task yields an empty list and fires no prediction and no
     * selection events.
     */
    @Override
    public Task<List<DTOContainer>> select(final Id id) {
        if (id == null) {
            return Task.create(Result.err(DSErr.DSChannelErr.createFromOther(new NullPointerException("Id was null"))));
        }
        if (!mAllowFurtherSelection.get()) {
            return mDestroyables.addTask(Task.create(mFileSelectionAddExecutor, () -> Result.ok(new ArrayList<>())));
        }
        return add(id, mSelectionType == SelectionType.Single);
    }

    /**
     * Scans the queue from the front and returns true on reaching id, or false on first meeting an
     * entry of the opposite sign. For example, with [3, 4, -2], checkQueue(4) is true, and
     * checkQueue(-2) is false because 3 comes first. If neither case is reached, it throws.
     */
    private boolean checkQueue(int id) {
        Iterator<Integer> it = mQueue.iterator();
        int sign = (id < 0 ? -1 : 1);
        while (it.hasNext()) {
            int entry = it.next();
            if (entry == id) {
                return true;
            } else if ((entry < 0 ? -1 : 1) != sign) {
                return false;
            }
        }
        throw new IllegalStateException("KILL IT");
    }

    /**
     * Selects in two phases: a synchronous prediction in mSelCurrent, then a background task that
     * resolves the entry and fills mSelFiles and mSelDirectories. The task's list is what
     * listeners receive as newly selected.
     */
    private Task<List<DTOContainer>> add(final Id id, boolean singleSelection) {
        mAddCounter.getAndIncrement();
        // A new id starts at 1. An existing id is incremented unless this is a single selection
        // and its count is already positive. For example, in Multiple mode, selecting the same
        // file twice gives a count of 2.
        synchronized (mSelCurrent) {
            RefInt selection = mSelCurrent.get(id);
            if (selection != null) {
                if (!(singleSelection && selection.get() > 0)) {
                    selection.incrementAfter();
                }
            } else {
                mSelCurrent.put(id, new RefInt(1));
            }
        }
        dispatchPredictionChanged();
        return mDestroyables.addTask(Task.create(mFileSelectionAddExecutor, () -> {
            // Stops before any data source access when the selection was destroyed or the worker
            // thread was interrupted.
            if (mDestroyed.get() || Thread.currentThread().isInterrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            DTO safeMeta = null;
            try {
                Result<DTO, DSErr> metaResult = DS.get(mDSP, id);
                // A failed metadata lookup does not fail the task. It yields an ok list holding
                // one "missing" container that carries the error, so listeners are told about it
                // as a selected entry.
                if (!metaResult.isOk()) {
                    return wrap(id, metaResult.getErr());
                }
                safeMeta = metaResult.get();
                if (safeMeta.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    HashSet<Id> selectionList;
                    // The folder's child set is created even when no child ends up in it, so a
                    // later deselect of this folder finds an entry.
                    synchronized (mSelDirectories) {
                        selectionList = mSelDirectories.get(id);
                        if (selectionList == null) {
                            mSelDirectories.put(id, selectionList = new HashSet<>());
                        }
                    }
                    List<DTOContainer> containerList = new ArrayList<>();
                    // When the data source cannot run the child query itself, the emulator builds
                    // the whole list. The progress sink here drops every event and never reports
                    // an interruption.
                    DataSourceQueryEmulator emulating = new DataSourceQueryEmulator(mDSP.getDataSource(id).get(), getListChildrenQuery(id));
                    Result<List<DTO>, DSErr> listResult;
                    if (emulating.isQueryEmulated()) {
                        listResult = emulating.queryEntireList(new Progress<AsyncIterator.DataSourceQueryEmulationEvent>() {
                            @Override
                            public void publishProgress(AsyncIterator.DataSourceQueryEmulationEvent progress) {

                            }

                            @Override
                            public boolean isInterrupted() {
                                return false;
                            }
                        }, null);
                    } else {
                        listResult = mDSP.query(id, getListChildrenQuery(id));
                    }
                    listResult.assertOk();
                    for (DTO meta : listResult.get()) {
                        // Only non-directory children are taken; subfolders are not selected
                        // recursively.
                        if (meta.get(DTEntryType.class).get() != DTEntryType.EntryType.Directory) {
                            final Id fileId = meta.get(DTId.class).get();
                            // A file already present in mSelFiles is skipped here. It is neither
                            // added to this folder's set nor returned, so listeners only hear
                            // about newly selected files.
                            synchronized (mSelFiles) {
                                if (!mSelFiles.containsKey(fileId)) {
                                    synchronized (selectionList) {
                                        selectionList.add(fileId);
                                    }
                                    RefInt refSel = mSelFiles.get(fileId);
                                    if (refSel == null) {
                                        refSel = new RefInt(1);
                                        mSelFiles.put(fileId, refSel);
                                    } else {
                                        refSel.incrementAfter();
                                    }
                                    containerList.add(DTOContainer.CreateOk(meta));
                                }
                            }
                            // Every listed file is counted in mSelCurrent, including files skipped
                            // above, under the same single-selection rule as the prediction.
                            synchronized (mSelCurrent) {
                                RefInt selection = mSelCurrent.get(fileId);
                                if (selection != null) {
                                    if (!(singleSelection && selection.get() > 0)) {
                                        selection.incrementAfter();
                                    }
                                } else {
                                    mSelCurrent.put(fileId, new RefInt(1));
                                }
                            }
                        }
                    }
                    // Walks upward from the folder's parent, with this folder as the child that
                    // keeps the parent selected.
                    Result<Id, DSErr> structuralParentIdResult = safeMeta.get(DTParentId.class);
                    if (structuralParentIdResult.isOk()) {
                        selectRecursivelyUp(structuralParentIdResult.get(), id);
                    }
                    return Result.ok(containerList);
                } else {
                    synchronized (mSelFiles) {
                        RefInt refSel = mSelFiles.get(id);
                        if (refSel != null) {
                            // A repeat single selection returns an empty list, so no
                            // onFilesSelected event is fired.
                            if (singleSelection && refSel.get() > 0) {
                                return Result.ok(new ArrayList<>());
                            }
                            // Before returning, a repeat select in the other mode raises the count
                            // and reports the file again, without walking upward, because the
                            // ancestors were already marked the first time.
                            refSel.incrementAfter();
                            return wrap(safeMeta);
                        } else {
                            mSelFiles.put(id, new RefInt(1));
                        }
                    }

                    Result<Id, DSErr> structuralParentIdResult = safeMeta.get(DTParentId.class);
                    if (structuralParentIdResult.isOk()) {
                        selectRecursivelyUp(structuralParentIdResult.get(), id);
                    }
                    return wrap(safeMeta);
                }
            } catch (InterruptedException iex) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, iex));
            }
        })).whenDone(Exec.inMain(), (result) -> {
            if (result.isOk()) {
                if (result.get().size() > 0) {
                    dispatchOnFilesSelected(result.get());
                }
            }
            return result;
        });
    }

    /**
     * Builds a successful one-element list for a resolved entry.
     */
    private Result<List<DTOContainer>, DSErr> wrap(DTO safeMeta) {
        List<DTOContainer> containers = new ArrayList<>();
        DTOContainer dto = DTOContainer.CreateOk(safeMeta);
        containers.add(dto);
        return Result.ok(containers);
    }

    /**
     * The error travels inside the container while the outer result stays ok, so callers read
     * failures per entry.
     */
    private Result<List<DTOContainer>, DSErr> wrap(Id id, Err err) {
        List<DTOContainer> containers = new ArrayList<>();
        DTOContainer dto = DTOContainer.CreateMissing(id, err);
        containers.add(dto);
        return Result.ok(containers);
    }

    /**
     * Runs r at once when called on the main looper's thread; otherwise r is queued on that thread
     * through a Handler. In both cases listeners are called on the main thread.
     */
    void post(Runnable r) {
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * The destroyed flag is read when the runnable runs, not when it is posted, so events still
     * queued at destroy time are dropped.
     */
    private void dispatchOnFilesSelected(final List<DTOContainer> safeMeta) {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (FileSelectionListener listener : mListenerList) {
                        listener.onFilesSelected(FileSelection.this, safeMeta);
                    }
                }
            }
        });
    }

    private void dispatchOnFilesDeselected(final List<DTOContainer> safeMeta) {
        Runnable dispatchDeselection = () -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (FileSelectionListener listener : mListenerList) {
                        listener.onFilesDeselected(FileSelection.this, safeMeta);
                    }
                }
            }
        };
        post(dispatchDeselection);
    }

    /**
     * Fired by select and deselect before their background work, so listeners can already query
     * has() against the updated mSelCurrent.
     */
    private void dispatchPredictionChanged() {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (FileSelectionListener listener : mListenerList) {
                        listener.onPredictionChanged(FileSelection.this);
                    }
                }
            }
        });
    }

    /**
     * Carries every id that was in mSelCurrent when it was cleared, including files, folders and
     * marked ancestors.
     */
    private void dispatchOnAllFilesDeselected(List<Id> safeIdList) {
        post(() -> {
            if (!mDestroyed.get()) {
                synchronized (mListenerList) {
                    for (FileSelectionListener listener : mListenerList) {
                        listener.onAllFilesDeselected(FileSelection.this, safeIdList);
                    }
                }
            }
        });
    }

    /**
     * Adds selectionId to parentId's child set and marks parentId in mSelCurrent with a count of
     * 1, replacing any earlier count, then repeats one level higher. For a file f in folder b,
     * inside a, inside a root r that has no parent, the calls are (b, f), (a, b) and (r, a). In
     * the last call r is marked and the walk stops.
     */
    private void selectRecursivelyUp(Id parentId, Id selectionId) throws InterruptedException {
        // Checked at every level, so destroy or an interrupt ends the walk with an
        // InterruptedException, which the calling task catches.
        if (Thread.currentThread().isInterrupted()
                || mDestroyed.get()) {
            throw new InterruptedException();
        }
        synchronized (mSelDirectories) {
            if (mSelDirectories.containsKey(parentId)) {
                mSelDirectories.get(parentId).add(selectionId);
            } else {
                HashSet<Id> ids = new HashSet<>(10);
                ids.add(selectionId);
                mSelDirectories.put(parentId, ids);
            }
        }
        synchronized (mSelCurrent) {
            mSelCurrent.put(parentId, new RefInt(1));
        }
        // Looks up the parent through the cache-backed getDTO; an entry without a parent ends the
        // walk after it has been marked.
        if(!getParentId(mDSP, parentId).isPresent()) {
            return;
        }
        if (parentId.equals(selectionId)) {
            return;
        }
        Result<DTO, DSErr> dtoResult = DS.get(mDSP, parentId);
        // A failed lookup ends the walk quietly unless its error is an interruption, which is
        // rethrown.
        if (!dtoResult.isOk()) {
            handleInterrupts(dtoResult);
            return;
        } else {
            Result<Id, DSErr> upperParentIdResult = dtoResult.get().get(DTParentId.class);
            if (!upperParentIdResult.isOk()) {
                handleInterrupts(dtoResult);
                return;
            } else {
                selectRecursivelyUp(upperParentIdResult.get(), parentId);
            }
        }
    }

    /**
     * A null id gives a failed task. An id missing from mSelCurrent gives an empty completed task,
     * with no prediction, no background work and no events. Otherwise its count drops by one at
     * once, and the entry is removed when the count falls below 1. The further-selection flag is
     * not consulted here.
     */
    @Override
    public Task<List<DTOContainer>> deselect(final Id id) {
        if (id == null) {
            return Task.create(Result.err(DSErr.DSChannelErr.createFromOther(new NullPointerException("Id was null"))));
        }
        mRemoveCounter.getAndDecrement();
        synchronized (mSelCurrent) {
            if (!mSelCurrent.containsKey(id)) {
                return Task.create(Result.ok(new ArrayList<>()));
            } else {
                RefInt selI = mSelCurrent.get(id);
                if (selI != null) {
                    selI.decrementAfter();
                    if (selI.get() < 1) {
                        mSelCurrent.remove(id);
                    }
                }
            }
        }
        dispatchPredictionChanged();
        return mDestroyables.addTask(Task.create(mFileSelectionRemoveExecutor, () -> {
            if (mDestroyed.get() || Thread.currentThread().isInterrupted()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            try {
                DTO meta = DS.get(mDSP, id).assertOk().get();
                if (meta.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                    // Lists all children rather than running the filtered query; children that
                    // were never taken are not in mSelFiles, so the containsKey check skips them.
                    Result<List<DTO>, DSErr> childListResult = DS.list(mDSP, id);
                    childListResult.assertOk();
                    List<DTOContainer> result = new ArrayList<>();
                    HashSet<Id> selectionData;
                    // The folder's child set is removed in every case. When it was missing or
                    // empty, no children are touched, but the upward walk still runs.
                    synchronized (mSelDirectories) {
                        selectionData = mSelDirectories.get(id);
                        mSelDirectories.remove(id);
                    }
                    if (selectionData == null || selectionData.size() < 1) {
                        // nothing to do!
                    } else {
                        for (DTO safeChild : childListResult.get()) {
                            if (safeChild.get(DTEntryType.class).get() != DTEntryType.EntryType.Directory) {
                                final Id safeChildId = safeChild.get(DTId.class).get();
                                synchronized (mSelFiles) {
                                    // A child file leaves mSelFiles whatever its count, yet its
                                    // mSelCurrent count drops by only one. For example, a file
                                    // selected both directly and through this folder in Multiple
                                    // mode goes from 2 to 1 and still passes has().
                                    if (mSelFiles.containsKey(safeChildId)) {
                                        mSelFiles.remove(safeChildId);
                                        DTOContainer container = DTOContainer.CreateOk(safeChild);
                                        result.add(container);
                                    }
                                }
                                synchronized (mSelCurrent) {
                                    if (mSelCurrent.containsKey(safeChildId)) {
                                        RefInt selI = mSelCurrent.get(safeChildId);
                                        if (selI != null) {
                                            selI.decrementAfter();
                                            if (selI.get() < 1) {
                                                mSelCurrent.remove(safeChildId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Result<Id, DSErr> structuralParentIdResult = meta.get(DTParentId.class);
                    if (structuralParentIdResult.isOk()) {
                        deselectRecursivelyUp(structuralParentIdResult.get(), id);
                    }
                    return Result.ok(result);
                } else { // a file
                    // The file's count drops by one. While it stays positive, the file is returned
                    // without touching its ancestors. At 0 the file is removed and its ancestors
                    // are updated.
                    RefInt refSel;
                    synchronized (mSelFiles) {
                        refSel = mSelFiles.get(id);
                        if (refSel != null) {
                            refSel.decrementAfter();
                            if (refSel.get() < 1) {
                                mSelFiles.remove(id);
                            } else {
                                return wrap(meta);
                            }
                        }
                    }
                    // A file absent from mSelFiles is still returned but does not change its
                    // ancestors.
                    if (refSel!=null) {
                        Result<Id, DSErr> structuralParentIdResult = meta.get(DTParentId.class);
                        if (structuralParentIdResult.isOk()) {
                            deselectRecursivelyUp(structuralParentIdResult.get(), id);
                        }
                    }
                    return wrap(meta);
                }
            } catch (InterruptedException iex) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, iex));
            }
        })).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                if (result.get() != null) {
                    dispatchOnFilesDeselected(result.get());
                }
            }
            return result;
        });
    }

    /**
     * Returns an error wrapping InterruptedException once destroyed or interrupted. Otherwise it
     * reads the shared VFS cache first. On a miss, only ids with a structural parent are loaded
     * from the pool, and successful loads are written back to the cache.
     */
    Result<DTO, DSErr> getDTO(DSHandle dsp, Id id) {
        if (Thread.currentThread().isInterrupted()
                || mDestroyed.get()) {
            return Result.err(DSErr.auto(new InterruptedException()));
        }
        Result<DTO, DSErr> dtoResult = DataSourceCache.getDTO(VFS.getCache(), id);
        if (dtoResult.hasErr() &&
                id.getStructuralParent().isPresent()) {
            dtoResult = DS.get(dsp, id);
            if (dtoResult.isOk()) {
                DataSourceCache.putDTO(VFS.getCache(), dtoResult.get());
            }
        }
        return dtoResult;
    }

    /**
     * Returns none when the entry cannot be loaded or carries no parent id.
     */
    Optional<Id> getParentId(DSHandle dsh, Id id) {
        Result<DTO, DSErr> dtoResult = getDTO(dsh, id);
        if (dtoResult.isOk() &&
                dtoResult.get().get(DTParentId.class).isOk()) {
            return Optional.some(dtoResult.get().get(DTParentId.class).get());
        }
        return Optional.none();
    }

    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mMimeTypeFilter = filter;
    }

    /**
     * Lists the container's children by last modification time, oldest first, narrowed to the
     * filter's MIME type when a filter is set.
     */
    private DSQuery.Query getListChildrenQuery(Id containerId) {
        if (mMimeTypeFilter != null) {
            return Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(),
                    containerId, mMimeTypeFilter.getMimeType());
        } else {
            return Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), containerId);
        }
    }


    /**
     * Removes selectionId from parentId's child set. The walk stops when the parent was never
     * recorded or still has other children; otherwise the parent leaves both maps and the walk
     * continues upward. For example, if folder a holds {b, c}, clearing b leaves a selected
     * because c remains.
     */
    private void deselectRecursivelyUp(Id parentId, Id selectionId) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()
                || mDestroyed.get()) {
            throw new InterruptedException();
        }
        synchronized (mSelDirectories) {
            HashSet<Id> ids = mSelDirectories.get(parentId);
            if (ids == null) {
                return;
            } else {
                ids.remove(selectionId);
                // other selected entries remain in this folder
                if (ids.size() > 0) {
                    return;
                }

                // no selected entries left,
                // so the parent folder is no longer selected either
                mSelDirectories.remove(parentId);
            }
        }
        // The whole entry is removed here regardless of its count, unlike the decrement in
        // deselect.
        synchronized (mSelCurrent) {
            mSelCurrent.remove(parentId);
        }
        if(!getParentId(mDSP, parentId).isPresent()) {
            return;
        }
        if (parentId.equals(selectionId)) {
            return;
        }
        Result<DTO, DSErr> dtoResult = DS.get(mDSP, parentId);
        if (!dtoResult.isOk()) {
            handleInterrupts(dtoResult);
            return;
        } else {
            Result<Id, DSErr> upperParentIdResult = dtoResult.get().get(DTParentId.class);
            if (!upperParentIdResult.isOk()) {
                handleInterrupts(upperParentIdResult);
                return;
            } else {
                deselectRecursivelyUp(upperParentIdResult.get(), parentId);
            }
        }
    }

    /**
     * Turns an error into an InterruptedException when its trace matches an Interrupted or Ignored
     * AsyncErr, or an InterruptedException. Any other error falls to the unmatched case, and the
     * caller simply stops.
     */
    private void handleInterrupts(Result<?, ? extends Err> result) throws InterruptedException {
        if (Lang
                .matchTrace(result.getErr(),
                        Lang.unmatched(f -> false),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> true),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err -> true),
                        Lang.is(InterruptedException.class, err -> true)
                )) {
            throw new InterruptedException();
        }
    }

    /**
     * Reads mSelCurrent without its lock. It is true for predicted entries and for marked ancestor
     * folders, not only for files.
     */
    @Override
    public boolean has(Id id) {
        if (id == null) {
            throw new NullPointerException();
        }
        return mSelCurrent.containsKey(id);
    }

    /**
     * Only select consults this flag; deselect and deselectAll still work while it is false.
     */
    @Override
    public void allowFurtherSelection(boolean allow) {
        mAllowFurtherSelection.set(allow);
    }

    @Override
    public void deselectAll() {
        // Clears all three maps, each under its own lock. Tasks still running can add entries again
        // afterwards.
        List<Id> safeIdList;
        // The ids are copied before clearing so that listeners can be told which ones went away.
        synchronized (mSelCurrent) {
            safeIdList = new ArrayList<>(mSelCurrent.keySet());
            mSelCurrent.clear();
        }
        synchronized (mSelDirectories) {
            mSelDirectories.clear();
        }
        synchronized (mSelFiles) {
            mSelFiles.clear();
        }
        // No event is fired when nothing was selected.
        if (safeIdList.size() < 1) {
            return;
        } else {
            dispatchOnAllFilesDeselected(safeIdList);
        }
    }

    /**
     * Returns the live key view of mSelFiles rather than a copy, so it reflects later changes and
     * iterates in first-selection order.
     */
    @Override
    public Set<Id> getSelectedFiles() {
        return mSelFiles.keySet();
    }

    /**
     * Single mode counts distinct files; otherwise it sums their counts. For example, files x with
     * count 2 and y with count 1 give 2 in Single mode and 3 in Multiple mode.
     */
    @Override
    public int getCountSelectedFiles() {
        if (mSelectionType == SelectionType.Single) {
            return mSelFiles.size();
        } else {
            int sum = 0;
            for (RefInt ref : mSelFiles.values()) {
                sum += ref.get();
            }
            return sum;
        }
    }

    /**
     * Looks only at files; selected folders and marked ancestors do not count.
     */
    @Override
    public boolean isEmpty() {
        return mSelFiles.isEmpty();
    }

    @Override
    public void setSelectionType(SelectionType type) {
        mSelectionType = type;
    }

    @Override
    public SelectionType getSelectionType() {
        return mSelectionType;
    }

    /**
     * Flattens folderId's recorded children in the background. A child that has its own set is
     * treated as a folder and descended into; any other child is included when its mSelCurrent
     * count is positive. For example, with a = {b, f1} and b = {f2}, the result holds f1 and f2 in
     * HashSet order.
     */
    @Override
    public Task<List<Id>> getSelectedFiles(Id folderId) {
        return Task.create(Exec.inLimitedBackground(), () -> {
            Function<List<Id>, Id> flatFiles = new Function<List<Id>, Id>() {
                @Override
                public @NotNull
                List<Id> apply(@NotNull Id id) {
                    List<Id> todosFlat = new ArrayList<>(16);
                    HashSet<Id> subIds = mSelDirectories.get(id);
                    if (subIds != null) {
                        for (Id other : subIds) {
                            if (mSelDirectories.get(other) != null) { // folder, so iterate whole
                                todosFlat.addAll(apply(other));
                            } else {
                                RefInt selCurr = mSelCurrent.get(other);
                                if (selCurr != null) {
                                    if (selCurr.get() > 0) {
                                        todosFlat.add(other);
                                    }
                                }
                            }
                        }
                    }
                    return todosFlat;
                }
            };

            // Holds both locks for the whole walk, always taking mSelDirectories before
            // mSelCurrent.
            synchronized (mSelDirectories) {
                synchronized (mSelCurrent) {
                    Result<List<Id>, DSErr> result = Result.ok(flatFiles.apply(folderId));
                    return result;
                }
            }
        });
    }


    @Override
    public void destroy() {
        // compareAndSet lets only the first call tear down the tasks and drop the listeners.
        if (mDestroyed.compareAndSet(false, true)) {
            mDestroyables.destroy();
            synchronized (mListenerList) {
                mListenerList.clear();
            }
        }
    }
}
