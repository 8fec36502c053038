/*
 * Shows the user's selected photos, lets sliders pick a photobook page count, and reduces the
 * selection to a fitting subset, graying out photos left out. setModel loads the article and its
 * default images per page, estimates the page count, configures the sliders, starts a price
 * calculation and starts the reduction. The reducer runs CWAssistant.filter off the main thread
 * and hands its result to setFiles, which publishes a new DerivedData and rebuilds the photo list
 * on the main thread. Background jobs run inside one thread group, and mLoaded holds them back
 * until the layout is inflated.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.i18n.Money;
import de.brilaro.cwassistant.jni.CWAssistant;
import de.brilaro.cwassistant.jni.CWAssistantLib;
import de.brilaro.cwassistant.jni.CWAssistantResult;
import de.brilaro.cwassistant.support.BitmapProvider;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.Collections;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * This is the implementation for reducing the selected images to a certain amount for the
 * photobook.
 */

public class ViewReducePhotos extends LoadingFrame {
    static {
        // Runs once at class initialization, so the library is loaded before any
        // CWAssistant.filter call made by this view.
        CWAssistantLib.load();
    }

    /**
     * Called on the main thread from setFiles with the newly reduced photo list, before the list
     * view is rebuilt.
     */
    interface OnNewFiles {
        void onNewFiles(List<Id> files);
    }


    /**
     * Snapshot of the computed state; setFiles and page-count changes store a fresh copy in mData
     * instead of editing the current one, so a reader holding an older reference keeps consistent
     * values.
     */
    static class DerivedData {
        /** the current set of selected photos */
        List<Id> reducedPhotos = new ArrayList<>();
        /**
         * Can be null, which the copy constructor preserves.
         */
        List<Id> coverPhotos = new ArrayList<>();
        float defaultImagesPerPage;
        Article article;
        int numPages;

        /**
         * The lists are copied shallowly and the article is shared, so a copy's list fields can be
         * replaced without touching the original snapshot.
         */
        DerivedData(DerivedData data) {
            reducedPhotos = new ArrayList<>(data.reducedPhotos);
            coverPhotos = data.coverPhotos != null ? new ArrayList<>(data.coverPhotos) : null;
            defaultImagesPerPage = data.defaultImagesPerPage;
            article = data.article;
            numPages = data.numPages;
        }

        DerivedData() {

        }
    }

