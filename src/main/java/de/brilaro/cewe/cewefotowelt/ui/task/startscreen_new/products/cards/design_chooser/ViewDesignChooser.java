package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewKey;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor.ISupportArticleController;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewImageWithDesignInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;

/**
 * It uses an {@link IViewFileList} to implement the behavior of selecting design for the given article
 *
 */
public class ViewDesignChooser extends FrameLayout {

    private ViewWorkspace.IBackButtonClickListener mBackButtonClickListener;

    /**
     * The {@link IViewFileList} that is embedded inside this view to implement the selection behavior
     */
    private IViewFileList mViewFileSelection;

    /*The UIController of the Activity*/
    private UIController mController;

    private Thread mDesignLoader;

    /**
     * The list holding the ids of the displayed designs
     */
    private FileList mFileList;
    /**
     * The Category of the article for which designs are displayed
     */
    private DesignCategory mCategory;

    /*The design category loader used to extract the categories*/
    private UtilDesignCategories mCategoryLoader;

    /*Id of the selected article*/
    private int mArticleNr;

    /*DLC Manager is needed to be provided to download and load the designs from the server*/
    private DLCManager mDlcManager;

    /**The size of the key bar*/
    private int mKeyBarSize = UIProperties.dipToPix(75.0f, 50.0f);

    /**The side padding*/
    private int mPadding = UIProperties.dipToPix(50.0f, 50.0f, 25.0f, 15.0f);

    private ExpandedImageView mExpandedImageView;

    private ICeweScreen mCeweScreen;

    /**
     * The view that is used to display the feature key of each of the design
     */
    private ViewKey mViewKey;

    private ISupportArticleController mArticleController;

    private CardFeatureDescriptionProvider mFeatureDescriptionProvider;

    private boolean mNeedToChooseFormat;

    private IProjectDataProvider mProjectCreationProvider;

    public ViewDesignChooser(UIController controller, DesignCategory category, int articleNr, ArticleProvider articleProvider, DLCManager dlcManager, boolean requestFormatSelection,
                             ViewWorkspace.IBackButtonClickListener backButtonClickListener,
                             IProjectDataProvider provider) {
        super(controller.getContext());
        mCategory = category;
        mArticleNr = articleNr;
        mDlcManager = dlcManager;
        mFeatureDescriptionProvider = new CardFeatureDescriptionProvider(mCategory);
        mNeedToChooseFormat = requestFormatSelection;
        mController = controller;
        mBackButtonClickListener = backButtonClickListener;
        mProjectCreationProvider = provider;

        Article article = null;
        try {
            article = articleProvider.getArticleById(mArticleNr);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("The selected article is not supported!");
        }

        controller.getActionbarConfigurator().setHierarchyUpAction(getContext().getString(R.string.card_wizard_step_choose_design_title), item -> dispatchBackButtonClick());

        setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        getDesigns(controller, article, R.drawable.default_structured_background);
    }

