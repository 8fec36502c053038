/*
 * Walks a vfs ResultSet one page at a time behind the data source Iterator cursor, copying pages
 * into an in-memory cache only when an index beyond it is needed. getCurrent and move both call
 * ensureCacheUntil. That method alternates reading the current page into the cache and advancing
 * the ResultSet until the index is cached or the end is reached. Cached entries are kept for the
 * iterator's lifetime.
 */
package de.brilaro.go.datasource;

import de.brilaro.cewe.std.Context;
import de.brilaro.cewe.vfs.Entry;
import de.brilaro.cewe.vfs.ResultSet;
import de.brilaro.cewe.vfs.Vfs;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.Iterator;

public class PagedEntryIterator implements Iterator<Entry> {
	private final Context context;
	private final ResultSet page;
	private long currentIndex = -1; // -1 means the cursor is before the first entry
	private final List<Entry> cache = new ArrayList<>();
	/**
	 * Set once ResultSet.next reports error 248; after that no more pages load, and the cache size
	 * is the exact total that getSizeHint reports.
	 */
	private boolean isEOF;

	public PagedEntryIterator(Context c, ResultSet page) {
		this.context = c;
		this.page = page;
	}

	@Override public Result<Entry, DSErr> getCurrent() {
		if (currentIndex < 0) {
			return Result.err(new DSErr(DSErr.DSErrType.NoData, "cursor is still before the first entry"));
		}
		Result<None, DSErr> r = ensureCacheUntil(currentIndex);
		if (r.hasErr()) {
			return Result.err(r.getErr());
		}
		if (currentIndex >= cache.size()) {
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}
		return Result.ok(cache.get((int) currentIndex));
	}

	@Override public Result<Long, DSErr> getSizeHint() {
		if (isEOF) {
			return Result.ok((long) cache.size());
		}
		return Result.ok(page.total());
	}

	/**
	 * A move before the start lands on index 0 and returns |n|. A move past the end lands on the
	 * last cached entry and returns the steps actually taken: cursor at 3 with 5 entries in all,
	 * move(10) lands on 4 and returns 1. With no entries at all, it returns 0 and the cursor stays
	 * at -1.
	 */
	@Override public Result<Long, DSErr> move(long n) {
		long currentIndex = this.currentIndex;
		long ptr = currentIndex + n;
		// handle pre-start case
		if (ptr < 0) {
			ptr = 0;
		} else {
			currentIndex = 0;
		}

		Result<None, DSErr> r = ensureCacheUntil(ptr);
		if (r.hasErr()) {
			return Result.err(r.getErr());
		}
		long folded;
		if (ptr >= cache.size()) {
			// correct move and jump to end
			folded = currentIndex + ((cache.size() - 1) - this.currentIndex);
			ptr = cache.size() - 1;

		} else {
			folded = Math.abs(n);
		}

		this.currentIndex = ptr;
		return Result.ok(folded);
	}

	@Override public Result<Iterator<Entry>, DSErr> revalidate() {
		// Only rewinds the cursor; the cache and the end flag stay, so no page is read again.
		currentIndex = -1;
		return Result.ok(this);
	}

	private Result<None, DSErr> ensureCacheUntil(long index) {
		while (!(index < cache.size()) && !isEOF) {
			// Loads the current page before calling next, so the last page is still cached when
			// next signals the end.
			loadPageDataIntoCache();
			try {
				page.next(context);
			} catch (Exception e) {
				// vfs error code 248 signals the end of the result set
				if (Vfs.isErr(e, 248L)) {
					isEOF = true;
					break;
				}
				return Result.err(FileSystemDataSource.auto(e));
			}
		}

		return Result.none();
	}

	private void loadPageDataIntoCache() {
		for (long i = 0; i < page.len(); i++) {
			Entry entry = page.readAttrs(i, null);
			cache.add(entry);
		}
	}
}
