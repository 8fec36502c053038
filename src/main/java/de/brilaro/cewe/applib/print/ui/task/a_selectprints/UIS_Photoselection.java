/*
 * A photo-picking screen for a prints project. It wraps an image-only file picker, a bottom bar
 * that shows the selection count and holds a next button, and an expanded image view for zooming.
 * Each picker selection event replaces mSelectedFiles, refreshes the bottom bar and queues or
 * removes previews in the project data. When the user goes forward or back, updateProject compares
 * mSelectedFiles with mFilesAlreadyInWorkingProject on a background task, creating the project if
 * needed, adding and removing prints and saving the picker position, and then the screen switches
 * state. A project passed in has its print ids preselected, and those ids become the baseline for
 * that comparison.
 */
package de.brilaro.cewe.applib.print.ui.task.a_selectprints;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ViewDirectory;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import std.Err;
import std.None;
import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Screen state generic over its controller and activity; mController is cast to UIController<?>
 * throughout to reach the context, workspace, future manager and navigation.
 */
public class UIS_Photoselection<UICtrl extends UIController<?>, Activity extends WDYActivity> extends
        AbsUIS<UICtrl, Activity> {

    /**
     * The current selection. Picker events replace it with the picker's own set, setSelectedFiles
     * replaces it with a TreeSet of the given ids, and onAlienRestoreHistory replaces it with the
     * project's print ids.
     */
    protected Set<Id> mSelectedFiles;
    protected IFilePicker mFilePicker;

    /**
     * Set false by the constructor; goToNextState reads it together with mNextState to pick the
     * next screen.
     */
    protected boolean mNewWorkingProject;

    /**
     * When non-null, this text replaces the "photos selected" count in the bottom bar.
     */
    private String mAlternateText = null;
    /**
     * When true, a back action first runs updateProject(false), which can delete a project that
     * has no prints, and only then goes backward.
     */
    private boolean mUpdateProjectOnBackAction = true;

    private ViewRaisedButtonBottomBar mViewBottomActionBar;
    /**
     * The title last passed to setActionBar; the has-files listener reuses it so the title stays
     * while menu visibility changes.
     */
    protected String mCurrentLocName;
    private ExpandedImageView mExpandedImageView;

    /**
     * Article id given to every print this screen adds; it comes from the constructor argument or
     * from the project's stored default.
     */
    private String mStandardFormat;

    /**
     * May be replaced inside updateProject by a freshly created project of the same class when the
     * workspace no longer has it.
     */
    protected CWProjectAbstractPrints mWorkingProject;
    /**
     * Handed to the picker on every onAppear; the shorter constructors pass null.
     */
    private final IFilePicker.LocationSettings mLocationSettings;
    /**
     * Created lazily by getImagePreviews, once a working project exists.
     */
    private ImagePreviews mImagePreviews;

    protected StoreLocation mStoreLocation;
    /**
     * Target screen class; goToNextState accepts only print-list or settings-for-all-prints
     * subclasses.
     */
    private Class<? extends AbsUserInterfaceState> mNextState;

    /**
     * Builds the picker and child views, wires all listeners, and only at the end preselects the
     * working project's prints. Preselecting needs the picker and bottom bar to exist already,
     * because selection events update both.
     */
    public UIS_Photoselection(final UICtrl uiController,
                              String titleBarString,
                              Class<? extends AbsUserInterfaceState> next,
                              CWProjectAbstractPrints workingProject,
                              int createThumbnailPixelThreshold,
                              String switchableStandard,
                              IFilePicker.LocationSettings do_not_use_override_setSelectedImageId,
                              StoreLocation storeLocation) throws SwitchingException {
        super(uiController, titleBarString);

        setBackgroundColor(Color.WHITE, false);

        mStoreLocation = storeLocation;

        mNewWorkingProject = false;
        mNextState = next;
        mLocationSettings = do_not_use_override_setSelectedImageId;

        mWorkingProject = workingProject;

        mStandardFormat = switchableStandard;
        // A default article id stored in the project wins over switchableStandard; if the project
        // stores none, switchableStandard is written into it. Example: argument "X" with stored
        // null gives "X" and stores it; stored "Y" gives "Y".
        if (workingProject != null && workingProject.getModel().isPresent()) {
            Property<LastUsedSettings> lastUsedSettingsProperty = workingProject.getModel().get().lastUsedSettings();
            // try to get default group quick switch action from project
            if (!lastUsedSettingsProperty.isEmpty()) {
                String storedArticleId = lastUsedSettingsProperty.get().defaultArticleId().get();
                if (storedArticleId != null) {
                    mStandardFormat = storedArticleId;
                }
                // write to store if possible
                else if (mStandardFormat != null) {
                    lastUsedSettingsProperty.get().defaultArticleId().set(mStandardFormat);
                }
            }
        }

        // Starts empty and is replaced by the first selection event.
        mSelectedFiles = new HashSet<Id>();
        mExpandedImageView = new ExpandedImageView(mController);

        // Builds location settings from the project's last picker position, once the picker has
        // left one (a new instant-print project has none yet). The object is never used: the
        // picker loads mLocationSettings, which comes from the constructor argument.
        if (workingProject != null && workingProject.getModel().isPresent()
                && workingProject.getModel().get().lastUsedSettings().get().filePickerSourceId().get() != null) {
            LastUsedSettings lastUsedSettings = workingProject.getModel().get().lastUsedSettings().get();
            IFilePicker.LocationSettings locationSettings = new IFilePicker.LocationSettings(
                    lastUsedSettings.filePickerSourceId().get(),
                    Optional.some(lastUsedSettings.filePickerDirectory().get()),
                    Optional.some(lastUsedSettings.filePickerOffset().get()),
                    Optional.some(false));
        }

        // Single click starts selection, the root is shown as a centered grid, and file lists are
        // sorted newest-modified first and scrolled to the top.
        mFilePicker =
                new FilePickerBuilder(uiController,
                        uiController.getServicePermissions())
                        .setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)

                        .setViewTypeRoot(new FilePickerSettings.VTR_CenteredGrid.Builder().create())
                        .setViewTypeFiles(new FilePickerSettings.VTF_ExperienceVert.Builder()
                                .setSorting(FilePickerSettings.Sorting.LastModifiedDescending)
                                .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.Beginning)
                                .setViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener() {
                                    @Override
                                    public void onCreatedViewDirectory(View view, int transaction, DTO dto, boolean fromCache) {
                                        // Directory tiles get the default padding as extra top
                                        // padding only.
                                        final Resources res = getContext().getResources();
                                        final int padding = res.getDimensionPixelSize(R.dimen.defaultPadding);
                                        ViewDirectory dir = (ViewDirectory) view;
                                        dir.setExtraPadding(0, padding, 0, 0);
                                    }

                                    @Override
                                    public void onCreatedViewImage(View view, int transaction, Optional dto, boolean fromCache) {
                                        // Image tiles show their selection checkbox style.
                                        ViewImage2 image = (ViewImage2) view;
                                        image.setSelectionCheckboxStyle(true);
                                    }

                                    @Override
                                    public void onCreatedViewLoadingPage(View view, boolean fromCache) {
                                        // nothing
                                    }

                                    @Override
                                    public void onCreatedViewRegular(View view, int transaction, DTO dto, boolean fromCache) {
                                        // nothing
                                    }

                                    @Override
                                    public void onCreatedViewVideo(View view, int transaction, DTO dto, boolean fromCache) {
                                        // nothing
                                    }

                                    @Override
                                    public void onReusingViewImage(View view, int transaction, Optional optional, boolean fromCache) {
                                        // nothing
                                    }
                                }).create())
                        .addBitmapInfoProvider(new BmpInfoProvider_Err((ContextProvider) mController))
                        .build();

        // The title is the picker's location name, or the "choose photos" string when no name is
        // present; false hides select-all and deselect-all until the has-files listener reports
        // files.
        mFilePicker.registerOnChangeLocNameListener(arg -> {
            if (arg.isPresent()) {
                setActionBar(arg.get(), false);
            } else {
                setActionBar(getContext().getString(R.string.choose_photos), false);
            }
        });

        // Only image mime types are listed, so only images can be selected.
        mFilePicker.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

        // Posted through the controller so the action bar is rebuilt later with the same title and
        // the new has-files flag.
        mFilePicker.registerOnHasFilesChangedListener(hasFiles -> mController.post(new Runnable() {
            @Override
            public void run() {
                setActionBar(mCurrentLocName, hasFiles);
            }
        }));
        // Invalidating the options menu re-runs the create-menu listener from setActionBar, so
        // item visibility follows the new location.
        mFilePicker.registerOnChangeIdListener((iSource, idOptional) -> uiController.getActivity().invalidateOptionsMenu());
        mFilePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
            @Override
            public void onHasLongPressed(ISourceManager.ISource iSource, DTO dto, View view) {
                // Frame index stays -1 for non-video tiles; for a video tile the current frame is
                // passed so the zoom shows that frame. A DTO without a DTId abstraction is not
                // zoomed.
                int frameIndex = -1;
                if (view instanceof ViewVideo) {
                    ViewVideo vv = (ViewVideo) view;
                    frameIndex = vv.getCurrentFrameIndex();
                }
                if (dto != null && dto.getAbstraction(DTId.class).isOk()) {
                    mExpandedImageView.zoomImageFromThumb(view, dto.get(DTId.class).get(), frameIndex);
                }
            }

            @Override
            public void onUpAfterLongPress(ISourceManager.ISource isource, DTO dto, View view) {
                // A long-press zoom lasts only while the finger is down.
                mExpandedImageView.closeZoomedImage();
            }
        });

        mFilePicker.registerOnDoubleClickListener(new IFilePicker.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(ISourceManager.ISource iSource, DTO dto, View view) {
                // Same zoom as a long press, but nothing here closes it; dispatchBackButtonClick
                // gives the expanded view the first chance at a back press.
                int frameIndex = -1;
                if (view instanceof ViewVideo) {
                    ViewVideo vv = (ViewVideo) view;
                    frameIndex = vv.getCurrentFrameIndex();
                }
                if (dto != null && dto.getAbstraction(DTId.class).isOk()) {
                    mExpandedImageView.zoomImageFromThumb(view, dto.get(DTId.class).get(), frameIndex);
                }
            }
        });

        // Each event refreshes the bottom bar from the selection's set and stores that set as
        // mSelectedFiles. Single selections and deselections also call the overridable preview
        // hooks; deselect-all does not remove previews.
        mFilePicker.getSelection().registerListener(new IFileSelection.FileSelectionListener() {
            @Override
            public void onFilesSelected(final IFileSelection selection, final List<DTOContainer> files) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();
                UIS_Photoselection.this.onFilesSelected(selection, files);
            }

            @Override
            public void onPredictionChanged(IFileSelection selection) {

            }

            @Override
            public void onFilesDeselected(final IFileSelection selection, final List<DTOContainer> files) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();
                UIS_Photoselection.this.onFilesDeselected(selection, files);
            }

            @Override
            public void onAllFilesDeselected(final IFileSelection selection, final List<Id> files) {
                updateUI(selection.getSelectedFiles());
                mSelectedFiles = selection.getSelectedFiles();
            }
        });

        // Drawable and alpha shown while the picker loads.
        mFilePicker.setLoadingDrawable(mContext.getResources().getDrawable(R.drawable.default_structured_background));
        mFilePicker.setLoadingAlpha(0.7f);

        // Children are added in draw order: picker, bottom bar, then the expanded view on top.
        addView(mFilePicker.getView());

        mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
        mViewBottomActionBar.setNextButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A normal click passes force false, so the switch also needs the bottom bar to be
                // shown.
                goToNextState(false);
            }
        });
        mViewBottomActionBar.show();
        // An empty set shows a count of zero and disables the next button until something is
        // selected.
        updateUI(new TreeSet<Id>());
        addView(mViewBottomActionBar);
        addView(mExpandedImageView);

        setActionBar(getContext().getString(R.string.choose_photos), false);

        // continue a working project
        if (workingProject != null && workingProject.getModel().isPresent()) {

            // get ids and set them selected
            Set<Id> usedIds = workingProject.getAbstraction(PrintsEditor.class).get().groupById().keySet();
            // Selection runs asynchronously; the same ids are kept as the baseline that
            // updateProject compares against to find added and removed prints.
            setSelectedFiles(usedIds);

            mFilesAlreadyInWorkingProject = usedIds;
        }
    }


    /**
     * Convenience constructor: threshold 1 and null location settings.
     */
    public UIS_Photoselection(UICtrl uiController, String titleBarString,
                              Class<? extends AbsUserInterfaceState> next, CWProjectAbstractPrints workingProject, String switchableStandard, StoreLocation storeLocation) throws SwitchingException {
        this(uiController, titleBarString, next, workingProject, 1, switchableStandard,
                (IFilePicker.LocationSettings) null, storeLocation);
    }

    /**
     * As above, but with no store location, so createProject writes none.
     */
    public UIS_Photoselection(UICtrl uiController, String titleBarString,
                              Class<? extends AbsUserInterfaceState> next, CWProjectAbstractPrints workingProject, String switchableStandard) throws SwitchingException {
        this(uiController, titleBarString, next, workingProject, 1, switchableStandard,
                (IFilePicker.LocationSettings) null, null);

    }

    @Override
    protected void onAppear() {
        // Reloads the picker each time the screen appears, using the constructor's location
        // settings, possibly null.
        mFilePicker.load(mLocationSettings);
    }

    /**
     * Stores the text and redraws the bottom bar at once with the current selection.
     */
    protected void setAlternateText(String string) {
        mAlternateText = string;
        updateUI(mSelectedFiles);
    }

    private void updateUI(Set<Id> ids) {
        // Count text from the photos_selected string; for example, 3 ids give that string
        // formatted with 3, and the next button is enabled for any count above 0.
        String selected = mContext.getString(R.string.photos_selected, ids.size());
        String text = selected;
        if (mAlternateText != null) {
            text = mAlternateText;
        }
        mViewBottomActionBar.setPriceText(text);
        mViewBottomActionBar.setActionButtonEnabled(ids.size() > 0);
    }

    /**
     * Hook called after single deselections; queues preview removal for each deselected file.
     */
    protected void onFilesDeselected(IFileSelection selection, List<DTOContainer> files) {
        for (DTOContainer container : files) {
            removePreview(container.getId());
        }
    }

    /**
     * Hook called after selections; queues a preview for each newly selected file using the
     * controller's global pool.
     */
    protected void onFilesSelected(IFileSelection selection, List<DTOContainer> files) {
        for (DTOContainer container : files) {
            makePreview(getController().getGlobalVFSPool(), container.getId());
        }
    }

    @Override
    public Context getContext() {
        return ((UIController<?>) mController).getContext();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the controller's width, not the layout bounds, to center the picker. Example: width
        // 1080 and picker measured 1000 give a left edge of 40.
        int width = ((UIController<?>) mController).getWidth();

        int filePickerLeft = width / 2 - mFilePicker.getView().getMeasuredWidth() / 2;
        int filePickerTop = top;

        int bottomBarLeft = filePickerLeft;
        // The bottom bar sits on the bottom edge and shares the picker's left edge.
        int bottomBarTop = bottom - mViewBottomActionBar.getMeasuredHeight();

        mViewBottomActionBar.layout(bottomBarLeft, bottomBarTop, bottomBarLeft
                + mViewBottomActionBar.getMeasuredWidth(), bottomBarTop
                + mViewBottomActionBar.getMeasuredHeight());

        mFilePicker.getView().layout(filePickerLeft, filePickerTop,
                filePickerLeft + mFilePicker.getView().getMeasuredWidth(),
                filePickerTop + mFilePicker.getView().getMeasuredHeight());

        // The expanded view covers the whole area so a zoom can fill the screen.
        mExpandedImageView.layout(0, 0, right, bottom);
    }

    /**
     * Runs updateProject and calls onDone from the future's completion callback. The future
     * manager shows progress with no delay and does not allow cancelling. A null future (no
     * working project) runs onDone at once.
     */
    public void updateProject(boolean createProjectIfUnused, final Runnable onDone) {
        ListenableFuture future = updateProject(createProjectIfUnused);
        if (future != null) {
            future.addCallback(new PostFutureCallback() {
                @Override
                protected void onCompleted(Object o) {
                    super.onCompleted(o);
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            });
            getController().getFutureManager().prepare(future)
                    .setProgressDelay(0)
                    .setCancelable(false)
                    .attach();
        } else {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Only print-list and settings-for-all-prints targets are handled; any other mNextState throws
     * NotYetImplementedException. Without force, nothing happens unless the bottom bar is shown.
     * The project is always updated with creation allowed before switching.
     */
    protected void goToNextState(boolean force) {

        if (AbsUIS_PrintList.class.isAssignableFrom(mNextState) || UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
            if (mViewBottomActionBar.isShown()
                    || force) {
                updateProject(true, new Runnable() {
                    @Override
                    public void run() {
                        // Both branches store the working project in the activity first. The
                        // print-list path switches forward through ProjectSpecifics, and the
                        // settings path builds a UIS_SettingsForAllPrints, which is also taken
                        // whenever mNewWorkingProject is true.
                        if (!mNewWorkingProject && !UIS_SettingsForAllPrints.class.isAssignableFrom(mNextState)) {
                            AbsActivityCewe.setWorkingProject(getContext(), mWorkingProject);
                            ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
                                    getController(), "___", mWorkingProject, false);

                        } else {
                            AbsActivityCewe.setWorkingProject(getContext(), mWorkingProject);
                            UIStates.setGoingForward(getController(),
                                    () -> new UIS_SettingsForAllPrints(getController(), mWorkingProject));
                        }
                    }
                });
            }
        } else {
            throw new NotYetImplementedException();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bottom bar is measured first so its height can be subtracted. Example: height 1920
        // and bar height 200 give the picker exactly 1720 pixels at full width.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int bottomBarWidthSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);
        int bottomBarHeightSpec = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.AT_MOST);
        mViewBottomActionBar.measure(bottomBarWidthSpec, bottomBarHeightSpec);

        int filePickerViewHeight = height - mViewBottomActionBar.getBottomBarHeight();

        int filePickerWidthSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);
        int filePickerHeightSpec = View.MeasureSpec.makeMeasureSpec(filePickerViewHeight,
                View.MeasureSpec.EXACTLY);
        mFilePicker.getView().measure(filePickerWidthSpec, filePickerHeightSpec);

        // The expanded view gets the parent's own specs so it can cover everything.
        mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        // The picker is destroyed before the base class releases the state.
        mFilePicker.destroy();
        super.release();

    }


    /**
     * Update the project
     */
    protected ListenableFuture updateProject(boolean createProjectIfUnused) {
        // Three cases. An existing project with no model or no prints, when creation is not
        // allowed, is removed from the workspace on MiscExecutor, and the future yields false if
        // removal throws. Any other non-null project is reconciled on a background task. A null
        // project returns null.
        if (mWorkingProject != null && (!mWorkingProject.getModel().isPresent() || mWorkingProject.getModel().get().prints().isEmpty()) && !createProjectIfUnused) {
            // nothing was added to this new project, abort and delete project entry
            return Globals.MiscExecutor.submit(() -> {
                try {
                    ((UIController<?>) mController).getWorkspace().remove(mWorkingProject.getId()).get();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }

            });
        } else if (mWorkingProject != null) {
            // Runs on a background task through GCD and awaits it there. An exception inside is
            // printed and fails the returned future, so a failed creation, insertion or save does
            // not go on to the next state.
            return GCD.submit("makeProject", () -> Task.create(Exec.inBackground(), () -> {
                try {
                    boolean modified = false;

                    // create project name
                    String dateString = android.text.format.DateFormat.getDateFormat(mContext).format(new Date());
                    String projectName = getRString(R.string.sc_created_at, dateString);

                    // no previously inserted VFSs
                    boolean newProject = mFilesAlreadyInWorkingProject == null;

                    // If the workspace no longer has the project, a new one of the same class is
                    // created, and the old baseline is ignored because newProject becomes true.
                    if (!isProjectExisting()) {
                        newProject = true;
                        mWorkingProject = createProject(projectName);
                    }

                    if (newProject) {
                        // A new project gets all selected ids with the standard format, and its
                        // first history version is pushed.
                        mWorkingProject.initEmpty(projectName, new ArrayList<>(mSelectedFiles), mStandardFormat);
                        mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Created Project");
                    } else {
                        // insert new VFSs (which arent already present in the project)
                        for (Id file : mSelectedFiles) {
                            if (mFilesAlreadyInWorkingProject.contains(file)) {
                                continue;
                            }
                            modified = true;// changed

                            PrintAspectRatio ratio = mWorkingProject.getModel().get().lastUsedSettings().get().defaultAspectRatio().get();
                            mWorkingProject.getAbstraction(PrintsEditor.class).get().addPrint(file, mStandardFormat, mWorkingProject.getModel().get().lastUsedSettings().get().defaultQuantity().get(), ratio);
                        }

                        // removed from files which are no longer in selectedVFSs 
                        for (Id fileToBeRemoved : mFilesAlreadyInWorkingProject) {
                            if (mSelectedFiles.contains(fileToBeRemoved)) {
                                continue;
                            }
                            modified = true;// changed
                            mWorkingProject.getAbstraction(PrintsEditor.class).get().removePrints(fileToBeRemoved);
                        }

                        if (modified) {
                            mWorkingProject.getHistoryProvider(mWorkingProject).pushVersion(mWorkingProject.getModel().get(), "Added/Removed images");
                        }
                    }

                    // save current picker path
                    Optional<IFilePicker.LocationSettings> locationSettingsOptional = mFilePicker.getLocationSettings();
                    if (locationSettingsOptional.isPresent()) {
                        CWProjectAbstractPrints project = mWorkingProject;

                        PrintCollection model = project.getModel().asNullable();
                        if (model != null) {
                            LastUsedSettings lastUsedSettings = model.lastUsedSettings().get();
                            lastUsedSettings.filePickerSourceId().set(locationSettingsOptional.get().getSourceId());
                            lastUsedSettings.filePickerDirectory().set(locationSettingsOptional.get().getDirectory().asNullable());
                            lastUsedSettings.filePickerOffset().set(locationSettingsOptional.get().getFirstVisibleFile().asNullable());


                            project.save(CWProject.SafeKind.Auto);

                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes an error result carrying its class, so the GCD future
                    // fails.
                    return std.Result.err(new Err<>(e.getClass(), e));
                }
                return std.Result.none();
            }).await().get());
        } else {
            return null;
        }
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Order of back handling: close the zoom first, then move the picker up a level, then
        // leave the screen. Always returns true, so the press is always consumed.
        if (mExpandedImageView.onBackButtonPress()) {
            return true;
        }

        if (mFilePicker.canGoUp()) {
            mFilePicker.goUp();
            return true;
        }

        onGoBack();
        return true;
    }

    /**
     * Creates a project of the current project's class with normal status; the local variable
     * shadows the field. If a store location exists, it is written during an auto-save, and a save
     * error is thrown so updateProject's catch fails the future.
     */
    protected CWProjectAbstractPrints createProject(String projectName) throws Err.ErrException {
        CWProjectAbstractPrints mWorkingProject = ((UIController<?>) mController).getWorkspace()
                .create(this.mWorkingProject.getClass(), projectName, DTProjectStatus.ProjectStatus.Normal)
                .get();
        // store location
        if (mStoreLocation != null) {
            std.Result<None, DSErr> r = mWorkingProject.save(CWProject.SafeKind.Auto, source -> {
                return CWProjectIndex.writeStoreLocation(source, mStoreLocation);
            });
            if (r.hasErr()) {
                throw r.getErr().asException();
            }
        }
        return mWorkingProject;
    }

    protected boolean isProjectExisting() {
        // Blocks until the workspace answers whether it holds the project's id.
        return ((UIController<?>) mController).getWorkspace().has(mWorkingProject.getId()).get();
    }

    public boolean getUpdateProjectOnBackAction() {
        return mUpdateProjectOnBackAction;
    }

    public void setUpdateProjectOnBackAction(boolean updateProjectOnBackAction) {
        this.mUpdateProjectOnBackAction = updateProjectOnBackAction;
    }

    /**
     * Print ids the project had when this screen took it over; null means there is no baseline
     * yet.
     */
    protected Set<Id> mFilesAlreadyInWorkingProject;

    protected void onGoBack() {
        // With creation disallowed, an unused project is deleted before going back, while a used
        // one is still reconciled and saved.
        if (mUpdateProjectOnBackAction) {
            updateProject(false, new Runnable() {
                @Override
                public void run() {
                    ((UIController<?>) mController).goBackward();
                }
            });
        } else {
            ((UIController<?>) mController).goBackward();
        }

    }

    /**
     * Rebuilds the whole action bar on every call, because the configurator is cleared first.
     */
    protected void setActionBar(String locationName, boolean hasSomeFiles) {
        this.mCurrentLocName = locationName;

        Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_Photoselection! (Title: " + getRString(R.string.choose_photos) + ")");
        getActionbarConfigurator().clear();
        if (mFilePicker != null) {
            // Up in the action bar behaves exactly like the hardware back button.
            getActionbarConfigurator().setHierarchyUpAction((item) -> {
                dispatchBackButtonClick();
            });
        }
        getActionbarConfigurator().setTitle(locationName)
                .setActionbarMenu(R.menu.menu_photoselection)
                .addAction(R.id.action_select_all, (item) -> {
                    mFilePicker.selectAllInCurrentLocation();
                })

                .addAction(R.id.action_deselect_all, (item) -> {
                    mFilePicker.deselectAllInCurrentLocation();
                })

                .addAction(R.id.action_config, (item) -> {
                    // The config action opens the source-manager settings dialog.
                    SourceManager.showSettingsDialog((ContextProvider) mController, null);
                })
                .setListenerOnCreateOptionsMenu((menu) -> {
                    // Select-all and deselect-all are shown only when the location has files and
                    // the picker is inside a location; config is shown only when there is no
                    // current location. The guard skips menus that lack these items.
                    if (menu != null && menu.findItem(R.id.action_select_all) != null && menu.findItem(R.id.action_deselect_all) != null) {
                        menu.findItem(R.id.action_select_all).setVisible(hasSomeFiles && mFilePicker.getCurrentLocation().isPresent());
                        menu.findItem(R.id.action_deselect_all).setVisible(hasSomeFiles && mFilePicker.getCurrentLocation().isPresent());
                        menu.findItem(R.id.action_config).setVisible(!mFilePicker.getCurrentLocation().isPresent());
                    }
                }).apply();
    }


    /**
     * Replaces the picker selection with ids on a GCD job and shows progress after 500 ms without
     * allowing cancel; any earlier progress display is dismissed first.
     */
    protected ListenableFuture setSelectedFiles(final Collection<Id> ids) {
        ListenableProgressFuture future = GCD.submit("setSelectedFiles", new ProgressCallable<Float, Object>() {

            @Override
            public Object call() throws Exception {

                final List<Task<None>> taskList = new ArrayList<Task<None>>();

                // placeholder so the task list is never empty
                taskList.add(Task.create(std.Result.none()));
                final AtomicInteger doneCnt = new AtomicInteger(0);

                // deselect all previous
                mFilePicker.getSelection().deselectAll();

                // select new ids
                final float size = ids.size();
                for (Id id : ids) {

                    // change datasource id
                    final Id loadedId = id.getDataSourceId().equals("hr") ? DataSourceHashResources.getLocalId(id) : id;

                    Task<None> future = mFilePicker.getSelection().select(loadedId)
                            .whenDone(Exec.inMain(), result -> {
                                publishProgress(doneCnt.incrementAndGet() / size);
                                return std.Result.none();
                            });
                    taskList.add(future);
                }

                // Failures are mapped to none, so the final step always runs. It stores the ids
                // exactly as passed, not the mapped ones, overwriting the sets left by the
                // listener's events; await keeps the GCD job open until then.
                Task.withAll(Exec.inBackground(), failures -> std.Result.none(),
                        taskList.toArray(new Task[taskList.size()])

                ).whenDone(Exec.inMain(), none -> {
                    // remember the selected ids
                    updateUI(mSelectedFiles = new TreeSet<>(ids));
                    return std.Result.none();
                }).await();
                return null;
            }

        });
        ((UIController<?>) mController).getFutureManager().dismiss();
        ((UIController<?>) mController).getFutureManager().prepare(future).setCancelable(false).setProgressDelay(500).attach();
        return future;
    }

    /**
     * Exposes the picker that this screen creates and destroys.
     */
    public IFilePicker getFilepicker() {
        return mFilePicker;
    }

    /**
     * Takes the project's current print ids as both selection and baseline, then forces the next
     * state. The comparison in updateProject then finds no differences and only saves the picker
     * position.
     */
    public void onAlienRestoreHistory() {
        Set<Id> usedFileIds = mWorkingProject.getAbstraction(PrintsEditor.class).get().groupById().keySet();
        mSelectedFiles = usedFileIds;
        mFilesAlreadyInWorkingProject = usedFileIds;

        goToNextState(true);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable r) {
        // Always returns false for a prior state change.
        return false;
    }

    /**
     * Does nothing until a working project exists; otherwise queues a preview build from the given
     * pool.
     */
    public void makePreview(DataSourcePool dataSourcePool, Id fileId) {
        ImagePreviews imgPreviews = getImagePreviews();
        if (imgPreviews == null) {
            return;
        }
        imgPreviews.queuePreviewUpdate(dataSourcePool, fileId);
    }

    /**
     * Does nothing when there is no preview store; otherwise queues removal of the file's preview.
     */
    public void removePreview(Id id) {
        ImagePreviews imgPreviews = getImagePreviews();
        if (imgPreviews == null) {
            return;
        }
        imgPreviews.queuePreviewRemoval(id);
    }

    /**
     * Synchronized lazy creation under "previews" in the project's data. It returns null while
     * there is no project and tries again on the next call.
     */
    private synchronized ImagePreviews getImagePreviews() {
        if (mImagePreviews != null) {
            return mImagePreviews;
        }

        if (mWorkingProject == null) {
            return null;
        }

        mImagePreviews = ImagePreviews.create(mWorkingProject.getData(), Path.create("previews"));
        return mImagePreviews;
    }
}
