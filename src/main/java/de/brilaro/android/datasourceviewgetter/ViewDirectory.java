/*
 * Renders a folder as a tile: a 9-patch folder frame around preview icons of some of the folder's
 * entries, with an optional round badge showing a selection count. setImagesByFolder cancels the
 * previous load, installs a fresh cancellation flag and submits setImagesWorker to the shared
 * listing executor. The worker first tries the folder's cached representative ids
 * (GetRepresentatives), then falls back to listing the folder (AccquireListing), from the cache
 * iterator if one is present, else with a live query. The result is handed through main.run to
 * setNewEntries, which rebuilds the icons, while UpdateCache writes the chosen ids back to the
 * cache on its own executor. Selection badges are rendered in the background and ordered by a
 * shared sequence counter so that stale renders are dropped.
 */
package de.brilaro.android.datasourceviewgetter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.views.ViewIcosText;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.RefObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.implementations.DataSourceCache;

public class ViewDirectory extends ViewIcosText {
    /**
     * Reference densities with the border thickness of the folder 9-patch at that density.
     * choose9PatchResolution picks the nearest entry and scales it. For example, at 320 dpi the
     * distances are 200 and 80, so the 240 entry wins with scale 320/240, and its top border of 21
     * becomes 28 px.
     */
    private final static _9PatchBorders[] s9PatchBorders = {new _9PatchBorders(120, new Rect(2, 10, 2, 2)), new _9PatchBorders(240, new Rect(5, 21, 5, 5))};

    /**
     * Fill color of the selection badge circle, read once from resources.
     */
    private final int mSelectionCounterColor;
    /**
     * A null filter makes acceptDTO accept every entry, and both listing paths then skip their
     * filter checks.
     */
    private final DTMimeType.MimeType.Filter mMimeTypeFilter;
    private final IDataSourceViewGetter<?, ?, ?, ViewImage2, ?, ?, ?> mViewGetter;
    private Drawable mBackground;
    /**
     * Shared by all instances and built by the first constructor that finds them null. createIco
     * copies them for each icon so that no two views share one bitmap object.
     */
    private static Bitmap mBitmapIconRegular;
    private static Bitmap mBitmapIconFolder;

    /**
     * Shared by all instances. Every folder listing job from setImagesByFolder runs here.
     */
    static ForkedExecutorService sListingExecutor = new ForkedExecutorService(4, ThreadUtils.getUppermostThreadGroup());
    /**
     * Receives the UpdateCache write-back after each successful listing, separately from the
     * listing pool.
     */
    static ForkedExecutorService sCacher = new ForkedExecutorService(1, ThreadUtils.getUppermostThreadGroup());
    private ListeningExecutorService mVideoExecutorService;
    /**
     * The amount entries which will be gathered for this item
     */
    private int mCountOfPreviews = 1;

    /**
     * Replaced as a whole by setNewEntries, and read by index in createIco. An empty list makes
     * createIco show the plain folder icon.
     */
    private List<DTO> mEntries = new ArrayList<>();
    /**
     * Handle of the latest listing job. setImagesByFolder cancels it before submitting the next
     * one.
     */
    Future mSetter;
    /**
     * Cancellation flag of the current load. Each new load sets the old flag to true and installs
     * a fresh one, so callbacks still holding the old flag return without touching the view.
     */
    private AtomicBoolean mLock4Main = new AtomicBoolean();

