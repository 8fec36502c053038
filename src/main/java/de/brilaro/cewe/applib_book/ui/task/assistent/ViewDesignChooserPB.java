/*
 * Shows a scrollable grid of design previews for one article and lets the user pick or filter
 * them. The constructor runs a connectivity probe on a background thread and then calls init,
 * which loads previews online first and falls back to the offline set, both on threads in
 * mThreads. Whichever load succeeds hands its FileList to initView on the main thread, which
 * rebuilds every child view. Tab clicks and retry actions change mActiveFilter or reload through
 * the same loaders, and mLastScrollY carries the scroll position across rebuilds. Detaching the
 * view interrupts the loader threads.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelist.IFileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewWorkspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;

public class ViewDesignChooserPB extends FrameLayout {

    private IViewFileList mViewFileSelection;
    private UIController mController;
    private LinearLayout mContentView;
    private FrameLayout mAnimationLayout;

    /**
     * Result of the constructor's connectivity probe; tab clicks reuse it so a filter change takes
     * the same online or offline path as the first load.
     */
    private boolean mOnline;
    private WaitingView mWaitingView;
    private ViewWorkspace.IBackButtonClickListener mBackButtonClickListener;

    private DesignChooserPBConfig mDesignChooserConfig;
    private IFeatureDescriptionProvider mFeatureDescriptionProvider;
    private PreviewOrientation mPreviewOrientation = PreviewOrientation.PORTRAIT;
    /**
     * Child group of the creating thread's group; every loader started by init and retryInitOnline
     * runs here, so onDetachedFromWindow can interrupt all of them at once.
     */
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());
    /**
     * Scroll offset saved on a tab switch and restored after the next initView; it stays 0 until a
     * tab is clicked.
     */
    private int mLastScrollY = 0;

    //Für Tabs
    private List<FilterTab> mFilterTabList;
    /**
     * Stays null when no tabs were given; the loaders then pass a null filter tag.
     */
    private FilterTab mActiveFilter;
    private LinearLayout mTabLayout;

    private int mArticleId;

    /**
     * Convenience form with no tabs, the default title and the connectivity probe enabled.
     */
    public ViewDesignChooserPB(UIController controller, int articleId, ViewWorkspace.IBackButtonClickListener backButtonClickListener, DesignChooserPBConfig config) {
        this(controller, articleId, backButtonClickListener, config, null, null, null);
    }

    public ViewDesignChooserPB(UIController controller, int articleId, ViewWorkspace.IBackButtonClickListener backButtonClickListener, DesignChooserPBConfig config, List<FilterTab> filterTabList, FilterTab activeFilter, Integer titleResId) {
        this(controller, articleId, backButtonClickListener, config, filterTabList, activeFilter, titleResId, false);
    }

    /**
     * The grid is not built here: a waiting view is shown until initView replaces all children
     * once a load finishes.
     */
    public ViewDesignChooserPB(UIController controller, int articleId, ViewWorkspace.IBackButtonClickListener backButtonClickListener, DesignChooserPBConfig config, List<FilterTab> filterTabList, FilterTab activeFilter, Integer titleResId, boolean skipInternetCheck) {
        super(controller.getContext());

        addWaitingView();

        mArticleId = articleId;
        mPreviewOrientation = UtilDesignPreviews.getPreviewOrientation(controller, mArticleId);

        mFeatureDescriptionProvider = new PhotobookFeatureDescriptionProvider();

        mController = controller;
        mBackButtonClickListener = backButtonClickListener;

        mDesignChooserConfig = config;

        int title = R.string.card_wizard_step_choose_design_title;
        if (titleResId != null)
            title = titleResId;

        controller.getActionbarConfigurator().setHierarchyUpAction(getContext().getString(title), item -> dispatchBackButtonClick());

        // Tabs are kept only for a non-empty list, so mFilterTabList is either null or non-empty
        // and addTabLayout never divides by zero; without an explicit active tab the first one is
        // selected.
        if (filterTabList != null && filterTabList.size() >= 1) {
            mFilterTabList = filterTabList;
            if (activeFilter != null)
                mActiveFilter = activeFilter;
            else
                mActiveFilter = filterTabList.get(0);
        }

        setBackground(getResources().getDrawable(mDesignChooserConfig.getDrawableIdBackground()));

        final WaitingDialog wait = new WaitingDialog(getContext(), false, null);
        // The probe runs off the main thread because opening the connection blocks; this thread is
        // not in mThreads, so detaching does not interrupt it.
        Forked.fork(() -> {
            boolean isInternetConnected = false;
            try {
                // With skipInternetCheck set, isInternetConnected stays false and init goes
                // straight to the offline previews.
                if (!skipInternetCheck) {
                    // any response from this endpoint counts as being online
                    HttpURLConnection connection = (HttpURLConnection) URI.create("https://clients3.google.com/generate_204")
                            .toURL().openConnection();
                    // Each 5000 ms timeout bounds one phase, so an unreachable network costs about
                    // 5 s to connect plus up to 5 s to read before falling back offline.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.getResponseCode();
                    isInternetConnected = true;
                }
            } catch (IOException e) {
            } finally {
                // Released in finally so the dialog goes away whether the probe succeeded or
                // threw.
                wait.release();
            }
            mOnline = isInternetConnected;
            init(isInternetConnected);
        });
    }

    private void addWaitingView() {
        mWaitingView = new WaitingView(getContext());
        addView(mWaitingView);
    }

    public FilterTab getActiveFilter() {
        return mActiveFilter;
    }

    /**
     * Tries online previews without an error dialog and, if they fail or are empty, tries offline
     * previews with a dialog; if both fail the view closes itself through dispatchBackButtonClick
     * on the main thread.
     */
    public void init(boolean online) {
        Forked.forkInto(mThreads, () -> {
            try {
                if (!online || !awaitInitOnline(false)) {
                    if (!awaitInitOffline(true)) {
                        main.run(() -> {
                            dispatchBackButtonClick();
                        });
                    }
                }
            } catch (InterruptedException e) {

            }
        });
    }

    /**
     * Used by the retry footer and the error dialog's retry action; it only tries online, shows a
     * dialog on a real error, and keeps the current content if the load fails.
     */
    public void retryInitOnline() {
        Forked.forkInto(mThreads, () -> {
            try {
                awaitInitOnline(true);
            } catch (InterruptedException e) {

            }
        });
    }

    public void showWait() {
        mWaitingView.showWait();
    }

    public void hideWait() {
        mWaitingView.hideWait();
    }

    @NotInMain
    private boolean awaitInitOnline(boolean showDial) throws InterruptedException {
        // The callback lets the loader show the spinner only when it actually waits; the spinner
        // is hidden afterwards whatever the outcome.
        Result<FileList, DSErr> files = UtilDesignPreviews.getOnlineDesignPreviews(mController, mArticleId, mActiveFilter != null ? mActiveFilter.getFilterTagForRequest() : null, () -> {
            main.run(() -> mWaitingView.showWait());
        });
        main.run(() -> mWaitingView.hideWait());

        // An empty online list counts as failure, so init falls back to the offline set instead of
        // showing an empty grid.
        if (files.isOk() && files.get().getCount() > 0) {
            main.run(() -> initView(files.get(), false));
            return true;
        } else {
            // No dialog for an empty but successful result, nor for an interrupt caused by
            // detaching.
            if (showDial && files.hasErr() && !UtilDSError.isInterrupt(files.getErr())) {
                main.run(() -> showDSErrorDialog(files.getErr()));
            }
            return false;
        }
    }

    @NotInMain
    private boolean awaitInitOffline(boolean showDial) {
        Result<FileList, DSErr> files = UtilDesignPreviews.getOfflineDesignPreviews(mController, mArticleId, mActiveFilter != null ? mActiveFilter.getFilterTagForRequest() : null);
        // Unlike the online path, an empty offline list is accepted and shown.
        if (files.isOk()) {
            main.run(() -> initView(files.get(), true));
            return true;
        } else {
            if (showDial && !UtilDSError.isInterrupt(files.getErr())) {
                main.run(() -> showDSErrorDialog(files.getErr()));
            }
            return false;
        }
    }

    /**
     * ServiceUnavailable errors get the maintenance dialog; every other error goes through the
     * unmatched branch to an exception dialog whose retry action reruns the online load.
     */
    private void showDSErrorDialog(DSErr error) {
        Lang.matchTrace(error,
                Lang.unmatched(dsErr -> {
                    DefaultFutureManager.showExceptionDialog(getContext(), error,
                            () -> retryInitOnline(), null, null);
                    return None.NIL;
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, dsErr -> {
                    main.run(() -> {
                        DefaultFutureManager.getDialogForMaintenance(getContext(), error.asException(), null).show();
                    });
                    return None.NIL;
                }));
    }


    /**
     * Rebuilds the whole view for a new list; offline results pass true so the footer offers an
     * online retry.
     */
    private void initView(FileList list, boolean showRetryButton) {
        // The first call only creates the animation layout; later calls animate the swap from the
        // old grid to the new one.
        if (mAnimationLayout != null) {
            TransitionManager.beginDelayedTransition(mAnimationLayout, new AutoTransition());
            mAnimationLayout.removeAllViews();
        } else
            mAnimationLayout = new FrameLayout(getContext());

        if (mContentView != null) {
            mContentView.removeAllViews();
        }
        // Removing all children also drops the old waiting view, so a fresh one is added and
        // mWaitingView now points to it.
        removeAllViews();
        addWaitingView();

        ViewFileListBuilder<?> builder = new ViewFileListBuilder<>(getContext(), list);
        builder.setViewTypeGridVert();
        list.registerListener(new IFileList.FileListListener() {
            @Override
            public void onListChanged() {

            }
        });

        // Only image tiles are created; the other kinds return null, so this grid is meant for
        // image entries only.
        builder.setViewCreator(new IDataSourceViewGetter.ViewCreator() {
            @Override
            public View createViewDirectory(Context context, ListeningExecutorService exec) {
                return null;
            }

            @Override
            public View createViewImage(Context context) {
                return mDesignChooserConfig.createViewImageWithDesignInfo(context, mFeatureDescriptionProvider);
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
            public View createViewVideo(Context context, ListeningExecutorService exec) {
                return null;
            }
        });
        ViewFileListBuilder.FileListLayoutProperties properties = new ViewFileListBuilder.FileListLayoutProperties();
        properties.setBackgroundColor(Color.TRANSPARENT);

        PreviewOrientation orientation = UtilDesignPreviews.getPreviewOrientation(mController, mArticleId);
        boolean isInLandscapeMode = UtilOrientation.isDeviceInLandscapeMode(getContext());

        int horizontalPadding = 0;
        // Landscape padding depends only on the preview orientation; in portrait a base padding is
        // used unless the config overrides an axis, and each axis it leaves null falls back to the
        // base. Example: config horizontal 30 and vertical null gives horizontal 30 and vertical
        // equal to the base.
        if (isInLandscapeMode) {
            horizontalPadding = getHorizontalPaddingForPreviewOrientation(orientation);
            properties.setPaddingLayoutHorizontal(horizontalPadding);
        } else {
            horizontalPadding = UIProperties.dipToPix(50, 50, 25, 15);
            if (mDesignChooserConfig.getPaddingHorizontal() != null || mDesignChooserConfig.getPaddingVertical() != null) {
                int paddingHorizontal = horizontalPadding;
                if (mDesignChooserConfig.getPaddingHorizontal() != null) {
                    paddingHorizontal = mDesignChooserConfig.getPaddingHorizontal();
                }

                int paddingVertical = horizontalPadding;
                if (mDesignChooserConfig.getPaddingVertical() != null) {
                    paddingVertical = mDesignChooserConfig.getPaddingVertical();
                }

                properties.setPaddingLayoutHorizontal(paddingHorizontal);
                properties.setPaddingLayoutVertical(paddingVertical);
            } else {
                properties.setPaddingLayout(horizontalPadding);
            }
        }
        properties.setClipToPadding(false);

        int paddingChildren = UIProperties.dipToPix(20);
        if (mDesignChooserConfig.getPaddingBetweenChildren() != null) {
            paddingChildren = mDesignChooserConfig.getPaddingBetweenChildren();
        }
        properties.setPaddingBetweenChildren(paddingChildren);

        // Column counts other than 1 or 2 make getAspectRatioForPreviewOrientation throw, so the
        // config must return one of these.
        properties.setDesiredItemCountAndAspectRatio(mDesignChooserConfig.getDesiredColumnCount(), getAspectRatioForPreviewOrientation(mDesignChooserConfig.getDesiredColumnCount(), orientation, isInLandscapeMode));
        builder.setFileListLayoutProperties(properties);

        // The retry footer appears only after offline loading, because online results are built
        // with showRetryButton false.
        if (showRetryButton)
            builder.setFooter(createFooter());

        if (mDesignChooserConfig.isShowHeader()) {
            TextView headerTitle = new TextView(getContext());
            headerTitle.setText(R.string.book_style_wizard_subtext);
            headerTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            headerTitle.setTextColor(getContext().getResources().getColor(R.color.fg_80));
            int paddingTopHeader = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
            // Uses the base or landscape padding, not the config override, so the header can be
            // indented differently from the grid.
            headerTitle.setPadding(horizontalPadding, paddingTopHeader, horizontalPadding, paddingTopHeader);
            builder.setHeader(headerTitle);
        }

        mViewFileSelection = builder.build();

        mViewFileSelection.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, ViewVideo>() {
            @Override
            public void onCreatedViewRegular(View view, int index, DTO item, boolean isSticky) {

            }

            @Override
            public void onCreatedViewLoadingPage(View view, boolean isSticky) {

            }

            @Override
            public void onCreatedViewDirectory(View view, int index, DTO item, boolean isSticky) {

            }

            @Override
            public void onCreatedViewVideo(ViewVideo view, int index, DTO item, boolean isSticky) {

            }

            // Both new and recycled tiles are rewired, because a reused ViewImage2 still carries
            // the click handler and labels of its previous item.
            @Override
            public void onCreatedViewImage(ViewImage2 view, int index, Optional<DTO> item, boolean isSticky) {
                setClickListenerForDownload(view, item, mPreviewOrientation, mController);
                setDesignInfoIconsAndName(view, item);
            }

            @Override
            public void onReusingViewImage(ViewImage2 view, int index, Optional<DTO> item, boolean isSticky) {
                setClickListenerForDownload(view, item, mPreviewOrientation, mController);
                setDesignInfoIconsAndName(view, item);
            }

        });


        mContentView = new LinearLayout(getContext());
        mContentView.setOrientation(LinearLayout.VERTICAL);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(mContentView, lp);

        // Tabs are added to the vertical content layout before the grid so they sit above it.
        if (mFilterTabList != null) {
            addTabLayout();
        }

        mAnimationLayout.addView(mViewFileSelection.getView());

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContentView.addView(mAnimationLayout, llp);

        View extraView = mDesignChooserConfig.createExtraView(mController);
        if (extraView != null) {
            // Added to this FrameLayout rather than to mContentView, so the extra view is layered
            // over the grid.
            addView(extraView);
        }

        // Posted so the scroll runs after the new grid has been laid out; scrolling right away
        // would have no content to scroll.
        mController.post(new Runnable() {
            @Override
            public void run() {
                mViewFileSelection.scrollTo(0, mLastScrollY);
            }
        });
    }

    /**
     * Builds one equal-width tab per filter, each as tall as the toolbar; because initView calls
     * this on every rebuild, the selected state always matches mActiveFilter.
     */
    private void addTabLayout() {
        mTabLayout = new LinearLayout(getContext());
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < mFilterTabList.size(); i++) {
            FilterTab filterTab = mFilterTabList.get(i);

            EdgeSelectionTextView tabView = new EdgeSelectionTextView(getContext());
            tabView.setText(filterTab.getDescription());
            tabView.setTextColor(filterTab.getTextColor());
            tabView.setBackgroundColor(filterTab.getBackgroundColor());
            // The description doubles as the tag that the click handler uses to find the tab's
            // FilterTab.
            tabView.setTag(filterTab.getDescription());
            tabView.setGravity(Gravity.CENTER);

            int height = mController.getToolBar().getHeight();

            // Width is split evenly, so with a 1080 px controller and 3 tabs each tab is 360 px
            // wide.
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(mController.getWidth() / mFilterTabList.size(), height);

            mTabLayout.addView(tabView, tabLp);

            tabView.setSelected(filterTab.equals(mActiveFilter));

            // Clicking the active tab does nothing; another tab becomes active, the current scroll
            // offset is saved and init reloads with its filter using the stored online state.
            tabView.setOnClickListener(v -> {
                for (FilterTab filterCheckTab : mFilterTabList) {
                    Object description = v.getTag();
                    if (filterCheckTab.getDescription().equals(description)) {
                        if (!mActiveFilter.equals(filterCheckTab)) {
                            mActiveFilter = filterCheckTab;
                            if (mViewFileSelection != null) {
                                mLastScrollY = mViewFileSelection.getView().getScrollY();
                            }

                            init(mOnline);
                        }
                    }
                }
            });
        }


        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContentView.addView(mTabLayout, llp);
    }

    /**
     * Builds the offline-mode footer; a tap anywhere in it reruns the online load.
     */
    @NonNull
    private LinearLayout createFooter() {
        final int padding = UIProperties.GetPadding();
        final LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(padding, padding, padding, padding);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(0, UIProperties.dipToPix(50), 0, UIProperties.dipToPix(50));


        TextView moreStyleText = new TextView(getContext());
        moreStyleText.setText(getContext().getString(R.string.assistant_style_more_styles));
        moreStyleText.setTextAppearance(getContext(), R.style.TextAppearance_MediumGray);
        moreStyleText.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        moreStyleText.setGravity(Gravity.CENTER);
        LayoutParams moreStyletextLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(moreStyleText, moreStyletextLP);

        TextView moreStyleSubText = new TextView(getContext());
        moreStyleSubText.setText(R.string.assistant_style_more_styles_subtext);
        moreStyleSubText.setTextColor(getContext().getResources().getColor(R.color.fg_80));
        moreStyleSubText.setGravity(Gravity.CENTER);
        moreStyleSubText.setPadding(0, 0, 0, UIProperties.dipToPix(20));
        LayoutParams textLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(moreStyleSubText, textLP);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_refresh_white_48dp);
        ll.addView(imageView);

        ll.setOnClickListener(v -> retryInitOnline());

        return ll;
    }


    /**
     * Landscape-only horizontal padding, chosen per preview orientation; any orientation without
     * its own case uses the default branch.
     */
    private int getHorizontalPaddingForPreviewOrientation(PreviewOrientation orientation) {
        int horizontalPadding;
        switch (orientation) {
            case PORTRAIT:
                horizontalPadding = UIProperties.dipToPix(250, 150);
                break;
            case LANDSCAPE:
                horizontalPadding = UIProperties.dipToPix(100, 70);
                break;
            case SQUARE:
                horizontalPadding = UIProperties.dipToPix(150, 70);
                break;
            default:
                horizontalPadding = UIProperties.dipToPix(150, 50);
        }
        return horizontalPadding;
    }

    /**
     * Sums a device term and an orientation term. Two columns with a portrait device and PORTRAIT
     * previews gives 0.2 + 0.9 = 1.1; one column in landscape with LANDSCAPE previews gives 0 +
     * 0.5 = 0.5. An orientation without a case sets 1 outright, dropping the 0.2.
     */
    private float getAspectRatioForPreviewOrientation(int desiredColumnCount, PreviewOrientation orientation, boolean isInLandscapeMode) {
        float aspectRatio;
        if (desiredColumnCount == 2) {
            aspectRatio = 0;
            if (!isInLandscapeMode) {
                aspectRatio += 0.2f;
            }
            switch (orientation) {
                case PORTRAIT:
                    aspectRatio += 0.9f;
                    break;
                case LANDSCAPE:
                    aspectRatio += 0.65f;
                    break;
                case SQUARE:
                    aspectRatio += 0.75f;
                    break;
                default:
                    aspectRatio = 1;
            }

        } else if (desiredColumnCount == 1) {
            aspectRatio = 0;
            if (!isInLandscapeMode) {
                aspectRatio += 0.2f;
            }
            switch (orientation) {
                case PORTRAIT:
                    aspectRatio += 0.75f;
                    break;
                case LANDSCAPE:
                    aspectRatio += 0.5f;
                    break;
                case SQUARE:
                    aspectRatio += 0.65f;
                    break;
                default:
                    aspectRatio = 1;
            }
        } else {
            throw new IllegalArgumentException("columnCount not spec'd");
        }
        return aspectRatio;
    }

    /**
     * Only design-info tiles with an item are updated; if the tags cannot be read, the flags keep
     * their previous values.
     */
    private void setDesignInfoIconsAndName(ViewImage2 view, Optional<DTO> item) {
        if (view instanceof ViewImageWithDesignInfo && item.isPresent()) {
            item.get().get(DTTags.class).ifOk(tags -> {

                // Each flag is set to true or false explicitly, so a recycled tile loses the flags
                // of its previous item.
                if (tags.contains(FeaturesOnlineAssets.MULTICOLOR.getValue())) {
                    ((ViewImageWithDesignInfo) view).setMulticolor(true);
                } else {
                    ((ViewImageWithDesignInfo) view).setMulticolor(false);
                }

                if (tags.contains(FeaturesOnlineAssets.INITIAL_TEXT.getValue())) {
                    ((ViewImageWithDesignInfo) view).setVariableNumbers(true);
                } else {
                    ((ViewImageWithDesignInfo) view).setVariableNumbers(false);
                }

                if (tags.contains(FeaturesOnlineAssets.TEST_STATUS.getValue())) {
                    ((ViewImageWithDesignInfo) view).setIsTest(true);
                } else {
                    ((ViewImageWithDesignInfo) view).setIsTest(false);
                }
                return Result.none();
            });

            if (view instanceof ViewImageWithDesignInfoAndName) {
                // Online assets carry their own display name; other entries are looked up by id in
                // the stored design metadata, and no name is set when no metadata is found.
                if (item.get().getDataSourceId().equals("onlineassets")) {
                    item.get().get(DTDisplayName.class).ifOk(displayName -> {
                        ((ViewImageWithDesignInfoAndName) view).setName(displayName);
                        return Result.none();

                    });
                } else {
                    DLCManager.DesignStyleMeta meta = UtilDesignPreviews.findMetaForId(mController,
                            mPreviewOrientation, item.get().getAbstraction(DTId.class).get().getValue());
                    if (meta != null) {
                        ((ViewImageWithDesignInfoAndName) view).setName(meta.getName());
                    }
                }
            }

        }
    }

    private void setClickListenerForDownload(ViewImage2 v, final Optional<DTO> item, PreviewOrientation orientation, UIController controller) {
        mDesignChooserConfig.setClickListenerForDownload(v, item, orientation, controller);
    }

    /**
     * If the config has an extra view that handles the back press itself, the workspace listener
     * is not called; the method reports the press as handled in both cases.
     */
    public boolean dispatchBackButtonClick() {
        if (mDesignChooserConfig.getExtraView(mController) != null) {
            if (mDesignChooserConfig.onExtraViewBackButtonPress())
                return true;
        }

        mBackButtonClickListener.onBackButtonClick();

        return true;
    }

    /**
     * Interrupting the group stops any loader blocked in awaitInitOnline, so no result is posted
     * to a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mThreads.interrupt();
    }

    public static interface OnStyleSelectedListener {
        public void onStyleSelected(String style);
    }
}
