// Stand-in for the native (Go, gomobile-bound) vfs library: a paged listing of a bucket. The first page
// is loaded on creation; next() moves to the following page and throws code 248 (Vfs.ERR_EOF) when
// there is none.
package de.brilaro.cewe.vfs;

import java.util.List;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Context;

public final class ResultSet {
    static final int PAGE_SIZE = 100;

    private final List<Entry> all;
    private int pageStart;

    ResultSet(List<Entry> all) {
        this.all = all;
    }

    /** Total number of entries over all pages. */
    public long total() {
        return all.size();
    }

    /** Number of entries on the current page. */
    public long len() {
        return Math.max(0, Math.min(PAGE_SIZE, all.size() - pageStart));
    }

    /** The i-th entry of the current page; reuse is ignored (a new Entry is not needed, entries are immutable). */
    public Entry readAttrs(long i, @Nullable Entry reuse) {
        if (i < 0 || i >= len()) {
            throw new IndexOutOfBoundsException(i + " of " + len());
        }
        return all.get(pageStart + (int) i);
    }

    public void next(Context ctx) throws VfsException {
        if (pageStart + PAGE_SIZE >= all.size()) {
            pageStart = all.size();
            throw new VfsException(Vfs.ERR_EOF, "EOF");
        }
        pageStart += PAGE_SIZE;
    }
}
