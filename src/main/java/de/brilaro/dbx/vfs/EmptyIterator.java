/*
 * A DbxIterator variant that reports no entries: its size hint is 0 and every move covers 0 steps.
 * It keeps its own destroyed flag, since the parent's mInvalid is private. revalidate sets that
 * flag and returns a fresh EmptyIterator over the same parent and pager.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.dbx.DbxEntryPager;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class EmptyIterator extends DbxIterator {
    private boolean mDestroyed;

    public EmptyIterator(DataSourceDropbox parent, DbxEntryPager pager) {
        super(parent, pager);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (mDestroyed) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        return Result.ok(0l);
    }

    @Override
    public Result<Long, DSErr> move(long i) {
        if (mDestroyed) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }

        return Result.ok(0l);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        if (mDestroyed) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        // After this, every overridden method on this instance returns IteratorInvalidated.
        mDestroyed = true;
        return Result.ok(new EmptyIterator(getParent(), getPager()));
    }
}
