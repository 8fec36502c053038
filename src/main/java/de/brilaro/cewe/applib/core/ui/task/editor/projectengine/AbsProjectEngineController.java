package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.math.Vec2f;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import std.Optional;

/**
 * Displays/deals with a project using {@link IProjectRenderEngine}, {@link IProjectTouchEngine} and
 * {@link IProjectEditEngine}.
 */
public abstract class AbsProjectEngineController<ProjectType, ObjType, PrjGrpId> {
    /**
     * Listener that informs about rendering of previews.
     *
     */
    public interface ListenerOnRender<PrjGrpId> {
        /**
         * Informs that a rendering task has started.
         */
        void onRender();

        /**
         * Informs about render progress.
         *
         * @param percentage Progress between 0 and 1.
         */
        void onRender(float percentage);

        /**
         * Informs that a previewrendering task has finished.
         */
        void onRendered(PrjGrpId prjGrpId);

        /**
         * Informs that on or more previewrendering tasks have failed.
         *
         * @param failure The failure.
         */
        void onRenderFailed(Throwable failure);
    }

    /**
     * Implement to receive notifications about undo/redo snapshots.
     *
     */
    public interface ListenerHistory {
        /**
         * Is to be called if an undo- snapshot should be added to a history.
         */
        void onUndoSnapshot();

        /**
         * Is called after an undo was done.
         *
         * @param action The action that was undone.
         */
        void onUndo(HistoryAction action);

        /**
         * Is called after a redo was done.
         *
         * @param action The action that was redone.
         */
        void onRedo(HistoryAction action);
    }

    /**
     * Implement to receive notifications about setting viewport (view size for canvas).
     *
     */
    public interface ListenerOnSetViewport {
        /**
         * Informs you that viewport was choosen.
         *
         * @param width  Width.
         * @param height height.
         */
        void onSetViewport(int width, int height);
    }

    /**
     * Implement to receive notifications about changing group id.
     *
     */
    public interface ListenerOnChangeGroupId<PrjGrpId> {
        /**
         * Is called by the {@link AbsProjectEngineController} to inform listening implementations about
         * changing group id.
         */
        void onChangeGroupId(PrjGrpId prjGrpId);
    }

    /**
     * Implement to receive notifications about invalidation.
     *
     */
    public interface ListenerOnInvalidate<PrjGrpId> {
        /**
         * Is called by the {@link AbsProjectEngineController} to inform listening implementations about
         * invalidation of the current group.
         */
        void onInvalidate(PrjGrpId prjGrpId);
    }

    /**
     * Implement to receive notifications about changing project orientation
     *
     */
    public interface ListenerOnPrjOrientationChanged {
        /**
         * Is called by the {@link AbsProjectEngineController} to inform listening implementations about
         * changing project orientation.
         *
         * @param sizeChanged True if {@link UtilWDYPPM.Orientation#isWidthHeightSwapped(Orientation)} was
         *                    changed.
         */
        void onPrjOrientationChanged(UtilWDYPPM.Orientation prjOrientation, boolean sizeChanged);
    }

    public interface ListenerOnSettingContent {
        /**
         * Is called before content is added to a project.
         *
         * @param content The content that will be set.
         */
        void onSettingContentStart(Object content);

        /**
         * Is called at the end of adding content to a project.
         *
         * @param content The content that will be set.
         */
        void onSettingContentEnd(Object content);
    }

    /**
     * Implement to receive notifications about user clicking on current selected object.
     *
     */
    public interface ListenerOnClickObjSel {
        /**
         * Is called by the {@link AbsProjectEngineController} to inform listening implementations about
         * user click.
         *
         * @param idSel Id of the selected object.
         */
        void onClickObjSel(String idSel);
    }

    /**
     * Implemented by the world around {@link AbsProjectEngineController} to enable drawing.
     *
     */
    public interface ListenerOnDraw {
        boolean onDraw(Canvas canvas);
    }

    /**
     * Implement to receive notifications about selecting or deselecting objects.
     *
     */
    public interface ListenerOnSelectObject {
        /**
         * Is called by {@link AbsProjectEngineController} to inform listening implementations about user
         * selection.
         *
         * @param objId id of the object being selected.
         */
        void onSelectObject(String objId);

        /**
         * Is called by {@link AbsProjectEngineController} to inform listening implementations about user
         * deselection.
         */
        void onClearSelection();
    }

    protected ImagePreviews mImagePreviews;

