/*
 * An iterator without node or kind: it reports zero size, never moves and revalidates to itself,
 * while reading the current entry yields NoData from the parent class.
 */
package de.brilaro.ds.picasa;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * It's ok to reuse and gives you always a consistent snapshot
 */
public class EmptyIterator extends NodeListIterator {

    public EmptyIterator() {
        super(null, null);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok(0L);
    }

    @Override
    public Result<Long, DSErr> move(long delta) {
        return Result.ok(0L);
    }
    
    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        return Result.ok((Iterator<DTO>) this);
    }
}