    public ViewDirectory(Context context, DataSourcePool dsp, DTMimeType.MimeType.Filter filter, ListeningExecutorService videoExecutorService, IDataSourceViewGetter viewGetter) {
        super(context, 1);
        // Field initializers have already run at this point, so this overwrites the unscaled
        // RECT_* defaults. It must come before setExtraPadding below, which adds RECT_TOP and
        // RECT_BOTTOM to the padding.
        choose9PatchResolution(context);
        mMimeTypeFilter = filter;
        mVideoExecutorService = videoExecutorService;
        mViewGetter = viewGetter;
        // Built once per process; later instances reuse the existing bitmaps.
        if (mBitmapIconFolder == null) {
            mBitmapIconFolder = Utils.colorBitmapInFolder(context, de.brilaro.android.filepicker.R.drawable.ic_folder_white_48dp);
        }
        if (mBitmapIconRegular == null) {
            mBitmapIconRegular = Utils.colorBitmapInFolder(context, de.brilaro.android.filepicker.R.drawable.ic_insert_drive_file_white_48dp);
        }

        // add a 9-patch background
        mBackground = context.getResources().getDrawable(de.brilaro.android.filepicker.R.drawable.ic_folder_stretch_48dp);
        // mBackground is set at this point, so the top and bottom padding become the scaled
        // 9-patch borders.
        setExtraPadding(0, 0, 0, 0);

        setTextPadding(UIProperties.dipToPix(2), 0, UIProperties.dipToPix(2), 0);

        // Without this the view may skip onDraw, and the folder background would never be painted.
        setWillNotDraw(false);
        mSelectionCounterColor = context.getResources().getColor(de.brilaro.android.filepicker.R.color.filepicker_selection_counter_color);
    }

    /**
     * Pairs a density in dpi with the unscaled border rectangle of the background 9-patch at that
     * density.
     */
    static class _9PatchBorders {
        int dpi;
        Rect borders;

        public _9PatchBorders(int dpi, Rect borders) {
            this.dpi = dpi;
            this.borders = borders;
        }
    }

    /**
     * Index into s9PatchBorders chosen by choose9PatchResolution; it stays 0 until that method
     * runs.
     */
    int _9PatchResolution = 0;

