/*
 * Iterator for entries without children that stays empty. Size and moves report zero, getCurrent
 * fails with NoData, and revalidate returns the same instance because there is nothing to reload.
 */
package de.brilaro.ds.mediastore;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * The children of an entry that has none (a media entry).
 */
class EmptyMediaStoreIterator extends MediaStoreIterator {

    @Override
    public Result<DTO, DSErr> getCurrent() {
        return Result.err(new DSErr(DSErr.DSErrType.NoData));
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok(0L);
    }

    @Override
    public Result<Long, DSErr> move(long count) {
        return Result.ok(0L);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        return Result.ok(this);
    }
}
