/*
 * Walks a list of items loaded lazily through the supplied loader, with the subclass's asDTO
 * converting the current item. The index starts at -1, before the first item, so getCurrent fails
 * with NoData until move has been called. items() caches only a successful load, so a failed load
 * is retried on the next call. revalidate always reloads and resets the position.
 */
package de.brilaro.ds.cmp;

import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Iterates a list of photo cloud items loaded in one request; subclasses turn an item into a DTO.
 * The list is loaded on first use and loaded again by revalidate.
 */
abstract class CMPBaseIterator<T> implements Iterator<DTO> {

    private final Callable<Result<List<T>, DSErr>> mLoader;
    private List<T> mItems;
    /**
     * -1 means before the first item. After any move on a non-empty list the index lies between 0
     * and size-1.
     */
    private int mIndex = -1;

    CMPBaseIterator(Callable<Result<List<T>, DSErr>> loader) {
        mLoader = loader;
    }

    protected abstract Result<DTO, DSErr> asDTO(T item);

    private Result<List<T>, DSErr> items() {
        if (mItems != null) {
            return Result.ok(mItems);
        }
        Result<List<T>, DSErr> res = mLoader.call();
        if (res.isOk()) {
            mItems = res.get();
        }
        return res;
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        Result<List<T>, DSErr> items = items();
        if (items.hasErr()) {
            return Result.castErr(items);
        }
        if (mIndex < 0 || mIndex >= items.get().size()) {
            // This also covers the starting state, where the index is still -1.
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "index out of bounds " + mIndex + "/" + items.get().size()));
        }
        return asDTO(items.get().get(mIndex));
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return items().map(l -> (long) l.size());
    }

    /**
     * Stays within the list like the list iterator: from before the first item, move(1) goes to
     * the first one; the result is how far it went.
     */
    @Override
    public Result<Long, DSErr> move(long count) {
        Result<List<T>, DSErr> items = items();
        if (items.hasErr()) {
            return Result.castErr(items);
        }
        int size = items.get().size();
        if (count == 0 || size == 0) {
            return Result.ok(0L);
        }
        int old = mIndex;
        // The target is clamped to the list. With 3 items and index -1, move(5) lands on 2 and
        // returns 3, and move(-10) from 2 lands on 0 and returns 2. Even move(-1) from -1 lands on
        // 0.
        mIndex = (int) Math.max(0, Math.min(mIndex + count, size - 1));
        return Result.ok((long) Math.abs(mIndex - old));
    }

    /**
     * Loads the list again and starts before its first item.
     */
    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        Result<List<T>, DSErr> res = mLoader.call();
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        mItems = res.get();
        mIndex = -1;
        // On failure, the old list and position are left unchanged.
        return Result.ok(this);
    }
}
