/*
 * Holds the result of a Dropbox folder listing or search as an ordered list of pages, each with
 * its own cursor, and lets callers walk, extend, poll and persist it. Iteration returns cached
 * pages first, then fetches list_folder/continue from the last page's cursor and appends each new
 * page. update polls from that same cursor and appends the fetched page only when it carries entry
 * changes. While a page is being built, each file, folder or deleted entry in it removes older
 * entries with the same lower-case path from the pages already held, so each path lives in at most
 * one place. An optional RevalidationListener is told when that happens.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import std.Lang;
import std.Result;

/**
 * Stores all root entries in pages.
 */
public class DbxEntryPager implements Iterable<Result<DbxEntryPager.DbxPage, DBXErr>> {
    private final List<DbxPage> mPages;
    private final DbxSession mSession;
    /**
     * Optional listener; while it is null, notifications are skipped.
     */
    private RevalidationListener mNotifyCallback;

    /**
     * Used by fromJson, which fills mPages itself.
     */
    private DbxEntryPager(final DbxSession session) {
        mSession = session;
        mPages = new ArrayList<>();
    }

    private DbxEntryPager(final DbxSession session, final JSONObject root) {
        this(session, root, false);
    }

    public List<DbxPage> getPages() {
        return mPages;
    }

    /**
     * mPages must exist before the first DbxPage is built, because the page constructor looks up
     * and removes paths in this pager's pages. At that point the list is still empty, so nothing
     * is removed.
     */
    public DbxEntryPager(final DbxSession session, final JSONObject root, final boolean isSearchResultPage) {
        mSession = session;
        mPages = new ArrayList<>();
        mPages.add(new DbxPage(this, root, isSearchResultPage));
    }