    /**
     * Loads the designs of the category in a background thread;
     * the calling thread waits until the loader thread has started
     */
    private synchronized void getDesigns(UIController controller, Article article, int backgroundRes) {
        final SimpleCondition waitForStartRunning = new SimpleCondition();
        // ThreadUtils.switchThread receives the previous loader, so a retry from the error dialog
        // passes the old thread in place of keeping two loaders side by side.
        mDesignLoader = ThreadUtils.switchThread(mDesignLoader, () -> {
            final WaitingDialog mWaitingDialog = new WaitingDialog(getContext(), true, Thread.currentThread());
            // The signal is raised only after the waiting dialog exists, so the caller is released
            // once the dialog is bound to this loader thread.
            waitForStartRunning.signal();
            try {
                // Cancelling the waiting dialog is forwarded to this thread, which makes the
                // download below fail with an interrupt; that case is handled by going back, not
                // by showing an error.
                mWaitingDialog.forwardCancellation(Thread.currentThread());
                final List<Id> ids = new ArrayList<>();
                // The online asset source is looked up twice by the same id; the listing key is
                // built from that source's id, the category id and the article type, and get()
                // blocks this background thread until the listing is done.
                List<DTO> list = DS.list(SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource(),
                        Id.create(SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource().getId(), mCategory.getId(), article.getType())).get();
                // One flag per enum constant, indexed by ordinal; a feature stays false unless at
                // least one listed design carries its tag.
                boolean foundFeatures[] = new boolean[FeaturesOnlineAssets.values().length];
                List<String> tmp = new ArrayList<>();
                for (DTO dto : list) {
                    // Entries without an id abstraction are skipped completely, so their tags do
                    // not count toward the found features either.
                    if (dto.getAbstraction(DTId.class).isOk()) {
                        ids.add(dto.getAbstraction(DTId.class).get().getValue());
                        // The same tmp list is passed for every entry; tags may be null, which is
                        // checked below.
                        List<String> tags = dto.get(DTTags.class).get(tmp);

                        if (tags != null) {
                            for (FeaturesOnlineAssets feature : FeaturesOnlineAssets.values()) {
                                if (!foundFeatures[feature.ordinal()] && tags.contains(feature.getValue())) {
                                    foundFeatures[feature.ordinal()] = true;
                                }
                            }
                        }
                    }
                }

                // update view
                for (FeaturesOnlineAssets feature : FeaturesOnlineAssets.values()) {
                    // Features are only ever switched off here, never back on, so the key bar and
                    // the item icons show only features that occur in this category.
                    if (!foundFeatures[feature.ordinal()]) {
                        mFeatureDescriptionProvider.setFeatureEnabled(feature, false);
                    }

                }

                // Views are built on the main thread only after the scan, so the provider already
                // has its final feature flags when the first item and the key bar are created.
                main.run(() -> buildViews(controller, ids, backgroundRes));
            } catch (Throwable t) {
                // An interrupt, from cancelling the dialog or from detaching the view, leaves the
                // screen through the back handling and shows no error.
                if (Interrupt.traceContainsInterrupt(t)) {
                    main.run(ViewDesignChooser.this::dispatchBackButtonClick);
                    return;
                }

                main.run(() -> {
                    // The retry action calls getDesigns again, starting a new loader with the same
                    // article and background.
                    DefaultFutureManager.showExceptionDialog(getContext(), t,
                            () -> getDesigns(controller, article, backgroundRes), () -> dispatchBackButtonClick(),
                            (dialog, success) -> {
                            });
                });
            } finally {
                // Runs on every path, including the interrupt return, so the waiting dialog is
                // always released.
                mWaitingDialog.release();
            }
        });
        // WAIT FOR THREAD TO START
        waitForStartRunning.awaitUninterruptibly();
    }

    /**
     * The views include IViewFileList, ViewKey and ExpandedImageView
     */
    private void buildViews(UIController controller, List<Id> ids, int backgroundRes) {
        // Runs only once per successful load; the member fields stay null until then, which is why
        // the layout and measure code check them for null.
        this.mFileList = new FileList();
        mFileList.setFiles(ids);

        ViewFileListBuilder<?> builder = new ViewFileListBuilder<>(getContext(), mFileList);

        // VIEW TYPE
        builder.setViewTypeGridVert();

        //VIEW CREATOR
        builder.setViewCreator(new IDataSourceViewGetter.ViewCreator() {
            @Override
            public View createViewImage(Context context) {
                // Only image items are created; the other view kinds return null and are not
                // expected for design entries.
                return new ViewImageWithDesignInfo(context, mFeatureDescriptionProvider);
            }

            @Override
            public View createViewDirectory(Context context, ListeningExecutorService listeningExecutorService) {
                return null;
            }

            @Override
            public View createViewLoadingPage(Context context) {
                return null;
            }

            @Override
            public View createViewRegular(Context context) {
                return null;
            }

            @Override
            public View createViewVideo(Context context, ListeningExecutorService listeningExecutorService) {
                return null;
            }
        });

        // LIST LAYOUT
        ViewFileListBuilder.FileListLayoutProperties props = new ViewFileListBuilder.FileListLayoutProperties();
        props.setBackgroundColor(Color.TRANSPARENT);
        props.setBackgroundResource(backgroundRes);


        // In landscape the grid shows 2 items per row, with a row height of half the height left
        // below the toolbar. For example, a 1200 px high controller with a 100 px toolbar gives
        // rows of 550 px.
        if (UtilOrientation.isDeviceInLandscapeMode(controller)) {
            // mPadding between children (the items inside the grid view)
            props.setPaddingBetweenChildren(UIProperties.dipToPix(20.f));
            // the padding of the item layout
            props.setPaddingLayoutHorizontal(UIProperties.dipToPix(250.0f, 150.0f));
            // THE GRID VIEW
            props.setDesiredItemCountAndRowHeight(2, (controller.getHeight() - controller.getActionbarConfigurator().getToolbarHeight()) / 2);
        } else {
            // mPadding between children (the items inside the grid view)
            props.setPaddingBetweenChildren(mPadding);
            // the mPadding of the item layout
            props.setPaddingLayout(mPadding);
        }

        builder.setFileListLayoutProperties(props);

        // BITMAP PRODUCERS
        builder.addBitmapInfoProvider(new BmpInfoProvider_Err(controller));
        mViewFileSelection = builder.build();

        // ADD THE GRID VIEW LISTENER
        mViewFileSelection.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {
            @Override
            public void onCreatedViewLoadingPage(View view, boolean requestLayout) {

            }

            @Override
            public void onCreatedViewRegular(View view, int index, DTO data, boolean requestLayout) {

            }

            @Override
            public void onCreatedViewDirectory(View view, int index, DTO data, boolean requestLayout) {

            }

            @Override
            public void onCreatedViewImage(ViewImage2 view, int index, Optional<DTO> optionalData, boolean requestLayout) {
                // Reused views are bound again with the new data, so the click action and the
                // icons never keep the values of the previous design.
                ViewDesignChooser.this.setClickListenerForDownload(view, optionalData);
                ViewDesignChooser.this.setDesignInfoIcons(view, optionalData);
            }

            @Override
            public void onReusingViewImage(ViewImage2 view, int index, Optional<DTO> optionalData, boolean requestLayout) {
                ViewDesignChooser.this.setClickListenerForDownload(view, optionalData);
                ViewDesignChooser.this.setDesignInfoIcons(view, optionalData);
            }

            @Override
            public void onCreatedViewVideo(ViewVideo viewVideo, int position, DTO data, boolean requestLayout) {

            }
        });