    private final CWProject<ProjectType> mProject;
    /**
     * The current active prjgrp id represented by a generic
     */
    protected PrjGrpId mCurrentPrjGrpId;
    /**
     * Optional render engine for the storyboard.
     */
    protected IProjectRenderEngine<?, PrjGrpId> mStoryboardRenderEngine;
    protected IGraphics mGraphics;
    private IProjectRenderEngine<?, PrjGrpId> mEngineRender;
    private IProjectTouchEngine<ObjType, PrjGrpId> mEngineTouch;
    private IProjectEditEngine<?, PrjGrpId> mEngineEdit;
    private IViewProjectEngine mViewProjectEngine;
    private ListenerOnRender mListenerOnRender;
    private UtilWDYPPM.Orientation mProjectOrientation = UtilWDYPPM.Orientation.DEFAULT;
    private ListenerOnPrjOrientationChanged mListenerOnPrjOrientationChanged;
    private IProjectTouchEngine.ListenerViewMatrix mListenerViewMatrix;
    private ListenerHistory mListenerHistory;
    private ListenerOnSelectObject mListenerOnSelectObject;
    private ListenerOnClickObjSel mListenerOnClickObjSel;
    /**
     * current Viewmatrix.
     */
    private IMatrix mMatrixView;
    private ListenerOnSetViewport mListenerOnSetViewport;
    /**
     * Informs clients about stating and finishing to set/add content to a project.
     */
    private ListenerOnSettingContent mListenerOnSettingContent;
    /**
     * Sequence counter for postInvalidateView, starting at Long.MIN_VALUE so the first increment
     * gives MIN_VALUE + 1 and numbers only compare for equality.
     */
    private AtomicLong mInvalidateQueue = new AtomicLong(Long.MIN_VALUE);
    /**
     * Listens to the change of {@link #mCurrentPrjGrpId}.
     */
    private ListenerOnChangeGroupId<PrjGrpId> mListenerOnChangeGrpId;
    private ListenerOnInvalidate<PrjGrpId> mListenerOnInvalidate;

    /**
     * Counts consecutive stale invalidate callbacks that were dropped; reset to 0 after each real
     * view invalidate.
     */
    private AtomicInteger mSkips = new AtomicInteger(0);

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AbsProjectEngineController(IGraphics graphics, CWProject<ProjectType> project) {
        mProject = project;
        mGraphics = graphics;
    }

