/*
 * UI state where the user picks a design style for a photobook in the assistant. The constructor
 * sets the background and the up action, loads layout filters, and builds a ViewDesignChooserPB
 * from a two-column DesignChooserPBConfig. The config carries a style-selected listener and an
 * ExpandedViewPagerViewCreator. Choosing a style, either from the grid or from the preview pager's
 * action button, stores the style in the shared InfoAssistent and takes one of three paths. With
 * no photos it creates an empty book. With MAIC enabled it auto-generates a project and opens the
 * editor. Otherwise it moves on to page configuration. Layout and measuring go to the chooser
 * view.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilaro.wiz.Profiler;
import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.views.ExpandedViewPager;
import de.brilaro.cewe.applib_book.PhotoReduction.UIS_ReducePhotos;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.maic.model.MaicService;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.applib_book.ui.task.assistent.DesignChooserPBConfig;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewDesignChooserPB;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewImageWithDesignInfo;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewImageWithDesignInfoAndName;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UIS_AssistentStylePB_V2 extends AbsUIS {

    private InfoAssistent mSettings;
    /**
     * May be none, as the title step passes it; it is handed on only to UIS_AutoGenConfigurePages
     * in the non-MAIC path.
     */
    private Optional<IFilePicker.LocationSettings> mFilepickerSettings;
    private ViewDesignChooserPB mViewDesignChooser;
    /**
     * Resource factory from the resources module; it provides the construction manuals and the DLC
     * manager that loads design styles and their downloads.
     */
    protected CWResources mCWResources;
    /**
     * Loaded in the constructor from the layout provider, not taken from the filterRef argument,
     * and passed to the page configuration step.
     */
    private LayoutProvider.LayoutFilterRef mFilterRef;

    /**
     * Creates a new ui-state
     *
     * @param controller     the active controller
     * @param name           simple identifier
     * @param settings       settings object
     * @param views          option. Views attached to this state. Will be destroyed if this instance has been
     *                       destroyed
     */

    public UIS_AssistentStylePB_V2(UIController controller, String name, InfoAssistent settings, Optional<IFilePicker.LocationSettings> filepickerSettings, LayoutProvider.LayoutFilterRef filterRef, View... views) throws SwitchingException {
        super(controller, name, views);
        mSettings = settings;
        mFilepickerSettings = filepickerSettings;
        mCWResources = controller.getCEWE().getModule(CWMResources.class).getFactory();

        mController.getActivity().getWindow().getDecorView().setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.default_structured_background));


        StandardActionbarConfigurator cfg = controller.getActionbarConfigurator()
                .setRespectInLayout(true);
        // The up action and the chooser's back callback both call goToPrevPage, so either one
        // moves the controller backward.
        cfg.setHierarchyUpAction(de.brilaro.cewe.applib.book.R.string.assistant_style_title, item -> goToPrevPage());
        cfg.apply();

        mFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();

        DesignChooserPBConfig config = new DesignChooserPBConfig();
        config.setDrawableIdBackground(de.brilaro.cewe.applib.book.R.drawable.default_structured_background);
        config.setDesiredColumnCount(2);
        // Every selection first writes the style id into mSettings, which later steps read. The
        // branch is chosen by the number of selected photos and then by whether MAIC is enabled.
        config.setOnStyleSelectedListener(styleId -> {
            mSettings.setStyle(styleId);
            getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUsedAssistent(true);

            //if no photos are selected, just create the empty book
            if (mSettings.getSelectedPhotos().size() == 0) {
                createEmptyBook();
            } else if (MaicService.isMaicEnabled(mContext)) {
                // Runs the whole auto-generation inside a waiting dialog, then opens the editor
                // with the generated book.
                WaitingDialog.forRunnable(getContext(), true, null, () -> {
                    try {
                        de.brilaro.core.concurrent.ListenableProgressFuture<Float, CWProjectBook> task = Autogenerator.autoGenerateProject(getController(), mSettings, true);
                        // get() blocks until generation finishes. An interruption ends up in the
                        // empty catch, and any other failure is rethrown unchecked from the
                        // runnable.
                        CWProjectBook book = task.get();
                        ProjectSpecifics.switchToUIS(
                                UIStates.UIDirection.Forward,
                                getController(),
                                "openEditor",
                                book,
                                true
                        );
                        //Nothing more to do if autogeneration was cancelled
                    } catch (InterruptedException ignore) {
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            } else {
                // Fallback when MAIC is off: the page configuration state receives the same
                // settings, which now hold the chosen style.
                UIStates.setGoingForward(getController(), () ->
                        new UIS_AutoGenConfigurePages(getController(),
                                mSettings, mFilepickerSettings, mFilterRef, false));

            }
        });
        // Supplies the preview pager and its click handling, so a style can also be chosen from
        // the enlarged previews.
        config.setViewCreator(new ExpandedViewPagerViewCreator());

        // The chooser's back callback returns true to mark the press as handled after navigating
        // back.
        mViewDesignChooser = new ViewDesignChooserPB(controller, mSettings.getIdArticle(), () -> {
            goToPrevPage();
            return true;
        }, config);

        addView(mViewDesignChooser);
    }


    /**
     * Builds a photo-reduction state that shares this state's InfoAssistent instance.
     */
    private AbsUserInterfaceState createPhotoReductionState() throws SwitchingException {
        UIS_ReducePhotos s = new UIS_ReducePhotos(getController());
        s.setInfoAssistant(mSettings);
        return s;
    }

    /**
     * Creates an empty photobook with the selected style; used when no photos are selected.
     */
    private void createEmptyBook() {
        try {
            // Read on the calling thread before forking. A missing construction manual therefore
            // raises EntityNotFoundException here, and the outer catch turns it into a
            // RuntimeException instead of it failing inside the worker.
            final int minSinglePages = mCWResources.getConstructionManualsProvider()
                    .getConstructionManualPhotobook(mSettings.getIdArticle()).getProduction().getPages().getMinSinglePages();
            //fork the task as we need asset downloads and won't block the ui-thread
            Forked.fork(() -> {
                //use a waiting dialog to float above this point.
                final WaitingDialog dialog = new WaitingDialog(getContext(), true, Thread.currentThread());
                try {
                    DesignStyleV2 style = mCWResources.getDlcManager().getDesignStyle(mSettings.getStyle());
                    try {
                        // A failure to fetch previews is only logged, and book creation goes on.
                        mCWResources.getDlcManager().ensureDesignStylePreviews(mSettings.getStyle());
                    } catch (DLCManager.DLCManagerException | InterruptedException e) {
                        //Don't crash the app in this case
                        LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                    }
                    // An error callback is passed only when the developer console flag
                    // sTestDesignStyles is set; otherwise the download gets null.
                    Autogenerator.ErrorCallback callback = ViewManagementConsole.sTestDesignStyles ? new Autogenerator.ErrorCallback(getContext()) : null;
                    UtilDownload.downloadStyleDependencies(mCWResources.getDlcManager(), style, 4, false, callback);
                    // The starts and stops are balanced. "call" and "create" start here; the first
                    // stop follows creation, "initEmpty" is started and stopped, and the last stop
                    // pairs with "call" before the profile is logged.
                    Profiler prof = ProfilerFactory.getThreadLocalProfiler();
                    prof.reset();
                    prof.start(getClass(), "call");
                    prof.start(CWWorkspace.class, "create");
                    CWProjectBook book = getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(
                            CWProjectBook.class,
                            mSettings.getTitle(),
                            DTProjectStatus.ProjectStatus.Normal
                    ).get();
                    // A null book or an interrupted worker is treated as cancellation. The
                    // InterruptedException reaches the catch below, which returns without an error
                    // dialog.
                    if (book == null || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Once the book exists, any failure removes it from the workspace again and
                    // rethrows. The outer handler then logs the failure and shows an error dialog
                    // on the main thread.
                    try {
                        prof.stop();
                        prof.start(CWProjectBook.class, "initEmpty");
                        book.initEmpty(
                                mSettings.getIdArticle(),
                                mSettings.getTitle(),
                                mSettings.getName(),
                                minSinglePages,
                                style
                        );
                        prof.stop();

                        // tracking
                        getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(mCWResources, book);

                        prof.stop();
                        LoggerFactory.getLogger(getClass()).info("profiler: {}", prof);

                        // Analytics and the switch to the photobook UI are posted to the main
                        // thread, because this code runs on the forked worker.
                        main.run(() -> {
                            getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventUsedAssistent(false);
                            ProjectSpecifics.switchToUISPhotobook(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", book, true);
                        });
                    } catch (Throwable ex) {
                        //remove this unfinished book again
                        getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                        throw ex;
                    }
                } catch (InterruptedException ex) {
                    return;
                } catch (Throwable ex) {
                    Log.e(getClass(), ex);
                    main.run(() -> Dlg.fixShowError(getContext(), ex, Optional.none()));
                } finally {
                    dialog.release();
                }
            });
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("Failed to create an empty photobook, error:" + e.getMessage());
        }
    }

    private void goToPrevPage() {
        getController().goBackward();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The null check covers layout calls that arrive before the constructor has assigned the
        // chooser.
        if (mViewDesignChooser != null) {
            mViewDesignChooser.layout(l, t, r, b);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is also delegated only once the chooser exists.
        if (mViewDesignChooser != null) {
            mViewDesignChooser.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // The press goes to the chooser, and the method returns true whatever the chooser answers.
        if (mViewDesignChooser.dispatchBackButtonClick()) {

        }
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable action) {
        return false;
    }

    /**
     * Supplies the full-screen preview pager for a style and wires its action button to the same
     * style-selected listener the grid uses.
     */
    private class ExpandedViewPagerViewCreator implements DesignChooserPBConfig.ViewCreator<ExpandedViewPager> {

        @Override
        public ExpandedViewPager createExtraView(UIController controller) {
            // The same pixel padding is applied to all four sides of the pager's image.
            int padding = UIProperties.dipToPix(50f, 25f);
            ExpandedViewPager expandedViewPager = new ExpandedViewPager(controller);
            expandedViewPager.setImagePadding(padding, padding, padding, padding);
            expandedViewPager.setClickToCloseEnabled(false);
            expandedViewPager.setActionButtonVisibility(View.VISIBLE);
            expandedViewPager.setColorActionButton(R.color.cd_main);
            expandedViewPager.setBackgroundResource(de.brilaro.cewe.applib.book.R.drawable.default_structured_background);
            expandedViewPager.setIconActionButton(R.drawable.ic_navigate_next_white_48dp);
            // The pager fills its parent and is centered inside a FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            expandedViewPager.setLayoutParams(params);
            return expandedViewPager;
        }

        @Override
        public ViewImageWithDesignInfo createViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider featureDescProvider) {
            return new ViewImageWithDesignInfoAndName(context, featureDescProvider);
        }

        @Override
        public boolean onBackButtonPress(ExpandedViewPager view) {
            return view.onBackButtonPress();
        }

        @Override
        public void setClickListenerForDownload(ExpandedViewPager extraView, ViewImage2 view, Optional<DTO> dto, DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation, UIController controller, ViewDesignChooserPB.OnStyleSelectedListener styleSelectedListener) {
            // A thumbnail click does nothing when the DTO is absent. Otherwise it shows the pager,
            // binds the action button and loads the preview images.
            view.setOnClickListener(v -> {
                if (dto.isPresent()) {
                    extraView.setVisibility(View.VISIBLE);
                    extraView.setOnClickActionButton(view1 -> {
                        // The design element id is resolved when the action button is clicked,
                        // from the DTO's id and the preview orientation.
                        Id id = dto.get().getAbstraction(DTId.class).get().getValue();
                        String designElementId = UtilDesignPreviews.getDesignElementId(controller, previewOrientation, id);
                        // An id of "0" means no design element was found, so the code throws
                        // instead of selecting a style.
                        if (designElementId.equals("0")) {
                            throw new RuntimeException("There is no designelement with id 0! Image id is: " + id.toString());
                        }
                        // This goes through the same listener as a grid selection, so the
                        // empty-book, MAIC or page-configuration branch follows.
                        styleSelectedListener.onStyleSelected(designElementId);
                    });

                    // Preview ids are fetched in the background, and the zoom from the tapped
                    // thumbnail happens on the main thread. A failed result leaves the pager
                    // without images, and the task returns none.
                    Task task = Task.create(
                            Exec.inBackground(),
                            () -> Result.ok(UtilDesignPreviews.getPreviewIds(controller, previewOrientation, dto.get()))
                    ).whenDone(Exec.inMain(),
                            result -> {
                                if (result.isOk()) {
                                    extraView.zoomImageFromThumb(v, result.get());
                                }
                                return Result.none();
                            }
                    );
                    // A cancelable progress dialog is shown while the preview ids load.
                    Dlg.showTask(getContext(),
                            Optional.none(),
                            ViewProgressTaskList.TaskType.CANCELABLE,
                            task
                    ).show();
                }
            });
        }

    }

}
