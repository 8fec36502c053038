/*
 * Presents a Dropbox entry pager as a cursor over DTOs, using one flat entry index that runs
 * across all pages. The position lives in mIndex, which starts at -1, before the first entry.
 * getCurrent and move walk the pager's pages from the start on every call, counting entries until
 * they reach the index. A listener on the pager sets mInvalid when the pager reports invalid data.
 * From then on every method returns IteratorInvalidated, and revalidate must be used to obtain a
 * fresh iterator. A null pager behaves as an empty sequence.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;

import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Iterates pages, so the {@link #move(long)} must be normalized to corresponding {@link DbxEntry} moves.
 */
class DbxIterator implements Iterator<DTO> {
    private final DataSourceDropbox mParent;
    private final DbxEntryPager mPager;
    /**
     * Set by the pager listener or by revalidate and never reset, so an invalidated instance stays
     * unusable.
     */
    private boolean mInvalid;
    private long mIndex;

    public DbxIterator(DataSourceDropbox parent, DbxEntryPager pager) {
        mParent = parent;
        mPager = pager;
        mInvalid = false;
        mIndex = -1;//start left of pointing to any element

        // With no pager there is nothing to listen to, and every method takes its empty path
        // instead.
        if (mPager != null) {
            mPager.setDatasetRevalidationListener(new DbxEntryPager.RevalidationListener() {
                @Override
                public void onValid(DbxEntryPager pager) {
                    //ignored
                }

                @Override
                public void onInvalid(DbxEntryPager pager) {
                    mInvalid = true;
                }
            });
        }
    }

    DataSourceDropbox getParent() {
        return mParent;
    }

    DbxEntryPager getPager() {
        return mPager;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (mInvalid) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        if (mPager == null) {
            return Result.ok(0l);
        }
        // The pager's least amount of entries is a lower bound, since pages not yet fetched may
        // add more.
        return Result.ok(mPager.getLeastAmountEntries());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (mInvalid) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        if (mPager == null) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        if (mIndex < 0) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }

        // i counts entries across pages; with pages of 2 and 3 entries and mIndex 3, the match is
        // the second entry of the second page.
        long i = -1;
        java.util.Iterator<Result<DbxEntryPager.DbxPage, DBXErr>> it = mPager.iterator();
        while (it.hasNext()) {
            Result<DbxEntryPager.DbxPage, DBXErr> R = it.next();
            DbxEntryPager.DbxPage dbxPage = R.assertOk().get();
            for (DbxEntry entry : dbxPage.getEntries()) {

                i++;
                if (i == mIndex) {
                    return mParent.convert(Result.ok(entry));
                }
            }
        }

        // Reached only when mIndex lies beyond the entries the pager currently yields.
        if (i != -1) {
            throw new Panic();//TODO, how can those differ??
        }
        return Result.err(new DSErr(DSErr.DSErrType.NoData));
    }

    @Override
    public Result<Long, DSErr> move(long i) {
        if (mInvalid) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        if (mPager == null) {
            return Result.ok(0l);
        }

        // i2 is the absolute target. For example, mIndex 1 and i -3 give i2 -2, so the loop is
        // skipped, i3 stays -1 and the result is -2.
        long i2 = mIndex + i;
        long i3 = -1;

        java.util.Iterator<Result<DbxEntryPager.DbxPage, DBXErr>> iterator = mPager.iterator();
        out:
        while (i2 >= 0 && iterator.hasNext()) {
            // The pager listener can set mInvalid while pages are being walked, so the flag is
            // rechecked before each page.
            if (mInvalid) {
                return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
            }

            Result<DbxEntryPager.DbxPage, DBXErr> R = iterator.next();
            if (R.hasErr()) {
                return Result.err(DataSourceDropbox.mapDbxErr(R));
            }

            DbxEntryPager.DbxPage dbxPage = R.assertOk().get();
            for (DbxEntry entry : dbxPage.getEntries()) {
                i3++;
                if (i3 == i2) {
                    break out;
                }
            }
        }

        // The distance actually moved, which is smaller than the request when the walk is clamped
        // at either end.
        long relMove = i3 - mIndex;
        mIndex = i3;

        return Result.ok(relMove);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        if (mInvalid) {
            return Result.err(new DSErr(DSErr.DSErrType.IteratorInvalidated));
        }
        // This instance is invalidated whether or not the update succeeds; a caller must continue
        // with the returned iterator.
        mInvalid = true;
        if (mPager == null) {
            return Result.ok(new DbxIterator(mParent, null));
        }

        // The new iterator shares the same pager, starts again at index -1 and registers its own
        // listener in its constructor.
        return DataSourceDropbox.mapDbxErr(mPager.update().ifOk(dbxPages -> {
            return Result.ok(new DbxIterator(mParent, mPager));
        }));
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Index -1 and invalid false are written regardless of current state, so fromJson restores
        // an iterator positioned before the first entry.
        jsonObject.put("index", -1L);
        jsonObject.put("invalid", false);
        if (mPager != null) {
            jsonObject.put("pager", mPager.toJson());
        }
        return jsonObject;
    }

    public static DbxIterator fromJson(DataSourceDropbox parent, JSONObject jsonObject) {
        // The pager is rebuilt against the parent's current session rather than a serialized one.
        DbxEntryPager pager = DbxEntryPager.fromJson(parent.getSession(), jsonObject.optJSONObject("pager"));
        DbxIterator iterator = new DbxIterator(parent, pager);
        iterator.mInvalid = jsonObject.getBoolean("invalid");
        iterator.mIndex = jsonObject.getLong("index");
        return iterator;
    }
}