        addView(mViewFileSelection.getView());

        // THE KEY BAR
        mViewKey = new ViewKey(controller.getContext(), mPadding, mFeatureDescriptionProvider, mKeyBarSize / 2);
        mViewKey.setPadding(mPadding, UIProperties.GetPadding(), mPadding, UIProperties.GetPadding());
        addView(mViewKey);

        int imgPadding = UIProperties.dipToPix(50.f, 25.f);
        // THE EXPANDED VIEW LAYOUT
        this.mExpandedImageView = new ExpandedImageView(this.mController);
        this.mExpandedImageView.setImagePadding(imgPadding, imgPadding, imgPadding, imgPadding);
        // Tapping the image does not close it; it closes only through the back handling in
        // dispatchBackButtonClick.
        this.mExpandedImageView.setClickToCloseEnabled(false);
        this.mExpandedImageView.setActionButtonVisibility(View.VISIBLE);
        this.mExpandedImageView.setColorActionButton(R.color.cd_main);
        this.mExpandedImageView.setBackgroundResource(backgroundRes);
        this.mExpandedImageView.setIconActionButton(R.drawable.ic_navigate_next_white_48dp);
        addView(mExpandedImageView);
    }

    /**
     * <p>It is invoked when each of the item is created to show special icons meaning that
     * the displayed design is having multiple colors within itself and/or could have different
     * numbers (initials) inside of it</p>
     *
     * @param tags should includes the associated features in the online assets as a list or string array.
     */
    private static void setInfoIcons(ViewImageWithDesignInfo view, List<String> tags) {
        // Both flags are set in both directions because reused item views may still have the
        // values of an earlier design.
        if (tags.contains(FeaturesOnlineAssets.MULTICOLOR.getValue())) {
            view.setMulticolor(true);
        } else {
            view.setMulticolor(false);
        }

        if (tags.contains(FeaturesOnlineAssets.INITIAL_TEXT.getValue())) {
            view.setVariableNumbers(true);
        } else {
            view.setVariableNumbers(false);
        }
    }

    private void setDesignInfoIcons(ViewImage2 view, Optional<DTO> optionalData) {
        if (view instanceof ViewImageWithDesignInfo && optionalData.isPresent()) {
            // A missing tag list falls back to an empty list, so both icons are cleared.
            ViewDesignChooser.setInfoIcons((ViewImageWithDesignInfo) view, optionalData.get().get(DTTags.class, new ArrayList<>()));
        }
    }

    private void setClickListenerForDownload(ViewImage2 view, Optional<DTO> optionalData) {
        view.setOnClickListener(view1 -> {
            if (optionalData.isPresent()) {
                // The action button listener is replaced on every tap, so it always acts on the
                // design that was tapped last.
                mExpandedImageView.setOnClickActionButton((view2) -> {
                    // When a format must be chosen first, the action button does nothing.
                    if (!mNeedToChooseFormat) {
                        // The last segment of the design id is used as the DLC design key. Loading
                        // and project creation run in the background, and only the switch to the
                        // next UI state runs on the main thread.
                        Task t2 = mDlcManager.getDesign(optionalData.get().getAbstraction(DTId.class).get().getValue().getLastSegment()).whenDone(Exec.inBackground(),
                                // when the design is loaded successfully, a project is created with it
                                (res) -> {
                                    if (res.isOk()) {
                                        return mProjectCreationProvider.createProjectWithDesign(res.get());
                                    } else {
                                        // The load error is passed on unchanged, so the next step
                                        // shows it in the same exception dialog.
                                        return Result.err(res.getErr());
                                    }
                                }).whenDone(Exec.inMain(),
                                // when the project is created then start UIS with the created project
                                (res) -> {
                                    if (res.isOk()) {
                                        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, "coming from UIS_DesignChooser", res.get(), true);

                                    } else {
                                        DefaultFutureManager.showExceptionDialog(getContext(), res.getErr(), null, null, (dialog, success) -> {

                                        });
                                    }

                                    return null;
                                });
                        // The progress dialog cannot be cancelled, so the chain always completes
                        // before the user can continue.
                        Dialog d2 = Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, t2);
                        d2.show();
                    }
                });
                // The tapped item is the thumbnail the zoom animation starts from.
                mExpandedImageView.zoomImageFromThumb(view1, optionalData.get().get(DTId.class).get(), -1);
            }
        });
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {

        int leftPos = 0;
        final int w = mController.getWidth();

        // Children start below the toolbar; the toolbar height is added to the top edge given by
        // the parent.
        int top = i1 + mController.getActionbarConfigurator().getToolbarHeight();
        if (mViewFileSelection != null) {
            // Place the grid view horizontally centered and below the title

            leftPos = w / 2 - mViewFileSelection.getView().getMeasuredWidth() / 2;
            mViewFileSelection.getView().layout(leftPos, top, leftPos + mViewFileSelection.getView().getMeasuredWidth(), top + mViewFileSelection.getView().getMeasuredHeight());

            if (mViewKey != null) {
                // The key bar sits at the bottom and is placed only after the grid exists.
                mViewKey.layout(i, i3 - mViewKey.getMeasuredHeight(), i2, i3);
            }
        }

        if (mExpandedImageView != null) {
            mExpandedImageView.layout(0, i1, i2, i3);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate the whole width without any padding
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // Calculate the Height the member view can take
        final int h = MeasureSpec.getSize(heightMeasureSpec) - mController.getActionbarConfigurator().getToolbarHeight();

        // The created mode is AT_MOST, as we measure the whole Screen width in comparison to some fully scrollable thing
        final int mode = MeasureSpec.AT_MOST;
        int offsetHeight = 0;

        // Measure the bottom horizontal padding View, to use the height for our calculations
        if (mViewKey != null) {
            mViewKey.measure(MeasureSpec.makeMeasureSpec(w, mode), MeasureSpec.makeMeasureSpec(h, mode));
            offsetHeight = mViewKey.getMeasuredHeight();
        }

        // If we have our item holder create, then measure and enlarge it
        if (mViewFileSelection != null) {
            // The grid gets an exact height of what is left above the key bar, so the key bar has
            // to be measured first. For example, h 1000 and a 150 px key bar give a grid height of
            // 850.
            mViewFileSelection.getView().measure(MeasureSpec.makeMeasureSpec(w, mode), MeasureSpec.makeMeasureSpec(h - offsetHeight, MeasureSpec.EXACTLY));
        }

        // If we have our zoom view, then enlarge it
        if (mExpandedImageView != null) {
            // The zoom view covers the full width and the whole height below the toolbar.
            mExpandedImageView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }

        // Set Height and Width to MatchParent
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Dispatches back button click to this view; closes the expanded image if it handles the
     * press, otherwise forwards it to the back button listener
     *
     * @return always true
     */
    public boolean dispatchBackButtonClick() {
        if (mExpandedImageView != null) {
            // If the expanded image takes the back press, it is only closed and the screen stays
            // open.
            if (mExpandedImageView.onBackButtonPress()) {
                return true;
            }
        }

        // mBackButtonClickListener is used without a null check, so it must be provided to the
        // constructor.
        mBackButtonClickListener.onBackButtonClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // INTERRUPT THE DESIGN'S THREAD
            Interrupt.killThread(this.mDesignLoader);
        } catch (InterruptedException ignore) {
        }
    }

    public interface IProjectDataProvider {
        Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition design);
    }
}