    /**
     * Chooses the table entry whose dpi is closest to the display density and scales its borders
     * into the RECT_* fields.
     */
    void choose9PatchResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int diff = Integer.MAX_VALUE;
        int index = -1;
        // Runs from the last entry down; the first pass only seeds index and diff.
        for (int i = s9PatchBorders.length - 1; i >= 0; i--) {
            if (index < 0) {
                index = i;
                diff = Math.abs(s9PatchBorders[i].dpi - metrics.densityDpi);

            } else {
                int loc_diff = Math.abs(s9PatchBorders[i].dpi - metrics.densityDpi);
                if (loc_diff < diff) {
                    index = i;
                    diff = loc_diff;
                } else if (loc_diff == diff) {
                    /* choose the highest */
                    if (s9PatchBorders[i].dpi > s9PatchBorders[index].dpi) {
                        index = i;
                        diff = loc_diff;

                    }
                }
            }
        }
        _9PatchResolution = index;
        // Ratio of the real density to the chosen reference density, used to stretch or shrink the
        // border sizes.
        float scaleFactor = metrics.densityDpi * 1.0f / s9PatchBorders[_9PatchResolution].dpi;
        // The cast truncates, so a scaled border of 6.67 px becomes 6.
        RECT_TOP = (int) (s9PatchBorders[_9PatchResolution].borders.top * scaleFactor);
        RECT_LEFT = (int) (s9PatchBorders[_9PatchResolution].borders.left * scaleFactor);
        RECT_RIGHT = (int) (s9PatchBorders[_9PatchResolution].borders.right * scaleFactor);
        RECT_BOTTOM = (int) (s9PatchBorders[_9PatchResolution].borders.bottom * scaleFactor);
    }

    /**
     * Unscaled 120 dpi borders; they apply only until the constructor calls
     * choose9PatchResolution.
     */
    private int RECT_TOP = s9PatchBorders[0].borders.top;
    private int RECT_LEFT = s9PatchBorders[0].borders.left;
    private int RECT_RIGHT = s9PatchBorders[0].borders.right;

    private int RECT_BOTTOM = s9PatchBorders[0].borders.bottom;


    /**
     * Hint: ensure to request a new layout on the parents afterwards
     */
    public void removeBackground() {
        // With no background, setExtraPadding no longer adds the border thickness, so the padding
        // shrinks to the given values.
        mBackground = null;
        setExtraPadding(0, 0, 0, 0);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The icon rectangle is only valid after the superclass has laid out its children.
        super.onLayout(changed, l, t, r, b);
        Rect iconRect = getIconRect();
        if (iconRect != null) {
            if (mBackground != null) {
                // Grows the frame beyond the icon by the scaled borders, so the 9-patch edges
                // surround the icon instead of covering it.
                mBackground.setBounds(iconRect.left - RECT_LEFT, iconRect.top - RECT_TOP, iconRect.right + RECT_RIGHT, iconRect.bottom + RECT_BOTTOM);
            }
            // The badge is a square of one fifth of the smaller side, hanging off the icon's top
            // right corner. For a 100x150 view dim is 20, so the box starts 5 px left of the
            // icon's right edge and 15 px above its top, clamped to the view.
            int dim = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 5;
            int boxLeft = iconRect.right - dim / 4;
            int boxTop = iconRect.top - 3 * dim / 4;
            if (boxLeft + dim > getMeasuredWidth()) {
                boxLeft = getMeasuredWidth() - dim;
            }
            if (boxTop < 0) {
                boxTop = 0;
            }
            // mDstSelection is the inherited destination rectangle where the selection bitmap is
            // drawn.
            mDstSelection.set(boxLeft, boxTop, boxLeft + dim, boxTop + dim);
        }
    }

    @Override
    protected void onMeasure(int wmtrspec, int hmtrspec) {
        super.onMeasure(wmtrspec, hmtrspec);
    }

    /**
     * Sets the paddings, extended by the background borders if a background is set.
     */
    public void setExtraPadding(int left, int top, int right, int bottom) {
        // The border extras go only to top and bottom; left and right stay as given.
        if (mBackground != null) {
            super.setPadding(left, top + RECT_TOP, right, bottom + RECT_BOTTOM);
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted after super.onDraw, within the bounds set in onLayout.
        super.onDraw(canvas);
        if (mBackground != null) {
            mBackground.draw(canvas);
        }
    }

    @Override
    protected View createIco(int index) {
        // With no entries the tile still shows one icon: a plain folder.
        if (mEntries.size() == 0) {
            // just return the empty folder
            ViewImage2 view = new ViewImage2(getContext());
            view.setImage(mBitmapIconFolder.copy(mBitmapIconFolder.getConfig(), false));
            return view;
        }

        DTO dto = mEntries.get(index);
        // The view type derived from the DTO decides which icon is built.
        IDataSourceViewGetter.ViewType viewType = Utils.getItemViewTypeEnum(dto);
        switch (viewType) {
            case Folder: {
                ViewImage2 view = new ViewImage2(getContext());
                view.setImage(mBitmapIconFolder.copy(mBitmapIconFolder.getConfig(), false));
                return view;
            }
            case Video: {
                // Video previews are created by the view getter and use the shared video executor
                // passed to the constructor.
                return mViewGetter.getViewVideo(index, dto, null, this, false, mVideoExecutorService, null);
            }
            case Image: {
                // Image previews have their info button and checkbox disabled and fill the slot,
                // so they work as a small thumbnail.
                ViewImage2 image = mViewGetter.getViewImage(index, DTOContainer.CreateOk(dto), null, this, false, null);
                image.setInfoButtonEnabled(false);
                image.setSelectionCheckboxStyle(false);
                image.setScaleTypeFitOutside();
                return image;
            }
            // Any other type gets the generic file icon.
            default: {
                ViewImage2 view = new ViewImage2(getContext());
                view.setImage(mBitmapIconRegular.copy(mBitmapIconRegular.getConfig(), false));
                return view;
            }
        }
    }

    /**
     * Uses the stored mime type when present. Otherwise it guesses from the display name, falling
     * back to the last segment of the id, so an entry named a.jpg without a stored type is guessed
     * from that name.
     */
    private static DTMimeType.MimeType getMimeType(DTO entry) {
        Result<DTMimeType.MimeType, ?> rMimeType = entry.get(DTMimeType.class);
        DTMimeType.MimeType mimeType = null;
        if (rMimeType.isOk()) {
            mimeType = rMimeType.get();
        } else {
            String guessString = entry.get(DTDisplayName.class, entry.get(DTId.class).get().getLastSegment());
            mimeType = DTMimeType.MimeType.guess(guessString);
        }
        return mimeType;
    }

    /**
     * Accepts everything when no filter is set, and rejects entries whose mime type cannot be
     * resolved at all.
     */
    private boolean acceptDTO(DTO dto) {
        if (mMimeTypeFilter == null) {
            return true;
        }
        DTMimeType.MimeType mimeType = getMimeType(dto);
        if (mimeType == null) {
            return false;
        }
        return mMimeTypeFilter.apply(mimeType);
    }


    @SuppressLint("Assert")
    public synchronized void setImagesByFolder(final DataSourcePool dsp, final Id folder) {
        // Cancels the running listing with interruption before the new one starts.
        if (mSetter != null) {
            mSetter.cancel(true);
        }
        // The callbacks check this flag while holding its monitor. Setting it under the same
        // monitor waits for any callback in progress and makes every later one return early.
        synchronized (mLock4Main) {
            mLock4Main.set(true);
        }
        final AtomicBoolean isCancelled = new AtomicBoolean();
        // The new flag belongs to this load only; the worker and its callbacks capture it.
        mLock4Main = isCancelled;
        // The loading state shows at once, before the background job starts.
        setStateLoading();
        mSetter = sListingExecutor.submit(() -> {
            setImagesWorker(isCancelled, dsp, folder);
        });
    }

    /**
     * Runs on sListingExecutor. It resolves the data source, fetches the preview entries and hands
     * the outcome to the main-side callbacks.
     */
    void setImagesWorker(final AtomicBoolean isCancelled, final DataSourcePool dsp, final Id folder) {
        // run at background
        final Optional<DataSource> oDS = dsp.getDataSource(folder);
        if (!oDS.isPresent()) {
            // A folder id that no pool source claims ends the load with an error state.
            setStateError(new Err(null, "Can't find source for id: " + folder));
            return;
        }

        try {
            final RefObject<DTO> usedDto = new RefObject<>();
            Result<List<DTO>, ?> r = new GetRepresentatives(dsp, folder, usedDto, oDS).apply();
            if (r.isOk()) {
                // An ok result implies usedDto was set, because GetRepresentatives fills it before
                // any successful return.
                sCacher.submit(new UpdateCache(usedDto, r));
                main.run(() -> setNewEntries(isCancelled, r.get()));
            } else {
                main.run(() -> {
                    // The same monitor as setNewEntries, so an error from a cancelled load never
                    // overwrites the newer one.
                    synchronized (isCancelled) {
                        if (isCancelled.get()) {
                            return;
                        }
                        setStateError((Err) r.getErr());
                    }
                });
            }

        } catch (SwitchingException e) {
            // can't occur here
        }
    }

    /**
     * Fast path: builds the preview list from the folder's stored representative ids. It falls
     * back to AccquireListing when those ids are missing or the filter rejected too many of them.
     */
    private class GetRepresentatives implements UIStates.Function0<Result<List<DTO>, ?>> {
        private final DataSourcePool dsp;
        private final Id folder;
        private final Optional<DataSource> oDS;
        private final RefObject<DTO> usedDto;

        public GetRepresentatives(DataSourcePool dsp, Id folder, RefObject<DTO> usedDto, Optional<DataSource> oDS) {
            this.dsp = dsp;
            this.folder = folder;
            this.usedDto = usedDto;
            this.oDS = oDS;
        }

        @Override
        public Result<List<DTO>, ?> apply() throws SwitchingException {
            // Loads the folder's own DTO. A failure here ends the lookup with that error, and
            // usedDto stays unset.
            Result<DTO, DSErr> rDTO = DS.get(dsp, folder);
            if (rDTO.hasErr()) {
                return Result.err(rDTO.getErr());
            }
            // Kept for UpdateCache, which clones this DTO with new representatives.
            usedDto.set(rDTO.get());
            Result<List<Id>, ?> r = rDTO.get().get(DTRepresentatives.class);
            if (r.isOk()) {
                // we may have enough cached
                final int count = Math.min(r.get().size(), mCountOfPreviews);

                ArrayList<DTO> dtos = new ArrayList<>(count);
                // Becomes false once the filter rejects a representative. Failed lookups do not
                // clear it and are simply skipped.
                boolean allowCaching = true;
                for (int i = 0; i < count; i++) {
                    Result<DTO, DSErr> rEntry = DS.get(dsp, r.get().get(i));
                    if (rEntry.isOk()) {
                        // Directories bypass the mime filter and are always kept.
                        if (rEntry.get().get(DTEntryType.class).get() != DTEntryType.EntryType.Directory) {
                            if (mMimeTypeFilter != null) {
                                if (!acceptDTO(rEntry.get())) {
                                    allowCaching = false;
                                    continue;
                                }
                            }
                        }
                        dtos.add(rEntry.get());
                    }
                }
                // Returns when nothing was rejected, or when enough entries survived. With one
                // preview and its only id rejected, dtos is empty and allowCaching false, so the
                // folder is listed instead. An empty id list returns an empty result right here.
                if (allowCaching || dtos.size() >= mCountOfPreviews) {
                    return Result.ok(dtos);
                }
            }

            // the cached representatives are missing or not sufficient, so list the folder
            boolean cacheAvailable = dsp.getCache().isPresent();
            DataSource ds = oDS.get();
            // Runs the listing inside a transaction of the data source with isolation level None.
            return ds.execute(DataSource.IsolationLevel.None, new AccquireListing(folder, dsp, ds, cacheAvailable));
        }
    }

    /**
     * Lists the folder's children and keeps up to mCountOfPreviews non-directory entries that pass
     * the filter. The cached iterator is tried first, then a live query.
     */
    private class AccquireListing implements Function<Result<List<DTO>, DSErr>, DataSourceTransaction> {
        private final Id folder;
        private final DataSourcePool dsp;
        private final DataSource ds;
        private final boolean useCache;

        public AccquireListing(Id folder, DataSourcePool dsp, DataSource ds, boolean useCache) {
            this.folder = folder;
            this.dsp = dsp;
            this.ds = ds;
            this.useCache = useCache;
        }

        @NotNull
        @Override
        public Result<List<DTO>, DSErr> apply(@NotNull DataSourceTransaction tx) {
            // Query for all children of the folder with every field projected. The same query
            // object serves as the key for the cache lookup and the cache store.
            DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), folder);
            // Reads the iterator one step at a time until it fails, runs out or enough previews
            // are collected.
            Function<Result<List<DTO>, DSErr>, Iterator<DTO>> iterateDTO = dsIterator -> {
                List<DTO> dtos = new ArrayList<DTO>();
                Result<Long, DSErr> rAmount;
                DTO lastFolder = null;
                // A move that returns an error or 0 steps ends the scan.
                while ((rAmount = dsIterator.move(1)).isOk() && rAmount.get() > 0) {
                    final Result<DTO, DSErr> rEntry = dsIterator.getCurrent();
                    if (rEntry.isOk()) {
                        // Remembers the latest directory seen, so a folder without matching files
                        // can still show a subfolder to navigate into.
                        if (rEntry.get().get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                            // an empty folder results in an empty list, we would like to show at least the last directory
                            // to navigate then deeper
                            lastFolder = rEntry.get();
                        }

                        // ignore directories
                        if (rEntry.get().get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                            continue;
                        }
                        // also ignore other elements not matching the filter
                        if (mMimeTypeFilter != null) {
                            if (!acceptDTO(rEntry.get())) {
                                continue;
                            }
                        }
                        if (rEntry.hasErr()) {
                        } else {
                            dtos.add(rEntry.get());
                        }
                    }
                    // Stops as soon as the preview quota is met, leaving the rest of the iterator
                    // unread.
                    if (dtos.size() >= mCountOfPreviews) {
                        break;

                    }
                }
                // The directory is added only when files fell short of the quota.
                if (dtos.size() < mCountOfPreviews && lastFolder != null) {
                    dtos.add(lastFolder);
                }

                if (dsp.getCache().isPresent()) {
                    // The same iterator is passed to DataSourceCache.putIterator in a background
                    // task, so the listing is cached for later calls.
                    Task.create(Exec.inBackground(), () -> DataSourceCache.putIterator(dsp.getCache().get(), ds, query, dsIterator));

                }
                return Result.ok(dtos);
            };

            Result<List<DTO>, DSErr> rDtos = null;
            // Only a revalidated cache iterator that yields at least one entry is used. An empty
            // cache result falls through to the live query.
            if (useCache) {
                // first lets try the cache if available
                Result<Iterator<DTO>, DSErr> rIterator = DataSourceCache.getIterator(dsp.getCache().get(), ds, query);
                if (rIterator.isOk()) {
                    Result<Iterator<DTO>, DSErr> rRevalidated = rIterator.get().revalidate();
                    if (rRevalidated.isOk()) {
                        rDtos = iterateDTO.apply(rRevalidated.get());
                        if (rDtos.isOk() && (rDtos.get().size() > 0)) {
                            return rDtos;
                        }
                    }
                }
            }
            // cache was not enough
            return DS.query(ds, query, iterateDTO);
        }
    }

    /**
     * Runs via main.run and holds the cancellation monitor throughout, so setImagesByFolder cannot
     * mark this load cancelled halfway through a rebuild.
     */
    private void setNewEntries(AtomicBoolean cancelled, List<DTO> entries) {
        synchronized (cancelled) {
            if (cancelled.get()) {
                return;
            }
            // The list must be in place before the icons are built, because createIco reads it by
            // index.
            mEntries = entries;
            boolean ok = true;
            // Old icons are cleared first, then one createNextIco call is made per entry.
            clearrAllIcons();
            for (DTO entry : entries) {
                // check potentially changed state on other thread
                if (cancelled.get()) {
                    return;
                }
                try {
                    createNextIco();
                } catch (Throwable t) {
                    // The first failing icon sets the error state and stops the loop; the ok state
                    // is then never set.
                    setStateError(new Err(this, "Can't create ico for: " + entry.get(DTId.class).get().toString(), t));
                    ok = false;
                    break;
                }
            }
            if (ok) {
                setStateOk();
            }
            // The layout refresh is queued separately and checks the same flag again before it
            // acts.
            main.run(() -> refreshLayout(cancelled));
        }
    }

    /**
     * Does nothing when detached, because it casts the parent to View and relayouts it.
     */
    private void refreshLayout(AtomicBoolean cancelled) {
        synchronized (cancelled) {
            if (cancelled.get()) {
                return;
            }
            if (getParent() != null) {
                View parent = (View) getParent();
                // forceLayout together with the parent's requestLayout makes the new icon count
                // change the measured size up the tree.
                forceLayout();
                requestLayout();
                invalidate();
                parent.requestLayout();
            }
        }
    }

    /**
     * Writes the ids of the shown entries into the folder's cached DTO as representatives, so a
     * later GetRepresentatives can skip the listing.
     */
    private static class UpdateCache implements Runnable {
        private final RefObject<DTO> usedDto;
        private final Result<List<DTO>, ?> newEntries;

        public UpdateCache(RefObject<DTO> usedDto, Result<List<DTO>, ?> newEntries) {
            this.usedDto = usedDto;
            this.newEntries = newEntries;
        }

        @Override
        public void run() {
            // create the cache
            DTO src = usedDto.get();
            // Folders that already have representatives are left untouched, so this write happens
            // at most once until the entry changes.
            if (src.get(DTRepresentatives.class, null) == null) {
                ArrayList<Id> ids = new ArrayList<Id>(newEntries.get().size());
                for (DTO dto : newEntries.get()) {
                    ids.add(dto.get(DTId.class, null));
                }
                // Builds a copy of the folder DTO with the representatives field added; the source
                // DTO is not modified.
                final DTO cloned = DTOBuilder.define(src).put(DTRepresentatives.class, new DTRepresentatives(ids)).create();
                // Errors from the cache store are only logged.
                DataSourceCache.putDTO(VFS.getCache(), cloned).logErr();
            }
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    @Override
    protected synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Sequence of badge requests, starting at Integer.MIN_VALUE. Each request increments it, and
     * any render whose sequence is lower when it finishes is discarded.
     */
    final AtomicInteger mSetSelectionCounter = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Last requested badge count; an equal repeated request is ignored.
     */
    AtomicInteger mCurrentSelectionCount = new AtomicInteger(0);

    /**
     * Increments and returns the sequence number to avoid bitmap racings
     */
    public int nextSequence() {
        // Callers get a fresh sequence number. Any badge render started earlier then finds itself
        // outdated and is dropped.
        return mSetSelectionCounter.incrementAndGet();
    }

    public int currentSequence() {
        return mSetSelectionCounter.get();
    }

    public int getSelectionCount() {
        return mCurrentSelectionCount.get();
    }

    /**
     * Counts of zero or less remove the badge; positive counts render a new badge bitmap in the
     * background.
     */
    public void setSelectionCount(final int selectionCount) {
        if (selectionCount <= 0) {
            // special case: just remove the selection bitmap
            final int sequence = mSetSelectionCounter.incrementAndGet();
            mCurrentSelectionCount.set(0);
            Task.create(Exec.inMain(), () -> {
                // Only the latest request may clear the badge; an older clear is dropped after a
                // newer call.
                if (sequence != mSetSelectionCounter.get()) {
                    return Result.none();
                }
                mCurrentSelectionCount.set(0);
                setBitmapSelection(null);
                invalidate();
                return Result.none();
            });

            return;
        }


        // getAndSet stores the new count and returns the previous one. An
        // unchanged count returns without rendering again or taking a sequence.
        if (mCurrentSelectionCount.getAndSet(selectionCount) == selectionCount) {
            // same value
            return;
        }

        /** Reserve a sequence number. Results arriving with an outdated sequence are discarded as interrupted.
         */
        final int sequence = mSetSelectionCounter.incrementAndGet();

        // Renders the badge off the main thread; the result is applied in whenDone on main.
        Task.<Bitmap>create(Exec.inBackground(), () -> {
            // check sequence
            if (sequence < mSetSelectionCounter.get()) {
                // Skips the drawing when a newer request already exists.
                return Result.<Bitmap, AsyncErr>err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            {
                // The badge is 24 dp square; text starts at 18 dp and shrinks in the loop below.
                final int size = UIProperties.dipToPix(24);
                int textSize = UIProperties.dipToPix(18);
                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
                // Transparent start, so only the filled circle and the digits are visible.
                bmp.eraseColor(0x0);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(bmp);
                paint.setColor(mSelectionCounterColor);
                paint.setStyle(Paint.Style.FILL);
                // A full 360 degree filled arc, which draws the circle.
                canvas.drawArc(new RectF(0, 0, size, size), 0, 360, true, paint);
                paint.setColor(Color.WHITE);
                String text = selectionCount + "";
                paint.setTextSize(textSize);
                Rect textRect = new Rect();

                // Inner radius used for the fit test, 4 px inside the badge edge.
                int radius = (size >> 1) - 4;
                int leftPad;
                int topPad;
                int dx;
                int dy;

                // shrink the text until it fits into the circle
                do {
                    // Shrinks by 4 px before the first measurement, so even the first try is
                    // smaller than the starting size.
                    textSize -= 4;
                    paint.setTextSize(textSize);
                    paint.getTextBounds(text, 0, text.length(), textRect);
                    // Swaps top and bottom so that bottom holds the height above the baseline and
                    // top the part below it.
                    int tmp = textRect.bottom;
                    textRect.bottom = -textRect.top;
                    textRect.top = tmp;

                    // Padding that centers the measured text in the badge.
                    leftPad = (size - textRect.width()) / 2;
                    topPad = (size - textRect.height()) / 2;

                    dx = leftPad - radius;
                    dy = topPad - radius;
                } while (dx * dx + dy * dy >= radius * radius);
                // Moves the bounds to their centered position; bottom then serves as the baseline.
                textRect.left += leftPad;
                textRect.right += leftPad;
                textRect.bottom += topPad;
                textRect.top += topPad;
                float textWidth = paint.measureText(text);
                paint.setTextAlign(Paint.Align.LEFT);
                // Horizontal centering uses measureText, which gives the advance width of the
                // digits.
                canvas.drawText(text, (size - textWidth) / 2f, textRect.bottom, paint);
                return Result.<Bitmap, AsyncErr>ok(bmp);
            }
        }).whenDone(Exec.inMain(), (Result<Bitmap, AsyncErr> res) -> {
            // check sequence
            if (sequence < mSetSelectionCounter.get()) {
                // A render that finished after a newer request is discarded before it reaches the
                // view.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            if (res.hasErr()) {
                return res;
            }
            // Installs the badge, then schedules a redraw.
            setBitmapSelection(res.get());
            postInvalidate();
            return res;
        });
    }

    /**
     * Every runnable posted to this view goes through main.run, and true is returned without
     * checking whether it was queued.
     */
    @Override
    public boolean post(final Runnable action) {
        // always commit to main
        main.run(action);
        return true;
    }
}