    public static DbxEntryPager fromJson(final DbxSession session, final JSONObject root) {
        // A null root gives a null pager, not an empty one.
        if (root == null) return null;
        final DbxEntryPager pager = new DbxEntryPager(session);
        final JSONArray jsonArray = root.getJSONArray("pages");
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject object = jsonArray.getJSONObject(i);
            // Pages are rebuilt in stored order, and each one is deduplicated against the pages
            // already restored before it.
            final DbxPage dbxPage = new DbxPage(pager, object);
            pager.mPages.add(dbxPage);
        }
        return pager;
    }

    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        final JSONArray pages = new JSONArray();
        for (final DbxPage dbxPage : mPages) {
            pages.put(dbxPage.toJson());
        }
        obj.put("pages", pages);
        return obj;
    }

    @Override
    public Iterator<Result<DbxPage, DBXErr>> iterator() {
        return new Iterator<Result<DbxPage, DBXErr>>() {
            private int mIdx;
            // Starts true, so the first next call returns the first cached page.
            private boolean mHasNext = true;

            @Override
            public boolean hasNext() {
                return mHasNext;
            }

            @Override
            public Result<DbxPage, DBXErr> next() {
                int idx = mIdx;
                if (mPages.size() > idx) {
                    mIdx++;
                    // hasNextPage is true while later cached pages exist or the server reported more.
                    mHasNext = mPages.get(idx).hasNextPage();
                    return Result.ok(mPages.get(idx));
                } else {
                    // Past the cache, the next page is fetched from the last page's cursor. On
                    // failure neither the index nor hasNext changes, so another next call repeats
                    // the same fetch.
                    Result<DbxPage, DBXErr> result = continuePage(mPages.get(mPages.size() - 1).getCursor());

                    if (result.isOk()) {
                        mIdx++;
                        mPages.add(result.get());
                        mHasNext = result.get().hasNextPage();
                    }
                    return result;
                }
            }
        };
    }

    /**
     * Polls the dropbox server for new entries for the existing cursor.
     * <p>
     * Returns true when data has actually changed.
     *
     * @return whether the data has changed
     * @see RevalidationListener
     */
    public Result<Boolean, DBXErr> update() {
        // Polls from the last page's cursor. When there are no changes, the fetched page is
        // dropped and the next poll starts again from the same cursor.
        final Result<DbxPage, DBXErr> result = continuePage(mPages.get(mPages.size() - 1).getCursor());
        if (result.isOk()) {
            // When an update brings changes, the former last page is marked has_more and the
            // new page is appended, so its cursor is kept. Removals were already applied while
            // the page was being built.
            if (result.get().mUpdatedPages) {
                mPages.get(mPages.size() - 1).mHasMore = true;
                mPages.add(result.get());
                removeEmptyPages();
                return Result.ok(true);
            }
            return Result.ok(false);
        }
        // The fetch error is carried over into the Boolean-typed result.
        return Result.err(result);
    }

    private Result<DbxPage, DBXErr> continuePage(String token) {
        final JSONObject body = new JSONObject();
        // The continuation body carries only the cursor, and the reply has the same entries,
        // cursor and has_more shape that a DbxPage parses.
        body.put("cursor", token);
        Lang.println("!!!!! yeah did some paging");
        return DbxService.parseJSON(mSession.reqJson().setURL(new URLBuilder("https://api.dropboxapi.com/2/").addPath("files", "list_folder", "continue")).setMethod(Method.POST).setBody(HTTPBody.createFromJSON(body.toString())).prepare()).ifOk(entries -> {
            return Result.ok(new DbxPage(this, entries));
        });
    }


    /**
     * This is the main method responsible for relational consistency during caching
     * For any path, only one DbxEntry must be alive in the tree.
     */
    private void removePathLower(String pathLower) {
        // Scans every cached page. A page still under construction is not yet in mPages, so its
        // new entries are never removed here.
        for (final DbxPage page : mPages) {
            rescan:
            while (true) {
                // After each removal a fresh iterator restarts the scan of the page, and the loop
                // breaks only after a full pass finds no match, so every entry with that path is
                // removed.
                final Iterator<DbxEntry> it = page.mEntries.iterator();
                while (it.hasNext()) {
                    if (it.next().getPathLower().equals(pathLower)) {
                        it.remove();
                        continue rescan;
                    }
                }
                break;
            }
        }
        // Pages left empty by the removal are dropped, while the last page is kept for its cursor.
        removeEmptyPages();
    }

    /**
     * Returns the first cached entry with this lower-case path, or null when there is none.
     */
    private DbxEntry getPathLower(String pathLower) {
        for (final DbxPage page : mPages) {
            for (final DbxEntry entry : page.mEntries) {
                if (entry.getPathLower().equals(pathLower)) return entry;
            }
        }
        return null;
    }

    /**
     * Removes all but the last pages which are empty.
     * This shortens the cursor-chain.
     */
    public void removeEmptyPages() {
        // Walks backwards from the second-to-last page so that removals do not shift pages not yet
        // checked. The last page is always kept because its cursor continues the chain. For
        // example, pages [empty, 3 entries, empty] become [3 entries, empty].
        for (int i = mPages.size() - 2; i >= 0; --i) {
            if (mPages.get(i).getEntries().isEmpty()) {
                mPages.remove(i);
            }
        }
    }

    public void setDatasetRevalidationListener(RevalidationListener listener) {
        mNotifyCallback = listener;
    }

    private void notifyDatasetValid() {
        if (mNotifyCallback != null) mNotifyCallback.onValid(this);
    }

    private void notifyDatasetInValid() {
        if (mNotifyCallback != null) mNotifyCallback.onInvalid(this);
    }

    static Result<DbxEntryPager, DBXErr> listFolder(final DbxSession session, String path, final boolean includeMediaInfo) {
        // null and "/" are both sent as the empty path, which list_folder takes as the root, and
        // the listing is never recursive.
        if (path == null || path.equals("/")) path = "";
        final JSONObject body = new JSONObject();
        body.put("path", path);
        body.put("recursive", false);
        body.put("include_media_info", includeMediaInfo);
        return DbxService.parseJSON(session.reqJson().setURL(new URLBuilder("https://api.dropboxapi.com/2/").addPath("files", "list_folder").removeSeparator()).setMethod(Method.POST).setBody(HTTPBody.createFromJSON(body.toString())).prepare()).ifOk(entries -> {
            return Result.ok(new DbxEntryPager(session, entries));
        });
    }

    public long getLeastAmountEntries() {
        // Counts the entries in all pages, plus one if the last page reports more entries,
        // giving a lower bound.
        int next = mPages.get(mPages.size() - 1).hasNextPage() ? 1 : 0;
        // For example, pages of 5 and 3 entries whose last page reports more give 9.
        for (final DbxPage page : mPages) {
            next += page.mEntries.size();
        }
        return next;
    }

    public interface RevalidationListener {
        /**
         * Dataset is valid.
         */
        void onValid(DbxEntryPager pager);

        /**
         * Dataset is invalid.
         */
        void onInvalid(DbxEntryPager pager);
    }

    /**
     * A single page of entries.
     */
    public static class DbxPage {
        /**
         * On a list page this is the server cursor; on a search page it is the next start offset
         * as text.
         */
        private final String mCursor;
        private final List<DbxEntry> mEntries;
        private final DbxEntryPager mParent;
        /**
         * True when the page carried any file, folder or deleted entry; update uses it to decide
         * whether to append the page.
         */
        private final boolean mUpdatedPages;
        private boolean mSearchResult;
        private boolean mHasMore;

        DbxPage(final DbxEntryPager parent, final JSONObject root) {
            this(parent, root, false);
        }

        DbxPage(final DbxEntryPager parent, final JSONObject root, boolean isSearchResult) {
            mSearchResult = isSearchResult;
            mParent = parent;
            // Search responses hold "matches" instead of "entries". A missing array is treated as
            // empty, which gives a page with no entries.
            JSONArray entries = root.optJSONArray("entries");
            if (isSearchResult) entries = root.optJSONArray("matches");
            if (entries == null) entries = new JSONArray();
            if (!isSearchResult) {
                mHasMore = root.getBoolean("has_more");
                mCursor = root.getString("cursor");
            } else {
                // Search pages have no server cursor, so the next offset is stored instead: start
                // 20 with 10 matches gives "30".
                mCursor = "" + (entries.length() + root.getInt("start"));
                mHasMore = root.getBoolean("more");
            }
            final List<DbxEntry> tmpList = new ArrayList<>();
            boolean updatedPages = false;
            boolean valid = false;
            for (int i = 0; i < entries.length(); ++i) {
                JSONObject object = entries.getJSONObject(i);
                if (isSearchResult) {
                    // Each search match wraps its entry under "metadata".
                    object = object.getJSONObject("metadata");
                }
                final DbxEntry.Tag tag = DbxEntry.Tag.fromText(object.getString(".tag"));
                final String path = object.getString("path_lower");
                switch (tag) {
                    case File:
                        updatedPages = true;
                        tmpList.add(new DbxEntry.DbxFile(object));
                        // The file is added to the new page. If an older entry with the same path
                        // is cached, that entry is removed and the page counts as valid for the
                        // listener.
                        if (parent.getPathLower(path) == null) {
                            break;
                        }
                        parent.removePathLower(path);
                        valid = true;
                        break;
                    case Folder:
                        updatedPages = true;
                        tmpList.add(new DbxEntry.DbxFolder(parent.mSession, object));
                        if (parent.getPathLower(path) == null) {
                            break;
                        }
                        parent.removePathLower(path);
                        valid = true;
                        break;
                    // A deletion only removes the cached entry; nothing is added to the page.
                    case Deleted:
                        updatedPages = true;
                        parent.removePathLower(path);
                        valid = true;
                        break;
                    // Metadata, and any tag with no case here, leaves both the page and the cache
                    // untouched.
                    case Metadata:
                        break;
                }
            }
            mUpdatedPages = updatedPages;
            // The listener fires at most once per page, after all entries are processed, and only
            // if some cached entry was replaced or removed.
            if (valid) {
                parent.notifyDatasetValid();
            }
            mEntries = tmpList;
        }

        public boolean isSearchResult() {
            return mSearchResult;
        }

        JSONObject toJson() {
            final JSONObject root = new JSONObject();
            root.put("cursor", mCursor);
            // toJson always writes the list-page keys. A search page saved and then restored
            // through fromJson therefore comes back as a list page whose cursor is the stored
            // offset.
            root.put("has_more", mHasMore);
            final JSONArray entries = new JSONArray();
            root.put("entries", entries);
            for (final DbxEntry entry : mEntries) {
                entries.put(entry.toJson());
            }

            return root;
        }

        public List<DbxEntry> getEntries() {
            // Callers get a read-only view; removals go through the parent's removePathLower.
            return Collections.unmodifiableList(mEntries);
        }

        /**
         * Returns true if this page is followed by another page in the parent's cached list
         * or the server reported more entries.
         */
        private boolean hasNextPage() {
            // indexOf matches by identity here because DbxPage does not override equals.
            return mHasMore || mParent.mPages.indexOf(this) < mParent.mPages.size() - 1;
        }

        private String getCursor() {
            return mCursor;
        }
    }
}