    /**
     * Signaled once init has inflated the layout; background threads await it, and then()
     * callbacks go through main::runNow.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    ViewGroup mContent;
    ViewPhotoReductionSliders mSliders;
    Thread mSetFiles;
    Thread mReducer;
    LoadingFrame mSelectionFrame;
    IViewFileList mViewFileList;
    FileList mFileList;
    /**
     * Parent group for all worker threads, so onDetachedFromWindow can interrupt them with a
     * single call.
     */
    ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), ViewReducePhotos.class.getName());
    DerivedData mData = new DerivedData();
    Thread mPriceCalc;
    InfoAssistent mModel;
    Thread mSetter;
    /**
     * Incremented by each setFiles call; the main-thread rebuild compares against it and drops
     * results from calls that have since been overtaken.
     */
    AtomicInteger mSetFilesSeq = new AtomicInteger();
    protected Runnable mOnClickNext;

    OnNewFiles mOnNewFiles;

    public ViewReducePhotos(@NonNull Context context) {
        this(context, null);
    }

    public ViewReducePhotos(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewReducePhotos(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Listeners are attached to the sliders before mLoaded is signaled, so code waiting on mLoaded
     * always finds mSelectionFrame and mSliders set.
     */
    protected void init() {
        UIController.asyncViewInit(() -> {
            mContent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_reduce_photos, this, false);
            mSelectionFrame = mContent.findViewById(R.id.selection_frame);
            mSliders = mContent.findViewById(R.id.sliders);
            mSliders.setOnConfigChanged(this::onSlidersNewConfig);
            mSliders.setOnClickActionButton(this::onClickNext);
            main.run(() -> switchToView(mContent,null));
            mLoaded.signal();
        });
    }

    public void onLoad(Runnable customerReady) {
        mLoaded.then(customerReady);
    }

    /**
     * The sliders exist only after inflation, so the handler is attached once mLoaded fires.
     */
    public void setOnClickDisclaimer(Runnable r) {
        mLoaded.then(() -> {
            mSliders.setOnClickDisclaimer(r);
        });
    }

    /**
     * Clamps to the article's page range, then rounds up to a valid step; requires mData.article
     * to be set. Example with min 24, max 96, step 2: 31.5 gives clip 7.5, ceil(3.75) = 4, result
     * 32; 20 gives 24; 100 gives 96.
     */
    public int snapToValidPageCount(float computedNumPages) {
        DerivedData data = mData;

        // clip
        if (computedNumPages < data.article.getMinPages()) {
            return data.article.getMinPages();
        }
        if (computedNumPages > data.article.getMaxPages()) {
            return data.article.getMaxPages();
        }

        // round up to the next valid page step
        float clip = computedNumPages - data.article.getMinPages();
        int stepCount = (int) Math.ceil(clip / data.article.getPageStep());
        return data.article.getMinPages() + (stepCount * data.article.getPageStep());
    }

    /**
     * Only stores the model and schedules the work under the lock; the loading runs on the mSetter
     * thread after mLoaded fires. A missing article ends that thread with a RuntimeException, and
     * an interrupt just stops it.
     */
    public synchronized void setModel(InfoAssistent model) {
        mModel = model;
        mSetter = ThreadUtils.switchThread(mThreads, mSetter, () -> {
            try {
                mLoaded.await();
                DerivedData data = new DerivedData();
                CWResources res = AbsApplicationCewe.getCeweResources(ViewReducePhotos.this.getContext());
                // estimate the page count from the default images per page value

                int estimatedPageCount;
                int maxSelectable;
                int minPages;
                try {
                    data.article = res.getArticleProvider().getArticleById(model.getIdArticle());
                    data.defaultImagesPerPage = res.getConstructionManualsProvider().getConstructionManualPhotobook(model.getIdArticle()).getDesign().getAssistent().getImagesPerPage().getDefaultImages();

                    // Assigned here because snapToValidPageCount reads the article from mData.
                    mData = data;
                    // Example: 100 selected photos at 4 images per page gives 25.0, which with min
                    // 24 and step 2 snaps to 26.
                    estimatedPageCount = snapToValidPageCount(mModel.getSelectedPhotos().size() / data.defaultImagesPerPage);
                    // A page count already stored in the model, if positive, replaces the
                    // estimate.
                    if (mModel.getNumTotalPages() > 0) {
                        estimatedPageCount = mModel.getNumTotalPages();
                    }
                    // The upper slider limit is the count at one photo per page, snapped; e.g. 100
                    // photos with max 96 gives 96.
                    maxSelectable = snapToValidPageCount(mModel.getSelectedPhotos().size() / ((float) 1));
                    minPages = data.article.getMinPages();
                    data.numPages = estimatedPageCount;

                } catch (EntityNotFoundException e) {
                    throw new RuntimeException(e);
                }

                // Inside the lambda, this is the view itself, so this block shares the monitor of
                // the synchronized methods and cannot interleave with startReducePhotos or
                // setFiles.
                synchronized (this) {
                    mData = data;
                    mSliders.setPageRange(minPages, maxSelectable, data.article.getPageStep());
                    mSliders.setPageCount(estimatedPageCount);
                    updatePriceText(estimatedPageCount);
                    // Target photo count is pages times default images per page, rounded up; e.g.
                    // 26 × 3.5 = 91.
                    startReducePhotos((int) Math.ceil(estimatedPageCount * data.defaultImagesPerPage));
                }
            } catch (InterruptedException e) {

            }
        });
    }

    protected Money computePrice(int pageCount) throws InterruptedException {
        CWResources resources = AbsApplicationCewe.getCeweResources(getContext());
        ArticleProvider articleProvider = resources.getArticleProvider();
        try {
            // Any failure of the price lookup is rethrown unchecked, ending the caller's price
            // thread.
            return UtilPhotobook.computeArticlePrice(articleProvider, mModel.getIdArticle(), pageCount);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setOnClickNext(Runnable r) {
        mOnClickNext = r;
    }

    protected void onClickNext() {
        // Read into a local so a concurrent setOnClickNext(null) between the check and the call
        // cannot cause a NullPointerException.
        Runnable onClickNext = mOnClickNext;
        if (onClickNext != null) {
            onClickNext.run();
        }
    }

    protected void updatePriceText(final int pageCount) {
        // The price is computed on the mPriceCalc thread and only the text update is posted to the
        // main thread; an interrupt leaves the old text shown.
        mPriceCalc = ThreadUtils.switchThread(mThreads, mPriceCalc, () -> {
            try {
                Money newPrice = computePrice(pageCount);
                String text = Formatter.formatMoney(getContext(), newPrice, Asterisks.LEVEL_ONE);
                main.run(() -> mSliders.setPriceText(text));
            } catch (InterruptedException e) {
                // nothing to do here
            }
        });
    }

    /**
     * When the page count changed, the photo count from the sliders is replaced by pages × default
     * images per page, capped at the number of selected photos; e.g. 30 pages × 3.5 = 105, capped
     * to 80 when 80 are selected. The nested lock is on the same monitor and is reentrant.
     */
    protected void onSlidersNewConfig(int numTotalPages, int numTotalPhotos, boolean updateReducer) {
        synchronized (this) {
            DerivedData data;
            boolean numTotalPagesChanged;
            synchronized (this) {
                data = mData;
                numTotalPagesChanged = data.numPages != numTotalPages;
                if (numTotalPagesChanged) {
                    data = new DerivedData(mData);
                    data.numPages = numTotalPages;

                    mData = data;
                    // derive the photo count from the page count, limited to the selected photos
                    numTotalPhotos = (int) Math.ceil(mData.defaultImagesPerPage * numTotalPages);
                    if (numTotalPhotos > mModel.getSelectedPhotos().size()) {
                        numTotalPhotos = mModel.getSelectedPhotos().size();
                    }
                }
            }

            if (updateReducer) {
                // Restarts only when the caller allows it and the current result has a different
                // size, so an unchanged target keeps the existing selection.
                if (data.reducedPhotos.size() != numTotalPhotos) {
                    // restart selection process
                    startReducePhotos(numTotalPhotos);
                }
            }

            if (numTotalPagesChanged) {
                updatePriceText(numTotalPages);
            }
        }
    }

    /**
     * Shows the loading view and disables the action button right away; the button is re-enabled
     * only after a completed reduction, so an interrupted run leaves it disabled. The model is
     * captured now, so a later setModel does not affect this run.
     */
    protected synchronized void startReducePhotos(int numPhotos) {
        mSelectionFrame.switchToLoadingView();
        InfoAssistent model=mModel;

        mSliders.setActionButtonEnabled(false);
        mReducer = ThreadUtils.switchThread(mThreads, mReducer, () -> {
            try {
                // An interrupt during this short pause returns before any filtering work starts.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }

            // Photo ids are passed as strings in the model's selection order.
            String[] photos = new String[model.getSelectedPhotos().size()];
            for (int i = 0; i < photos.length; i++) {
                photos[i] = model.getSelectedPhotos().get(i).toString();
            }
            CWAssistantResult result;
            try {
                BitmapProvider.setDataSourcePool(AbsApplicationCewe.getInstance(ViewReducePhotos.this.getContext()).getVFSPool());
                // Runs the filter with twice the processor count as its thread count, e.g. 8 on a
                // 4-core device; an interrupt ends the job without changing the selection.
                result=UtilDSError.handleErrorsOrInterrupt(this.getContext(),()->CWAssistant.filter(photos, numPhotos, Runtime.getRuntime().availableProcessors() * 2));
            } catch (InterruptedException e) {
                return;
            }
            // Selected and cover strings are parsed back into Ids before publishing them through
            // setFiles.
            List<Id> selected = new ArrayList<>(result.getSelected().size());
            for (String s : result.getSelected())
            {
                selected.add(Id.parse(s).get());
            }
            setFiles(selected,Collections.map(result.getCoverImages(),(s)-> Id.parse(s).get()));
            mSliders.setActionButtonEnabled(true);
        });
    }

    /**
     * Reads the current snapshot without locking.
     */
    public int getCurrentNumPages() {
        return mData.numPages;
    }

    /**
     * Returns null when no model was set. Otherwise it waits for a running reduction and returns a
     * copy of the model carrying the reduced photos, page count, cover photos and a maximum of 10
     * photos per page.
     */
    public InfoAssistent getUpdatedModel() throws InterruptedException {
        if(mModel==null)
            return null;
        Thread reducer = mReducer;
        if (reducer != null) {
            // wait until a running reduction has finished
            reducer.join();
        }
        synchronized (this) {


            // clone and update the page count
            InfoAssistent clone = new InfoAssistent(mModel);
            clone.setSelectedPhotos(mData.reducedPhotos);
            clone.setNumTotalPages(mData.numPages);
            clone.setMaxPhotosPerPage(10);
            clone.setCoverPhotos(mData.coverPhotos);
            return clone;
        }
    }

    public void setOnNewFileList(OnNewFiles onNewFiles) {
        mOnNewFiles = onNewFiles;
    }

    protected synchronized void setFiles(final List<Id> reducedPhotos, final List<Id> coverPhotos) {
        // Taken before anything else so this call's rebuild can later tell whether a newer call
        // followed.
        int seq = mSetFilesSeq.incrementAndGet();
        // apply new settings
        Thread kill = mSetFiles;
        DerivedData newData = new DerivedData(mData);
        newData.reducedPhotos = reducedPhotos;
        newData.coverPhotos = coverPhotos;
        mData = newData;

        if (mOnNewFiles != null) {
            // The listener receives the same list instance that is stored in the new snapshot.
            main.run(() -> mOnNewFiles.onNewFiles(reducedPhotos));
        }

        InfoAssistent model = mModel;

        // The previous file-list job is stopped before this one proceeds, so at most one job
        // builds a FileList at a time.
        mSetFiles = UIController.asyncViewInit(mThreads, () -> {
            try {
                if (kill != null) {
                    Interrupt.killThread(kill);
                }
                mLoaded.await();
                mSelectionFrame.switchToLoadingView();
                try {
                    mFileList = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> {
                        FileList fileList = new FileList();
                        fileList.setFiles(reducedPhotos).await().get();
                        return fileList;
                    });
                } catch (Throwable e) {
                    return;
                }

                main.run(() -> {
                    // The old list's scroll offset is read before replacement so the new list
                    // reopens at the same position.
                    int restoredScrollY = 0;
                    if (mViewFileList != null) {
                        restoredScrollY = mViewFileList.getView().getScrollY();
                    }

                    if (seq != mSetFilesSeq.get())
                        return; // out of order execution

                    mViewFileList = new ViewFileListBuilder<>(getContext(), mFileList).setViewTypeExperienceVert()
                            .setViewCreator(new MyViewCreator()).build();
                    synchronized (mData) {
                        // The listener gets its own copy of the ids, so it grays out photos
                        // against exactly this result.
                        mViewFileList.registerListener(new MyFileListListener(getContext(), new ArrayList<>(reducedPhotos)));
                    }

                    mViewFileList.scrollTo(0, restoredScrollY);
                    ((MVW_BasicScrollList) mViewFileList.getView()).setChildrenClickable(false);
                    IViewFileList viewFileList = mViewFileList;
                    mSelectionFrame.switchToView(mViewFileList.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    main.run(() -> viewFileList.getView().requestLayout());
                });

            } catch (InterruptedException e) {

            }
        });
    }

    /**
     * Interrupts every worker in mThreads and clears the BitmapProvider caches when the view
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mThreads.interrupt();
        BitmapProvider.cleanEvaluatorCache();
        BitmapProvider.cleanImageCache();
    }

    /**
     * Only image entries get a view, a ViewImage2; every other entry kind gets null.
     */
    private static class MyViewCreator implements IDataSourceViewGetter.ViewCreator {

        @Override
        public View createViewRegular(Context context) {
            return null;
        }

        @Override
        public View createViewImage(Context context) {
            return new ViewImage2(context);
        }

        @Override
        public View createViewLoadingPage(Context context) {
            return null;
        }

        @Override
        public View createViewVideo(Context context, ListeningExecutorService executor) {
            return null;
        }

        @Override
        public View createViewDirectory(Context context, ListeningExecutorService executor) {
            return null;
        }
    }

    /**
     * Plain view filled with the black_70percent_opaque color, laid over an image as a decoration.
     */
    static class GrayOutDecoration extends View {

        public GrayOutDecoration(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(R.color.black_70percent_opaque));
        }
    }

    static class MyFileListListener implements IDataSourceViewGetter.OnViewCreatedListener<View, View, View, View, View> {
        // grays out every photo which is not part of the selected files
        List<Id> selectedFiles;
        Context context;

        public MyFileListListener(Context context, List<Id> selectedFiles) {
            this.selectedFiles = selectedFiles;
            this.context = context;
        }

        /**
         * Hides the decorations for ids in selectedFiles and shows them for the rest, so only
         * unselected photos carry the gray layer. When metadata is present, the rotated dimension
         * becomes the image's aspect info, and layout params are reset to wrap content. Lookup is
         * a linear scan of the list.
         */
        public static void setupViewImage2(final ViewImage2 view, final Id id,
                                           List<Id> selectedFiles, DTO ct) {
            if (selectedFiles.contains(id)) {
                view.setDecorationsVisibility(View.GONE);
            } else {
                view.setDecorationsVisibility(View.VISIBLE);
            }

            if (ct != null) {
                Dimension fixRatio = UtilBitmap.getRotatedDimension(ct);
                ImageInfo imageInfo = new ImageInfo(fixRatio);
                view.setImageInfo(imageInfo);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        @Override
        public void onCreatedViewRegular(View view, int position, DTO ct, boolean reusing) {

        }

        @Override
        public void onCreatedViewImage(View view, int position, final Optional<DTO> ct,
                                       boolean reusing) {
            // Adds a new gray decoration to each newly created image view, then applies the
            // selected or unselected state.
            final ViewImage2 viewImage2 = (ViewImage2) view;
            Id id = ct.get().get(DTId.class).get();

            viewImage2.addDecoration(new GrayOutDecoration(view.getContext()));

            setupViewImage2(viewImage2, id, selectedFiles, ct.asNullable());
        }

        @Override
        public void onCreatedViewLoadingPage(View view, boolean reusing) {

        }

        @Override
        public void onCreatedViewVideo(View view, int position, DTO ct, boolean reusing) {

        }

        @Override
        public void onCreatedViewDirectory(View view, int position, DTO ct, boolean reusing) {

        }

        /**
         * Reapplies the selection state only when the reusing flag is false, but always requests a
         * new layout and redraw.
         */
        @Override
        public void onReusingViewImage(View view, int position, Optional<DTO> ct, boolean reusing) {
            ViewImage2 viewImage2 = (ViewImage2) view;
            if (!reusing) {
                setupViewImage2(viewImage2, ct.get().get(DTId.class).get(), selectedFiles, ct.asNullable());
            }
            viewImage2.requestLayout();
            viewImage2.invalidate();
        }


    }
}