    /**
     * Sets up {@link #mEngineRender}/{@link #mEngineTouch}/{@link #mEngineEdit} and registers internal listeners
     * to self. Does nothing if the engines were already set.
     */
    protected void setEngines(IProjectRenderEngine<?, PrjGrpId> renderEngine,
                              IProjectTouchEngine<ObjType, PrjGrpId> touchEngine,
                              IProjectEditEngine<?, PrjGrpId> editEngine) throws ExecutionException,
            InterruptedException {
        // Engines are set only once; a second call keeps the first engines and skips
        // re-registering listeners and onLazyInitialize.
        if (mEngineRender != null) {
            return;
        }

        mEngineRender = renderEngine;
        mEngineTouch = touchEngine;
        mEngineEdit = editEngine;

        mEngineRender.setProject(mProject);
        mEngineTouch.setProject(mProject);
        mEngineEdit.setProject(mProject);
        if (mStoryboardRenderEngine != null) {
            mStoryboardRenderEngine.setProject(mProject);
        }
        // Must run after the engines have the project and before the listeners are attached: it
        // picks the first group and pushes group id and a fresh identity view matrix into all
        // three engines.
        resetSettings();
        mEngineRender.setListenerOnInvalidated(() -> {
            // forward the invalidation
            postInvalidateView();
        });

        // Render callbacks may come from worker threads; the dispatch helpers repost them to the
        // main thread before reaching mListenerOnRender.
        mEngineRender.setListenerOnRender(new ListenerOnRender<PrjGrpId>() {
            @Override
            public void onRender() {
                dispatchOnRender();
                postInvalidateView();
            }

            @Override
            public void onRender(float progress) {
                dispatchOnRender(progress);
            }

            @Override
            public void onRendered(PrjGrpId prjGrpId) {
                dispatchOnRendered(prjGrpId);
            }

            @Override
            public void onRenderFailed(Throwable failure) {
                dispatchOnRenderFailed(failure);
            }
        });

        mEngineTouch.setListenerTouchEngine(new IProjectTouchEngine.ListenerTouchEngine() {
            @Override
            public void onMark(String idArea) {
                mEngineEdit.mark(idArea);
                postInvalidateView();
                AbsProjectEngineController.this.onMark(idArea);
            }

            @Override
            public void onRemMark(String idArea) {
                mEngineEdit.remMark(idArea);
                postInvalidateView();
                AbsProjectEngineController.this.onRemMark(idArea);
            }

            @Override
            public void onClickLeftOfPrj() {
            }

            @Override
            public void onClickRightOfPrj() {
            }

            @Override
            public void onClickSelected(String idSel) {
                if (mListenerOnClickObjSel != null) {
                    mListenerOnClickObjSel.onClickObjSel(idSel);
                }
            }

            @Override
            public void onSelect(String idArea) {
                mEngineEdit.select(idArea);
                mEngineRender.select(idArea);
                postInvalidateView();
                AbsProjectEngineController.this.onSelect(idArea);
                if (mListenerOnSelectObject != null) {
                    mListenerOnSelectObject.onSelectObject(idArea);
                }
            }

            @Override
            public void onRemSelect(String idArea) {
                mEngineEdit.remSelect(idArea);
                mEngineRender.clearSelection();
                postInvalidateView();
                AbsProjectEngineController.this.onRemSelect(idArea);
                if (mListenerOnSelectObject != null) {
                    mListenerOnSelectObject.onClearSelection();
                }
            }
        });

        mEngineTouch.setListenerViewMatrix(new IProjectTouchEngine.ListenerViewMatrix() {
            @Override
            public void onViewMatrixStart() {
                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixStart();
                }
                postInvalidateView();
            }

            @Override
            public void onViewMatrixChanged(IMatrix matrix) {
                mEngineRender.setViewMatrix(matrix);
                mEngineEdit.setViewMatrix(matrix);
                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixChanged(matrix);
                }

                postInvalidateView();
            }

            @Override
            public void onViewMatrixEnd() {
                if (mListenerViewMatrix != null) {
                    mListenerViewMatrix.onViewMatrixEnd();
                }
                postInvalidateView();
            }

        });

        mEngineEdit.setListenerOnDirtyObjects(new IProjectEditEngine.ListenerOnDirtyObjects() {
            @Override
            public void onPreviewInvalidated(GroupId prjGrpId) {
                // Unchecked cast: the edit engine reports a GroupId, which is assumed to be the
                // PrjGrpId type of this controller.
                AbsProjectEngineController.this.onInvalidate((PrjGrpId) prjGrpId);
            }

            @Override
            public void onRedraw() {
                postInvalidateView();
            }

            @Override
            public void onDirtyObjectsAll() {
                AbsProjectEngineController.this.invalidate();
            }
        });

        // Subclass hook runs last, so overrides see fully wired engines and listeners.
        onLazyInitialize(mProject);
    }

    public void setProjectOrientation(UtilWDYPPM.Orientation projectOrientation) {
        UtilWDYPPM.Orientation oldOrientation = mProjectOrientation;
        // Unchanged orientation skips engine updates and the listener call.
        if (oldOrientation == projectOrientation) {
            return;
        }
        // True only when the old and new orientation differ in whether width and height are
        // swapped, e.g. a change between two orientations that both swap reports false.
        boolean sizeChanged = UtilWDYPPM.Orientation.isWidthHeightSwapped(oldOrientation) != UtilWDYPPM.Orientation.isWidthHeightSwapped(projectOrientation);
        mProjectOrientation = projectOrientation;
        mEngineEdit.setProjectOrientation(projectOrientation);
        mEngineRender.setProjectOrientation(projectOrientation);
        invalidateStoryboardEngine();
        mEngineTouch.setProjectOrientation(projectOrientation);
        if (mListenerOnPrjOrientationChanged != null) {
            mListenerOnPrjOrientationChanged.onPrjOrientationChanged(projectOrientation, sizeChanged);
        }
    }

    public UtilWDYPPM.Orientation getProjectOrientation() {
        return mProjectOrientation;
    }

    /**
     * Gets a copy of the current view matrix. This means changing this matrix
     * <strong>won't</strong> change the view matrix of the controller.
     *
     * @return Copy of the view matrix.
     */
    public final IMatrix getViewMatrix() {
        // A fresh matrix from the same graphics is filled with the current values, so callers
        // cannot alter the controller's view matrix.
        IMatrix matrix = mMatrixView.getGraphics().createMatrix();
        matrix.set(mMatrixView);

        return matrix;
    }

    /**
     * Called at the end of {@link #setEngines(IProjectRenderEngine, IProjectTouchEngine, IProjectEditEngine)}.
     */
    protected void onLazyInitialize(CWProject<ProjectType> project) {

    }

    /**
     * Call this to tell current working groupid that project has been modified.
     */
    public void invalidate() {
        // Before setEngines the engines are null; invalidating is a no-op then and no listener is
        // told.
        if (mEngineRender == null) {
            // not initialized
            return;
        }

        // Order matters: the subclass pre-hook runs before engines are invalidated, the post-hook
        // and listener after the redraw has been posted.
        onInvalidate(mCurrentPrjGrpId);
        mEngineRender.invalidate();
        mEngineTouch.invalidate();
        mEngineEdit.invalidate();
        invalidateStoryboardEngine();
        postInvalidateView();
        onInvalidated(mCurrentPrjGrpId);

        if (mListenerOnInvalidate != null) {
            mListenerOnInvalidate.onInvalidate(mCurrentPrjGrpId);
        }
    }

    /**
     * Call this to tell current working groupid that project has been modified only values(e.g. border).
     */
    public final void invalidateJustValues() {
        if (mEngineRender == null) {
            // not initialized
            return;
        }

        mEngineRender.invalidate();
        mEngineTouch.invalidate();
        mEngineEdit.invalidate();
    }

    /**
     * Calling this invalidates bounding of any object in project e.g. if project orientation.<br> is swapped width
     * height.
     */
    public final void invalidateBounds() {
        // Unlike invalidate, this has no null guard and must only be called after setEngines.
        mEngineRender.invalidateBounds();
        mEngineTouch.invalidateBounds();
        mEngineEdit.invalidateBounds();
        postInvalidateView();
    }

    public void gotoNextPrjGrpId() {
        if (mProject == null) {
            return;
        }
        PrjGrpId newMId = getGroupIdNext(mCurrentPrjGrpId, getData());
        // Reference comparison: the subclass returns the same instance when there is no next
        // group, which ends navigation here.
        if (newMId == mCurrentPrjGrpId) {
            return;
        }
        mCurrentPrjGrpId = newMId;
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
    }

    public final void gotoPrevPrjGrpId() {
        if (mProject == null) {
            return;
        }

        PrjGrpId newMId = getGroupIdPrev(mCurrentPrjGrpId, getData());
        if (newMId == mCurrentPrjGrpId) {
            return;
        }
        mCurrentPrjGrpId = newMId;
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
    }

    protected final boolean gotoPrjGrpId(final PrjGrpId groupId) {
        return gotoPrjGrpId(groupId, false);
    }

    /**
     * @param force If true you will got page shown even if it is already the current one.
     * @return True if the group was changed.
     */
    public final boolean gotoPrjGrpId(final PrjGrpId groupId, boolean force) {
        if (!isGroupIdPresent(groupId)) {
            return false;
        }

        // Reference comparison; force re-dispatches the same group, which also clears the
        // selection again.
        if (mCurrentPrjGrpId == groupId && !force) {
            return false;
        }

        if (mProject == null) {
            return false;
        }

        mCurrentPrjGrpId = groupId;
        // Engines receive the new group before listeners learn of the change, the reverse of the
        // order used in next/prev navigation.
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);

        return true;
    }

    /**
     * Reset all model properties to initial (e.g. UI Engines)
     */
    private void resetSettings() {
        mMatrixView = mGraphics.createMatrix();
        mCurrentPrjGrpId = getFirstPrjGrpId();

        dispatchOnChangedPrjGrpId(mCurrentPrjGrpId);
        dispatchPrjGrpIdIndex(mCurrentPrjGrpId, true);
        dispatchMatrix(mMatrixView);
    }

    /**
     * Maps the measured view bounds by the inverse of {@link #mMatrixView}.
     */
    public RectF getViewportInViewCoordinates() {
        // Viewport corners in view pixels are mapped by the inverse view matrix to give the
        // visible rectangle in project coordinates.
        float[] bounds = new float[4]; // left, top, right, bottom
        IMatrix inverse = mGraphics.createMatrix();
        mMatrixView.invert(inverse);
        bounds[0] = 0;
        bounds[1] = 0;
        // Assumes the engine view is an android View and has been measured; before measuring both
        // sizes are 0, giving a degenerate rectangle.
        bounds[2] = ((View) mViewProjectEngine).getMeasuredWidth();
        bounds[3] = ((View) mViewProjectEngine).getMeasuredHeight();
        inverse.mapPoints(bounds);
        return new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Submits an empty task named "setting project".
     */
    public final ListenableProgressFuture<Float, Void> lazyInit() {
        return GCD.submit("setting project", new ProgressCallable<Float, Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }

        });
    }

    /**
     * Returns a semantic representation of the project.
     */
    public ProjectType getData() {
        return mProject.getModel().get();
    }

    protected final CWProject<ProjectType> getProject() {
        return mProject;
    }

    /**
     * Should be called once as soon for taskfragment as it is not needed anymore to release used instances.
     */
    public void destroy() {
        // Has no null guard; calling it before setEngines throws.
        mEngineRender.destroy();
        mEngineTouch.destroy();
        mEngineEdit.destroy();
    }

    /**
     * Usage of this method is discouraged, try to avoid that. This is done so we need to be able to access the integrated view directly.
     *
     * @return All invalidations onto the view will debounced.
     */
    public View getView(Context context) {
        // The view is created lazily once from the current engines, so call this after setEngines
        // or it receives null engines.
        if (mViewProjectEngine == null) {
            // create the actual implementation of the view ourself using factory method
            mViewProjectEngine = createView(context, mEngineRender, mEngineTouch, mEngineEdit);
            // forward listeners
            mViewProjectEngine.setListenerOnSetViewport((width, height) -> {
                onSetViewport(width, height);

                if (mListenerOnSetViewport != null) {
                    mListenerOnSetViewport.onSetViewport(width, height);
                }
            });

        }
        return (View) mViewProjectEngine;
    }

    /**
     * Easing various invalidations is done inside.
     */
    public final void postInvalidateView() {
        if (mViewProjectEngine != null) {
            // Every request gets a unique increasing number; only the callback holding the latest
            // number is treated as current when it runs on the main looper.
            final long numberOfInvalidate = mInvalidateQueue.incrementAndGet();
            // Posts to the main looper because View.invalidate must run on the UI thread, while
            // render and edit callbacks may arrive from other threads.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Coalesces bursts: a posted callback whose sequence number is no longer the
                // newest skips its invalidate, except when the skip counter is a multiple of 100.
                // Because the counter starts at 0 and resets to 0 after every real invalidate, the
                // first stale callback after a redraw still invalidates, so a flood of posts
                // cannot suppress drawing forever.
                if (numberOfInvalidate != mInvalidateQueue.get() && mSkips.get() % 100 != 0) {
                    mSkips.incrementAndGet();
                    return;
                }
                ((View) mViewProjectEngine).invalidate();
                mSkips.set(0);
            });
        }
    }

    /**
     * Registers additional listener for drawing events on {@link ViewProjectEngine}.<br> Only one can be
     * registered at a single moment.
     */
    protected final void setListenerOnDraw(Context context, ListenerOnDraw listener) {
        ((ViewProjectEngine) getView(context)).setListenerOnDraw(listener);
    }

    public void resetViewMatrix(boolean horizontal) {
        mEngineTouch.resetViewMatrix(horizontal);
    }

    public void resetViewMatrix(boolean horizontal, boolean automaticDisabled) {
        mEngineTouch.resetViewMatrix(horizontal, automaticDisabled);
    }

    public void resetViewMatrix(boolean horizontal, ObjType area, Float padding) {
        mEngineTouch.resetViewMatrix(horizontal, area, padding);
    }

    protected void onEnableDnDMode() {
    }

    protected void onDisableDnDMode() {
    }

    protected void onChangedPrjGrpId(PrjGrpId groupId) {
    }

    protected void invalidateStoryboardEngine() {
    }

    protected abstract PrjGrpId getGroupIdNext(PrjGrpId groupId, ProjectType project);

    protected abstract PrjGrpId getGroupIdPrev(PrjGrpId groupId, ProjectType project);

    public abstract void movePrjGrp(PrjGrpId fromGrpId, PrjGrpId toGrpId);

    public abstract void removePrjGrp(PrjGrpId groupId);

    protected abstract PrjGrpId getFirstPrjGrpId();

    protected void onInvalidate(PrjGrpId prjGrpId) {

    }

    protected void onInvalidated(PrjGrpId prjGrpId) {

    }

    protected void onMark(String idArea) {

    }

    protected void onRemMark(String idArea) {

    }

    protected void onSelect(String idArea) {

    }

    protected void onRemSelect(String idArea) {

    }

    protected abstract boolean isGroupIdPresent(PrjGrpId groupId);

    protected void onSetViewport(int width, int height) {
        mEngineEdit.setViewPort(width, height);
    }

    public void setListenerRender(ListenerOnRender l) {
        mListenerOnRender = l;
    }

    public void setListenerOnSelectObject(ListenerOnSelectObject l) {
        mListenerOnSelectObject = l;
    }

    public void enableDnDMode(ISelectionFilter filter) {
        onEnableDnDMode();
        mEngineTouch.setTouchModeDnD(filter);
    }

    public final void disableDnDMode() {
        onDisableDnDMode();
        mEngineTouch.setTouchModeNormal();
    }

    public boolean isDnDModeEnabled() {
        return mEngineTouch.isTouchModeDnD();
    }

    public final ObjType getSelArea() {
        return mEngineTouch.getObjSelected();
    }

    protected final ObjType getObjMarked() {
        return mEngineTouch.getObjMarked();
    }

    public void remMark() {
        mEngineTouch.remMark();
    }

    public final PrjGrpId getCurrentPrjGrpId() {
        return mCurrentPrjGrpId;
    }

    /**
     * Sets content onto project without a drop section.
     */
    public boolean setContent(Object content) {
        return setContent(content, null);
    }

    /**
     * Sets content onto project at the last touched view position.
     *
     * @param customContentNewSectionPreviewArea Drop section, can be null.
     */
    public boolean setContent(final Object content, ViewDragTargets.DropSection customContentNewSectionPreviewArea) {
        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentStart(content);
        }

        mEngineEdit.setContentSection(customContentNewSectionPreviewArea);

        // The last touch position is passed as the drop point; the y value is truncated to an int
        // while x is not.
        boolean ret = mEngineEdit.setContent(content, new Vec2f(mEngineTouch.getLastXView(), (int) mEngineTouch.getLastYView()), (idArea, historyAction) -> {
            // the sub engine does not know what has been edited, so the undo snapshot is dispatched at top level
            dispatchUndoSnapshot(historyAction);
            onContentSet(idArea);
            if (mListenerOnSettingContent != null) {
                mListenerOnSettingContent.onSettingContentEnd(content);
            }
        });
        // When the engine rejects the content the completion callback is not expected, so the end
        // notification is sent here to keep start and end paired.
        if (!ret && mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentEnd(content);
        }
        return ret;
    }

    protected void onContentSet(Optional<String> idArea) {

    }

    /**
     * Delegates to {@link IProjectEditEngine}'s setContent with a selection filter.
     */
    public boolean setContentIntoEmptyArea(final Object content, ISelectionFilter filter) {
        if (mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentStart(content);
        }

        // Same start/end pairing as setContent; the filter chooses an empty target area instead of
        // the touch position.
        boolean ret = mEngineEdit.setContent(content, filter, (idArea, historyAction) -> {
            // the sub engine does not know what has been edited, so the undo snapshot is dispatched at top level
            dispatchUndoSnapshot(historyAction);
            onContentSet(idArea);
            if (mListenerOnSettingContent != null) {
                mListenerOnSettingContent.onSettingContentEnd(content);
            }
        });
        if (!ret && mListenerOnSettingContent != null) {
            mListenerOnSettingContent.onSettingContentEnd(content);
        }
        return ret;
    }

    /**
     * Removes the preSelected/preMarked area from project and returns its id.
     */
    public final String removeContent(boolean invalidate) {
        String removed = mEngineEdit.removeContent();

        // Null means nothing preselected or premarked was removed; no hooks, invalidation or undo
        // snapshot happen then.
        if (removed == null) {
            return null;
        }

        onContentRemoved(removed);

        mEngineRender.invalidate();
        invalidateStoryboardEngine();
        dispatchUndoSnapshot(HistoryAction.REMOVE_CONTENT);
        // Despite its name, the flag clears the selection and then selects the removed id again.
        if (invalidate) {
            clearSelection();
            select(removed);
        }

        return removed;
    }

    protected final String removeContent(String areaId, boolean createSnapshot) {
        if (areaId == null) {
            return null;
        }

        mEngineEdit.removeContent(areaId);

        onContentRemoved(areaId);

        mEngineRender.invalidate();
        invalidateStoryboardEngine();
        if (createSnapshot) {
            dispatchUndoSnapshot(HistoryAction.REMOVE_CONTENT);
        }

        return areaId;
    }

    /**
     * Goes to the given group and selects an element in it.
     *
     * @param groupId Id of the group to be selected.
     * @param id      Id of a element to be selected.
     */
    public final void select(PrjGrpId groupId, String id) {
        if (!isGroupIdPresent(groupId)) {
            return;
        }
        // The return value is ignored; selecting proceeds even when the group was already current.
        gotoPrjGrpId(groupId);

        // A null id only navigates to the group and leaves the selection as the group change left
        // it.
        if (id == null) {
            return;
        }
        mEngineTouch.select(id);
        mEngineRender.select(id);
        mEngineEdit.select(id);
        if (mListenerOnSelectObject != null) {
            mListenerOnSelectObject.onSelectObject(id);
        }
        postInvalidateView();
    }

    /**
     * Selects an object to have focus
     *
     * @param idObj Id of the object to be marked (selected).
     */
    public void select(String idObj) {
        select(mCurrentPrjGrpId, idObj);
    }

    public final void selectMarkedObj() {
        String markedAreaId = mEngineTouch.getObjMarkedId();
        // Falls back to the last marked object when nothing is marked now; if both are null only
        // group navigation happens.
        if (markedAreaId == null) {
            markedAreaId = mEngineTouch.getObjMarkedLastId();
        }

        select(mCurrentPrjGrpId, markedAreaId);
    }

    /**
     * Unmarks/unselect any selected area.
     */
    public final void clearSelection() {
        mEngineTouch.clearSelection();
        mEngineRender.clearSelection();
        mEngineEdit.clearSelection();
        if (mListenerOnSelectObject != null) {
            mListenerOnSelectObject.onClearSelection();
        }
        postInvalidateView();
    }

    /**
     * Delegates to {@link IProjectEditEngine#delete()}
     */
    public void delete() {
        mEngineEdit.delete();
        // Selection is cleared after the delete so no engine keeps a reference to the removed
        // object.
        clearSelection();
        mEngineRender.invalidate();
        invalidateStoryboardEngine();
        dispatchUndoSnapshot(HistoryAction.REMOVE_OBJECT);
    }

    public void setListenerViewMatrix(IProjectTouchEngine.ListenerViewMatrix l) {
        mListenerViewMatrix = l;
    }

    public void setListenerOnClickObjSel(ListenerOnClickObjSel l) {
        mListenerOnClickObjSel = l;
    }

    public boolean changeZUp() {
        boolean up = mEngineEdit.changeZUp();
        this.postInvalidateView();
        // A snapshot is recorded even when the engine reports that the z order did not change.
        dispatchUndoSnapshot(HistoryAction.Z_UP);
        return up;
    }

    public boolean changeZDown() {
        boolean down = mEngineEdit.changeZDown();
        this.postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.Z_DOWN);
        return down;
    }

    public boolean canChangeZUp() {
        return mEngineEdit.canChangeZUp();
    }

    public boolean canChangeZDown() {
        return mEngineEdit.canChangeZDown();
    }

    /**
     * Creates a snapshot of the current model
     */
    protected abstract void createUndoSnapshot(HistoryAction historyAction);

    protected abstract HistoryAction doRedo();

    protected abstract HistoryAction doUndo();

    /**
     * Creates an undo snapshot and informs the history listener on the UI thread.
     */
    public final void dispatchUndoSnapshot(final HistoryAction historyAction) {
        // The snapshot is taken synchronously on the caller's thread; only the listener
        // notification is moved to the main thread.
        createUndoSnapshot(historyAction);

        // dispatch on the main thread, directly if already there
        Runnable r = () -> {
            if (mListenerHistory != null) {
                mListenerHistory.onUndoSnapshot();
            }
        };
        // Runs inline on the main thread so listeners see the snapshot immediately; from other
        // threads it is posted.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.mHandler.post(r);
        } else {
            r.run();
        }
    }

    public void setListenerHistory(ListenerHistory l) {
        mListenerHistory = l;
    }

    /**
     * Sets the padding which is added to the viewport.
     */
    public void setPadding(float left, float top, float right, float bottom) {
        mEngineTouch.setPadding(left, top, right, bottom);
    }

    /**
     * @param ignorePadding if padding is already subtracted from canvas size.
     */
    public float getFullViewportScale(boolean ignorePadding) {
        return mEngineTouch.getFullViewportScale(ignorePadding);
    }

    /**
     * Returns the holder of the current image previews, may be null.
     */
    public ImagePreviews getImagePreviews() {
        return mImagePreviews;
    }

    /**
     * Removes every preview whose image is no longer used by any image area of the project.
     */
    public void updateImagePreviews() {
        ImagePreviews previews = getImagePreviews();

        if (previews != null) {
            List<ImagePreview> allPreviews = previews.getAllPreviews();
            ProjectDocument pPJ = (ProjectDocument) getData();
            Iterator<Group> groupIterator = pPJ.getGroups().iterator();
            while (groupIterator.hasNext()) {
                Group pPG = groupIterator.next();
                List<Area> areas = pPG.getSortedAreas();
                Iterator<Area> areaIterator = areas.iterator();
                while (areaIterator.hasNext()) {
                    Area pPA = areaIterator.next();
                    if (pPA.hasAbstraction(AreaImage.class)) {
                        AreaImage pPAI = pPA.getAbstraction(AreaImage.class);
                        if (!pPAI.isEmpty()) {
                            // Previews are matched by the hash of the image's string form, so two
                            // different images with equal hashes keep each other's previews.
                            int hash = pPAI.getImage().toString().hashCode();
                            Iterator<ImagePreview> pIPIterator = allPreviews.iterator();
                            while (pIPIterator.hasNext()) {
                                ImagePreview pIP = pIPIterator.next();
                                // Only one matching preview is kept per image area; further
                                // previews with the same hash are deleted below.
                                if (pIP.getHashOfURI() == hash) {
                                    // Removing through the list rather than the iterator is safe
                                    // only because the loop breaks right after.
                                    allPreviews.remove(pIP);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Delete ALL unwanted previews
            Iterator<ImagePreview> pIPIterator = allPreviews.iterator();
            while (pIPIterator.hasNext()) {
                previews.removePreview(pIPIterator.next());
            }
        }
    }

    public void setListenerOnSetViewport(ListenerOnSetViewport listenerOnSetViewport) {
        mListenerOnSetViewport = listenerOnSetViewport;
    }

    public void undo() {
        // Selection is cleared first so no engine keeps a selected object that the restored model
        // may no longer contain.
        clearSelection();
        HistoryAction undoAction;
        undoAction = doUndo();
        // A null action means there was nothing to undo, and the listener is not called.
        if (undoAction != null) {
            if (mListenerHistory != null) {
                mListenerHistory.onUndo(undoAction);
            }
        }
    }

    public void redo() {
        clearSelection();
        HistoryAction redoAction;
        redoAction = doRedo();
        if (redoAction != null) {
            if (mListenerHistory != null) {
                mListenerHistory.onRedo(redoAction);
            }
        }
    }

    /**
     * Delegates to {@link IProjectEditEngine}.
     */
    public void hideEditTools() {
        mEngineEdit.hideEditTools();
    }

    /**
     * Delegates to {@link IProjectEditEngine}.
     */
    public void showEditTools() {
        mEngineEdit.showEditTools();
    }

    /**
     * Delegates to {@link IProjectEditEngine#hideSelection()}.
     */
    public void hideSelection() {
        mEngineEdit.hideSelection();
    }

    /**
     * Delegates to {@link IProjectEditEngine#showSelection()}.
     */
    public void showSelection() {
        mEngineEdit.showSelection();
    }

    /**
     * Delegates to {@link IProjectEditEngine#getBoundsWnd()}.
     */
    public RectF getSelAreaWindowBounds() {
        return mEngineEdit.getBoundsWnd();
    }

    public void setListenerOnPrjOrientationChanged(ListenerOnPrjOrientationChanged
                                                           listenerOnPrjOrientationChanged) {
        mListenerOnPrjOrientationChanged = listenerOnPrjOrientationChanged;
    }

    public void setListenerOnChangeGroupId(ListenerOnChangeGroupId<PrjGrpId> listener) {
        mListenerOnChangeGrpId = listener;
    }

    private final void dispatchOnChangedPrjGrpId(PrjGrpId groupId) {
        onChangedPrjGrpId(groupId);
        if (mListenerOnChangeGrpId != null) {
            mListenerOnChangeGrpId.onChangeGroupId(groupId);
        }
    }

    protected void dispatchPrjGrpIdIndex(final PrjGrpId groupId, final boolean isFocused) {
        // Before setEngines this only skips the engine updates; group change listeners have
        // already been informed.
        if (mEngineRender == null) {
            return;
        }

        mEngineRender.setProjectGroupId(groupId);
        mEngineTouch.setProjectGroupId(groupId);
        mEngineEdit.setProjectGroupId(groupId);

        // Selection ids belong to the old group, so they are cleared synchronously on the main
        // thread before redrawing.
        if (isFocused) {
            // clear any select before actually while changing prj grp index
            main.runNow(this::clearSelection);
        }
        postInvalidateView();
    }

    private final void dispatchMatrix(IMatrix matrix) {
        mEngineRender.setViewMatrix(matrix);
        mEngineTouch.setViewMatrix(matrix);
        mEngineEdit.setViewMatrix(matrix);
    }

    /**
     * Listener calls are posted even from the main thread, so they always run after the current
     * callback returns.
     */
    private final void dispatchOnRender() {
        // re-dispatch to main thread, so we can be sure that we do not introduce synchronization issues due
        // to multi threaded emissions
        this.mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRender();
            }
        });
    }

    private final void dispatchOnRender(float percent) {
        // re-dispatch to main thread, so we can be sure that we do not introduce synchronization issues due
        // to multi threaded emissions
        this.mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRender(percent);
            }
        });
    }

    private final void dispatchOnRendered(PrjGrpId groupId) {
        // re-dispatch to main thread, so we can be sure that we do not introduce synchronization issues due
        // to multi threaded emissions
        this.mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRendered(groupId);
            }
        });
    }

    private final void dispatchOnRenderFailed(Throwable e) {
        // re-dispatch to main thread, so we can be sure that we do not introduce synchronization issues due
        // to multi threaded emissions
        this.mHandler.post(() -> {
            if (mListenerOnRender != null) {
                mListenerOnRender.onRenderFailed(e);
            }
        });
    }

    public void setListenerOnInvalidate(ListenerOnInvalidate<PrjGrpId> listenerOnInvalidate) {
        mListenerOnInvalidate = listenerOnInvalidate;
    }

    /**
     * Optionally informs clients about starting and finishing of the process to set content to project.
     */
    public void setListenerOnSettingContent(ListenerOnSettingContent listener) {
        mListenerOnSettingContent = listener;
    }

    /**
     * Called after content was removed from the project.
     *
     * @param idArea areaId of content which was removed.
     */
    protected void onContentRemoved(String idArea) {

    }

    /**
     * Factory method for the view; override to deliver another view implementation.
     */
    protected ViewProjectEngine createView(final Context context,
                                           IProjectRenderEngine engineRender,
                                           IProjectTouchEngine engineTouch,
                                           IProjectEditEngine engineEdit
    ) {
        return new ViewProjectEngine(context, engineRender, engineTouch, engineEdit);
    }

    /**
     * Sets the view used by this controller.
     */
    public void setView(IViewProjectEngine view) {
        mViewProjectEngine = view;
    }
}
