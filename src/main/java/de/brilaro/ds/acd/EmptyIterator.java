/*
 * Iterator that never has entries. The size hint is zero, moves go nowhere and reading the current
 * entry yields a NoData error. The constructor still hands the node loader to NodeListIterator and
 * can throw that class's exception.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.Node;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * An iterator with no entries for a node that has no children (or could not be read); it is its
 * own revalidated copy.
 */
public class EmptyIterator extends NodeListIterator {

    public EmptyIterator(Callable<Result<Node, ACDErr>> nodeCallable) throws NodeListIteratorException {
        super(nodeCallable);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok(0L);
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        return Result.err(new DSErr(DSErr.DSErrType.NoData));
    }

    @Override
    public Result<Long, DSErr> move(long steps) {
        return Result.ok(0L);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        return Result.ok((Iterator<DTO>) this);
    }
}
