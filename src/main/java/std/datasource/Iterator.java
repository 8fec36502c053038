/*
 * Declares a cursor over query results, where every step reports failure as a DSErr instead of
 * throwing.
 */
package std.datasource;

import std.Result;

/**
 * A cursor over query results. It starts before the first element, so move(1) goes to the first.
 * move returns how far it actually moved; 0 means the end was reached.
 */
public interface Iterator<T> {
    Result<T, DSErr> getCurrent();

    Result<Long, DSErr> getSizeHint();

    /**
     * On a fresh iterator, move(1) goes to the first element and getCurrent then returns it.
     */
    Result<Long, DSErr> move(long count);

    /**
     * Returns a fresh iterator over the same entries, starting again before the first one; this
     * iterator becomes invalid.
     */
    Result<Iterator<T>, DSErr> revalidate();
}
