/*
 * Routes content dropped on a card page into the card document and draws the on-page buttons that
 * offer a duplex upgrade. setContent sorts input by type: designs go to setDesign, backgrounds go
 * to setBackgrounds or straight onto a marked text area, and images or text on design pages are
 * first checked against that design page before the inherited engine handles them. Design and
 * background changes run on background executors while holding the card data or document monitor.
 * Each is guarded by a try-lock, so a request made while one is still running is dropped without
 * notice. Results reach the host on the main thread through CardSpecificCallbacks and the
 * OnSetContentListener, while MyExtraButtons lays out, draws and hit-tests the buttons in page
 * coordinates.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD.DnDIHandlerDesign;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Function;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class PEE_CeweCard extends PEE_Cewe {
    /**
     * Holds the futures started by setBackground so they are tracked together with this engine's
     * other destroyables.
     */
    Destroyables           mDestroyables = new Destroyables();
    CardEditor             mCardEditor;


    /**
     * Stays null until setCardCallbacks is called; every use in this class checks for null, so the
     * engine works without a host.
     */
    CardSpecificCallbacks  mCardCallbacks;


    /**
     * Created once in the constructor; drawViewToolCustom, getExtraButtons and hit-testing all
     * share this one instance.
     */
    private         PTE_CeweCard.ExtraButtons mExtraButtons;
    /**
     * Taken with tryLock in setDesign, so a second design request is ignored while one runs;
     * released in the future's onFinished callback.
     */
    private FlatLock setDesignLock      = new FlatLock();
    /**
     * Taken with tryLock in setBackgrounds and released in the finally block of its main-thread
     * step, so only one multi-page background change runs at a time.
     */
    FlatLock mSetBackgroundLock         = new FlatLock();

    /**
     * Notifications from this engine to its host: model and undo updates after an article change,
     * design results, and a redraw request after backgrounds change.
     */
    public interface CardSpecificCallbacks {
        /**
         * Called by onChangeArticleId right before makeUndoSnapshot with ADD_PAGES.
         */
        void onModelChanged();

        void makeUndoSnapshot(HistoryAction action);

        /**
         * Inform the surfaces that a new design was set.
         *
         * @param designId the design id.
         */
        void onDesignSet(Id designId);

        /**
         * Tel the picker to show the given design.
         *
         * @param design the design to select.
         */
        void selectDesignInPicker(Design design);

        /**
         * Called on the main thread once setBackgrounds has finished touching the pages, so the
         * renderer picks up the changed backgrounds.
         */
        void invalidateRenderEngine();

    }


    public PEE_CeweCard(UIController controller, ImageController icController, int outputImageSizePx,
                                   float cropCornerRadiusMm, AreaHelper gmr, CardEditor cardEditor,
                                   SnapController snapCtrl, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        // The base engine's graphics come from the controller itself, so callers pass only the
        // controller.
        super(controller, controller.getGraphicsForEngines(), icController, outputImageSizePx, cropCornerRadiusMm, gmr,
                snapCtrl, imagePreviewsCallbacks);
        this.mCardEditor = cardEditor;
        // MyExtraButtons reads mCardEditor and mController in its constructor, so it has to be
        // built after mCardEditor is assigned.
        this.mExtraButtons = new MyExtraButtons();
    }

    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean isZoomed) {
        // With the short-circuit, the extra buttons are drawn only when the inherited custom
        // drawing returns false; the result is true if either one drew.
        return super.drawViewToolCustom(canvas, isZoomed) || mExtraButtons.drawButtons(canvas);
    }

    @Override
    protected ListenableFuture<List<String>> setBackground(final Object backgroundObj, final RectF planeBounds) {
        // The background is set off the calling thread, which may hold the document lock; the
        // caller gets the result through the future and must not wait for it here.
        ListenableFuture<List<String>> result = GCD.submit("setBackground", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return setBackgroundSync(backgroundObj, planeBounds);
            }
        });
        mDestroyables.addFuture(result);
        return result;
    }

    /**
     * Puts a production background on the current project group and returns the ids of the areas
     * it created: one id on success, an empty list when the group has a design or the editor
     * returns null. backgroundObj must be an AbsAdapterBackgrounds.IBackground, or the cast
     * throws.
     */
    protected List<String> setBackgroundSync(final Object backgroundObj, final RectF planeBounds) {
        final List<String> result = new ArrayList<>();

        GroupId gid = getProjectGroupId();
        // Holding the document's monitor keeps the design check and the background write together,
        // so other code that synchronizes on the document can't change the group between them.
        synchronized (mCardEditor.getDocument()) {
            boolean hasDesign = mCardEditor.getDesign(getProjectGroupId()) != null;
            // Design pages keep their design background; for them the list stays empty.
            if (!hasDesign) {
                AbsAdapterBackgrounds.IBackground bg = (AbsAdapterBackgrounds.IBackground) backgroundObj;
                final AreaProductionBackground areaProductionBackground = mCardEditor.setProductionBackground(gid, bg.getUri());
                // A null from the editor means nothing was placed, and the empty list tells the
                // caller that no area changed.
                if (areaProductionBackground == null) {
                    return result;
                }
                result.add(areaProductionBackground.getArea().getId());
            }
            return result;
        }
    }

    public PTE_CeweCard.ExtraButtons getExtraButtons(){
        return mExtraButtons;
    }


    /**
     * Passing null turns off every card notification, since each caller checks for null before
     * calling.
     */
    synchronized public void setCardCallbacks(CardSpecificCallbacks callbacks) {
        mCardCallbacks = callbacks;
    }

    /**
     * Runs after the MAKE_DUPLEX button made the card duplex; the undo step is recorded as
     * ADD_PAGES because the article change adds pages.
     */
    protected void onChangeArticleId() {
        if(mCardCallbacks != null){
            mCardCallbacks.onModelChanged();
            mCardCallbacks.makeUndoSnapshot(HistoryAction.ADD_PAGES);
        }
    }

    /**
     * Returns true when the content was taken, which for designs and sectioned backgrounds means
     * it will be applied later, and false when it is refused. Designs come first and are accepted
     * even on groups the editor treats as not real; all other content is refused there. Example:
     * an image dropped on a design group with logical page number 5 and nothing marked looks up
     * design doc 5 % 4 = 1, and is refused if that doc disallows new images.
     */
    @Override
    public boolean setContent(final Object content, Vec2f clicked, final OnSetContentListener done) {
        if(content instanceof DnDIHandlerDesign.DropDesign){
            // setDesign works asynchronously, and this Runnable runs only when it succeeds; if a
            // design change is already running the request is dropped, yet true is still returned.
            setDesign(((DnDIHandlerDesign.DropDesign) content).designId, new Runnable() {
                @Override
                public void run() {
                    if(mCardCallbacks != null){
                        mCardCallbacks.onDesignSet(((DnDIHandlerDesign.DropDesign) content).designId);
                    }
                    // Reloads the editor model from the document so that it reflects the newly
                    // applied design before the listener is told.
                    mCardEditor.setModel(mCardEditor.getDocument());
                    if(done != null){
                        done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
                    }
                }
            });
            return true;
        } else {
            // Only designs may be dropped on groups that the editor does not count as real.
            if(!mCardEditor.isRealGroup(getProjectGroupId())){
                return false;
            } else {
                if (content instanceof AbsAdapterBackgrounds.IBackground) {
                    // With a known drop section the background may spread over several pages
                    // through setBackgrounds, and done is called later on the main thread.
                    if(mSetContentSection != null) {
                        setBackgrounds((AbsAdapterBackgrounds.IBackground) content, mSetContentSection, done);
                        return true;
                    } else if (content instanceof AdapterBackgrounds.BackgroundColor) {
                        Area area = getObjMarked();
                        if (area == null)
                            return false;
                        if (!area.hasAbstraction(AreaHtml.class))
                            return false;
                        AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
                        areaHtml.setBackgroundColor(((AdapterBackgrounds.BackgroundColor) content).getColor().getColor());
                        if (done != null) {
                            done.onSetContent(Optional.some(areaHtml.getArea().getId()), HistoryAction.SET_CONTENT);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // On design groups templates are always refused. With nothing marked, new
                    // images and texts must be allowed by the matching design page. When an area
                    // is marked, content passes on to the inherited engine.
                    if (mCardEditor.groupHasDesign(getProjectGroupId())) {
                        if (content instanceof Template) {
                            return false;
                        }
                        if(getObjMarked() == null) {
                            if (content instanceof IProjectEditEngine.VirtualDataObjectWithType) {
                                // the design page decides whether new images may be added
                                if (mCardEditor.getDesign(getProjectGroupId()).getDesignDocs()[getProjectGroupId()
                                                                     .getLogicalPageNumber() % 4].allowsNewImages()) {
                                    return super.setContent(content, clicked, done);
                                } else {
                                    return false;
                                }
                            } else if (content instanceof FontSettings) {
                                // the design page decides whether new texts may be added
                                if (mCardEditor.getDesign(getProjectGroupId()).getDesignDocs()[getProjectGroupId()
                                                                     .getLogicalPageNumber() % 4].allowsNewText()) {
                                    return super.setContent(content, clicked, done);
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                    // Reached for groups without a design, or on design groups when an area is
                    // marked.
                    return super.setContent(content, clicked, done);
                }
            }

        }
    }

    /**
     * Applies the design on a GCD thread behind a progress display that can't be cancelled. If a
     * design change is already running, this returns at once and onDone never runs. On failure the
     * previous design id is restored, an error dialog is posted, the model is reloaded and the
     * picker is asked to show the current design again.
     */
    public void setDesign(final Id designId, final Runnable onDone){
        if(!setDesignLock.tryLock()){
            return;
        }

        ListenableFuture<Object> result = GCD.submit("setDesign", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Set design will update the data (therefore we need to lock it)
                ProjectDocumentCard cardData = (ProjectDocumentCard) getData();
                // Holding the card data's monitor keeps other code that synchronizes on it from
                // reading the data half-changed.
                synchronized (cardData){
                    // Only design slot 0 is read and written; its old value is kept so the catch
                    // block can roll back.
                    String designIdBefore = cardData.getDesign(0);
                    try {
                        // Only the last segment of the design id is stored in the card data.
                        cardData.setDesign(0, designId.getLastSegment());
                        // The first element that downloadRequirements returns is used as the
                        // design to apply.
                        Design design = Utils.downloadRequirements(
                                mController, cardData).get(0);
                        CWResources factory =
                                mController.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory();
                        // The design is applied to these four groups together: exterior front and
                        // back, interior back and front.
                        design.applyToPPM(factory, cardData, new GroupId[]{GroupId.Exterior_Front0, GroupId.Exterior_Back0, GroupId.Interior_Back0, GroupId.Interior_Front0}, getProject().getData());
                        cardData.setNonDefaultOrientation(false);

                        // The model is reloaded before the rescale loop so that getDesign sees the
                        // new design for each group.
                        mCardEditor.setModel(mCardEditor.getDocument());
                        for (Group g :
                                getData().getGroups()) {
                            // Groups without a design keep their image crops unchanged.
                            if (mCardEditor.getDesign(g.getId()) == null) {
                                continue;
                            }
                            for (Area a :
                                    g.getSortedAreas()) {
                                // Only image areas that hold an image and carry no
                                // alternative-production-content markers are cropped again from
                                // the center to fit, using the image size from the preview
                                // callbacks.
                                if (a.hasAbstraction(AreaImage.class) && a.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() == 0) {
                                    AreaImage areaImage = a.getAbstraction(AreaImage.class);
                                    if(!areaImage.isEmpty()) {
                                        UtilWDYPPM.scale_cropCenter(mImagePreviewsCallbacks.getImageSizeOf(a), areaImage);
                                    }
                                }
                            }
                        }
                        return null;
                    } catch (final Exception e) {
                        // Puts back the design id saved before the change, so the data does not
                        // point at a design that was only partly applied.
                        cardData.setDesign(0, designIdBefore);
                        // The dialog is posted to the controller's thread because this code runs
                        // on the background executor.
                        mController.post(() -> Dlg.fixShowError(mController.getContext(), new Err<Throwable>(new Throwable(), e), Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(mController))));
                        mCardEditor.setModel(mCardEditor.getDocument());
                        if (mCardCallbacks != null) {
                            mCardCallbacks.selectDesignInPicker(mCardEditor.getDesign(getProjectGroupId()));
                        }
                        // Rethrowing makes the future fail instead of completing with null.
                        throw e;
                    }
                }
            }
        });
        // onDone runs in onCompleted, and the lock is released in onFinished so that a later
        // setDesign call is accepted.
        result.addCallback(new PostFutureCallback<Object>() {

            @Override
            protected void onCompleted(Object result) {
                super.onCompleted(result);
                if(onDone != null){
                    onDone.run();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                setDesignLock.unlock();
            }
        });
        // The progress display can't be cancelled and appears without delay, because setDesign
        // changes the card data under its monitor.
        mController.getFutureManager().prepare(result).setCancelable(false).setProgressDelay(0).attach();
    }

    /**
     * Applies bg to the pages chosen by section in a background task. Afterwards, on the main
     * thread, it calls onDone, asks the host to invalidate the renderer and releases the lock. If
     * a change is already running, this returns at once and onDone is never called. Design groups
     * only take color backgrounds, and only on marked html areas; all other groups go through
     * setBackgroundSync.
     */
    void setBackgrounds(@NotNull final AbsAdapterBackgrounds.IBackground bg, @NotNull final ViewDragTargets.DropSection section, @Nullable final OnSetContentListener onDone){
        if(!mSetBackgroundLock.tryLock()){
            return;
        }

        Task<?> task =  Task.create(Exec.inBackground(), () -> {
            // Integer division picks the index passed to getCardGroup; for example logical page 6
            // gives 6 / 4 = 1.
            int pageNumber = getProjectGroupId().getLogicalPageNumber() / 4;

            // ALL_PAGES adds the four groups for every combination of the two getCardGroup flags,
            // OUTER_PAGES those with the first flag true, and INNER_PAGES those with it false.
            List<ToApply> toApply = new ArrayList<>(8);

            switch (section){
                case APPLY_TO_CURRENT_PAGE:
                    toApply.add(new ToApply(getProjectGroupId(), PlaneType.SinglePageBleed));
                    break;
                case APPLY_TO_ALL_PAGES:
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, false, false), PlaneType.SinglePageBleed));
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, false, true), PlaneType.SinglePageBleed));
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, true, false), PlaneType.SinglePageBleed));
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, true, true), PlaneType.SinglePageBleed));
                    break;
                case APPLY_TO_OUTER_PAGES:
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, true, false), PlaneType.SinglePageBleed));
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, true, true), PlaneType.SinglePageBleed));
                    break;
                case APPLY_TO_INNER_PAGES:
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, false, false), PlaneType.SinglePageBleed));
                    toApply.add(new ToApply(GroupId.getCardGroup(pageNumber, false, true), PlaneType.SinglePageBleed));
                    break;
                default:
                    // Thrown inside the task, so the exception stays in the task instead of
                    // reaching the caller of setBackgrounds.
                    throw new IllegalArgumentException("unsupported section: " + section.name());
            }
            Function<ToApply, Boolean> toApplyFunction = new Function<ToApply, Boolean>() {
                @Override
                public Boolean apply(ToApply toApply) {
                    GroupId groupId = toApply.group;

                    if (mCardEditor.groupHasDesign(groupId)) {

                        // we are on a design: only accept bg colors
                        // if the background has fixed content!
                        CWColor c = null;
                        if (bg instanceof AdapterBackgrounds.BackgroundColorPicker) {
                            c = ((AdapterBackgrounds.BackgroundColorPicker) bg).getColor();
                        } else if (bg instanceof AdapterBackgrounds.BackgroundColor) {
                            c = ((AdapterBackgrounds.BackgroundColor) bg).getColor();
                        }
                        // Image or pattern backgrounds are refused on design groups, which stay
                        // unchanged and report false.
                        if (c == null) {
                            return false;
                        }

                        List<Area> areas = mCardEditor.getDocument().getGroup(groupId).getSortedAreas();
                        for (Area a :
                                areas) {
                            if (a.hasAbstraction(AreaHtml.class)) {
                                // Only html areas with the FIXED_CONTENT_VARIABLE_BACKGROUND
                                // restriction take the color; other areas of the design are left
                                // alone.
                                boolean isHtmlVarText = a.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND);
                                if (!isHtmlVarText)
                                    continue;

                                AreaHtml ah = a.getAbstraction(AreaHtml.class);
                                ah.setBackgroundColor(c.getColor());
                            }
                        }
                    } else {
                        try {
                            // Each group's bounds come from its SinglePageBleed plane.
                            RectF planeBounds = mCardEditor.getDocument().getPlaneBounds(groupId, toApply.plane);
                            setBackgroundSync(bg, planeBounds);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure for one group is printed and reported as false instead of
                            // leaving the function.
                            return false;
                        }
                    }
                    return true;
                }
            };
            try {
                // Blocks the background thread until applyToEach's future ends; interruption and
                // execution failures are only printed, so the task still completes and the
                // main-thread step runs.
                applyToEach(toApplyFunction, toApply).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return Result.none();
        }).whenDone(Exec.inMain(), result -> {
            try {
                if (onDone != null) {
                    onDone.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
                }
                if (mCardCallbacks != null) {
                    mCardCallbacks.invalidateRenderEngine();
                }
                return Result.none();
            } finally {
                // The finally block releases the lock even when the listener or the callback
                // throws, so later background drops are not blocked.
                mSetBackgroundLock.unlock();
            }
        });
        // Shows the task in a progress dialog with no title that can't be cancelled.
        Dlg.showTask(mController.getContext(), Optional.<String>none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
    }

    /*===============================================================================================================*
     | A B U T T O N S
     *===============================================================================================================*/
    class MyExtraButtons implements PTE_CeweCard.ExtraButtons {
        /**
         * Button contract used by drawButtons and hit-testing: setMaxWidth comes before
         * computeSize, and computeSize before draw, because draw sizes the drawable from the last
         * computed size. contains tests against the position saved by the last draw.
         */
        abstract class AButton {
            abstract Vec2f computeSize();
            abstract boolean contains(float x, float y);
            abstract void setState(int[] states);
            abstract void draw(Canvas canvas, float x, float y);
            abstract void onClick();
            abstract boolean isVisible();
            abstract Button getSymbol();
            abstract void setMaxWidth(int width);
        }



        /**
         * Text laid out in a StaticLayout over an optional drawable. Without a drawable, contains
         * always returns false, so such a button is only a label that can never be hit.
         */
        class OnPageButton extends AButton {
            Drawable drawable;
            String textToShow;
            Runnable onClick;
            TextPaint textPaint;
            StaticLayout textLayout;
            Vec2f computedSize;
            /**
             * Starting at negative infinity, contains can't match before the first draw, since
             * -inf + size is still -inf.
             */
            Vec2f lastPosition;
            Callable<Boolean> isVisible;
            Button symbol;
            /**
             * When false, setMaxWidth narrows the layout to the text's own width plus 20 percent,
             * capped at the given maximum.
             */
            boolean useMaxSpace;


            OnPageButton(Button symbol, int drawableId, String text, Callable<Boolean> isVisible, Runnable onClick, int maxWidth, boolean useMaxSpace){
                if(drawableId != 0) {
                    drawable = mController.getResources().getDrawable(drawableId);
                } else
                    drawable = null;
                this.textToShow = text;
                this.onClick = onClick;
                textPaint = new TextPaint();
                if(drawableId != 0) {
                    // White text is set only for buttons with a drawable; labels keep the default
                    // paint color.
                    textPaint.setColor(Color.WHITE);
                }
                textPaint.setTextSize(UIProperties.dipToPix(32f, 16f));
                textPaint.setAntiAlias(true);
                textPaint.setFlags(textPaint.getFlags() | Paint.LINEAR_TEXT_FLAG);
                textPaint.setTextAlign(Paint.Align.LEFT);
                this.lastPosition = new Vec2f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                this.computedSize = new Vec2f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                this.isVisible = isVisible;
                this.symbol = symbol;
                this.useMaxSpace = useMaxSpace;
                // This first layout is replaced each time drawButtons calls setMaxWidth before
                // measuring.
                textLayout = new StaticLayout(text, 0, text.length(), textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }

            @Override
            void draw(Canvas canvas, float x, float y){
                if(drawable != null) {
                    // The drawable fills the last computed size with its top-left corner at (x,
                    // y).
                    drawable.setBounds(new Rect((int) x, (int) y, (int) (computedSize.x + x), (int) (computedSize.y + y)));
                    drawable.draw(canvas);
                }
                Vec2f textSize = new Vec2f(0f, 0f);
                // Each line is drawn on its own, centered horizontally by its own ink width inside
                // the computed box.
                for (int i = 0; i < textLayout.getLineCount(); i++){
                    Rect boundsOfLine = new Rect();
                    textLayout.getLineBounds(i, boundsOfLine);

                    String text = textToShow.substring(textLayout.getLineStart(i), textLayout.getLineEnd(i));
                    Rect textRect = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textRect);

                    if(i == 0){
                        // The first line's ink height is the baseline offset for every line:
                        // baseline = y + line top + that height + 4 paddings. For example, with
                        // padding 5, first-line height 20 and a second line starting at 30, that
                        // line is drawn at y + 70.
                        textSize.y = textRect.height();
                    }

                    canvas.drawText(text, (computedSize.x - textRect.width()) / 2f + x, y + boundsOfLine.top + textSize.y + UIProperties.GetPadding()*4, textPaint);
                }

                // Saved so that contains can test against where the button was actually drawn.
                lastPosition = new Vec2f(x, y);
            }

            @Override
            void setState(int[] states){
                if(drawable != null) {
                    drawable.setState(states);
                }
            }
            @Override
            boolean contains(float x, float y){
                if(drawable == null){
                    return false;
                } else {
                    // Half-open hit test in the same page coordinates used for drawing.
                    return x >= lastPosition.x && y >= lastPosition.y && x < lastPosition.x + computedSize.x && y < lastPosition.y + computedSize.y;
                }
            }
            @Override
            Vec2f computeSize(){
                Rect maxBounds = null;
                float base = 0;
                for (int i = 0; i < textLayout.getLineCount(); i++){
                    Rect temp = new Rect();
                    textLayout.getLineBounds(i, temp);

                    Rect textRect = new Rect();
                    String text = textToShow.substring(textLayout.getLineStart(i), textLayout.getLineEnd(i));
                    textPaint.getTextBounds(text, 0, text.length(), textRect);

                    if(maxBounds == null){
                        base = -temp.top;
                    }
                    temp.top += base;
                    temp.bottom += base;

                    if(maxBounds == null)
                        maxBounds = temp;
                    else {
                        maxBounds.bottom = temp.bottom;
                        maxBounds.right = Math.max(maxBounds.right, temp.right);
                        maxBounds.left = Math.min(maxBounds.left, temp.left);
                    }
                }

                return computedSize = new Vec2f(maxBounds.width() + UIProperties.GetPadding() * 8, maxBounds.height() + UIProperties.GetPadding() * 8);
            }
            @Override
            void onClick(){
                Log.d(getClass(), "onClick "+Thread.currentThread().getId());
                onClick.run();
            }
            @Override
            boolean isVisible(){
                try {
                    // Checked exceptions from the visibility callable are wrapped, so callers of
                    // isVisible need no try block.
                    return isVisible.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            @Override
            Button getSymbol(){
                return symbol;
            }
            @Override
            void setMaxWidth(int maxWidth){
                if(!useMaxSpace){
                    Rect boundingRect = new Rect();
                    textPaint.getTextBounds(textToShow, 0, textToShow.length(), boundingRect);
                    // Example: text measuring 200 with a maximum of 300 gives min(240, 300) = 240.
                    maxWidth = Math.min((int)(boundingRect.width() * 1.2), maxWidth);
                }
                textLayout = new StaticLayout(textToShow, 0, textToShow.length(), textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }
        }


        /**
         * If the constructor throws EntityNotFoundException, this array stays all null, and every
         * loop over it skips null entries.
         */
        AButton[] mButtons = new AButton[Button.values().length];
        MyExtraButtons(){
            CWResources factory = mController.getCEWE().getModule(CWMResources.class).getFactory();
            try {
                // The first entry is a price label with no symbol, no drawable and an empty click
                // action; the second is the MAKE_DUPLEX button. Both show only when the current
                // group isn't real and a duplex article exists. The label shows the duplex
                // article's base price minus the current article's, formatted as money, or an
                // empty string when there is no duplex article.
                mButtons = new AButton[]{
                        new OnPageButton(null, 0, mController.getResources().getString(R.string.editor_unlock_inside_pages_for_design_text, (mCardEditor.getDuplexArticle() != 0 ? Formatter.formatMoney(mController.getContext(), factory.getArticleProvider().getArticleBasePrice(mCardEditor.getDuplexArticle()).subtract(factory.getArticleProvider().getArticleBasePrice(mCardEditor.getDocument().getArticleIdAsInt()))) : "")), () -> {
                            GroupId gid = getProjectGroupId();
                            return !mCardEditor.isRealGroup(gid) && mCardEditor.getDuplexArticle() != 0;
                        }, () -> {
                        }, 300, true),
                        new OnPageButton(Button.MAKE_DUPLEX, R.drawable.btn_rounded_red, mController.getResources().getString(R.string.editor_unlock_inside_pages_for_design_button), () -> {
                            GroupId gid = getProjectGroupId();
                            return !mCardEditor.isRealGroup(gid) && mCardEditor.getDuplexArticle() != 0;
                        }, () -> {
                            // After making the card duplex, onChangeArticleId tells the host about
                            // the model change and records an undo step.
                            mCardEditor.makeDuplex();
                            onChangeArticleId();
                        }, 300, false)
                };
            } catch (EntityNotFoundException e) {
                e.printStackTrace();
            }
            for (AButton button :
                    mButtons) {
                if(button != null){
                    // Every button that was created starts in the enabled drawable state.
                    button.setState(new int[]{android.R.attr.state_enabled});
                }
            }
        }


        @Override
        @Nullable
        public Button getButtonAt(float px_x, float px_y){
            IMatrix start = mViewMatrix.getGraphics().createMatrix();
            float[] pt = new float[]{px_x/mViewMatrixS, px_y/mViewMatrixS};
            start.preRotate(-getProjectOrientation().getRotationDegree(), getFullRectBleed().centerX(), getFullRectBleed().centerY());
            start.invert(start);

            start.mapPoints(pt);


            for(int i = 0; i < mButtons.length; i++){
                AButton b = mButtons[i];
                if(b == null)
                    continue;
                if(!b.isVisible())
                    continue;
                if(b.contains(pt[0], pt[1])){
                    if(b.getSymbol() == null) {
                        return null;
                    } else {
                        return b.getSymbol();
                    }
                }
            }
            return null;
        }

        @Override
        public void setButtonState(Button symbol, int[] pressed) {
            for (AButton b :
                    mButtons) {
                if(b != null && b.getSymbol() == symbol){
                    b.setState(pressed);
                    return;
                }
            }
        }

        @Override
        public synchronized void onClickButton(Button button){
            for (AButton b :
                    mButtons) {
                if (b != null && b.getSymbol() == button && b.isVisible()) {
                    Log.d(getClass(), "Click on " + button.name());
                    b.onClick();
                    return;
                }
            }

        }


        @Override
        public boolean drawButtons(Canvas canvas){
            try {
                canvas.save();

                canvas.scale(mViewMatrixS, mViewMatrixS);
                canvas.rotate(-getProjectOrientation().getRotationDegree(), getFullRectBleed().centerX(), getFullRectBleed().centerY());

                int maxWidth = (int) (2f * (getFullRectCut().width() > getFullRectCut().height() && getProjectOrientation().equals(UtilWDYPPM.Orientation.DEFAULT) ? getFullRectCut().width() : getFullRectCut().height()) / 3f);


                float[] widths = new float[mButtons.length];
                float[] heights = new float[mButtons.length];
                boolean setButtonAtLeastOnce = false;
                int totalHeight = 0;
                for (int i = 0; i < mButtons.length; i++) {
                    AButton b = mButtons[i];
                    if (b == null) {
                        continue;
                    }
                    if (!b.isVisible())
                        continue;
                    if(!(b instanceof OnPageButton))
                        continue;
                    b.setMaxWidth(maxWidth);



                    // One padding is added once, before the first visible button. Example with
                    // padding 5 and heights 40 and 60: total 105, and top starts at centerY minus
                    // 52 because of integer division.
                    if(totalHeight == 0){
                        totalHeight += UIProperties.GetPadding();
                    }

                    Vec2f size = b.computeSize();
                    totalHeight += size.y;
                    widths[i] = size.x;
                    heights[i] = size.y;

                    setButtonAtLeastOnce = true;
                }
                // Integer halving of totalHeight drops a half pixel when the total is odd.
                float top = getFullRectCut().centerY() - (totalHeight / 2);
                for (int i = 0; i < mButtons.length; i++) {
                    AButton b = mButtons[i];
                    // Hidden or skipped buttons keep width 0 here, so this loop draws exactly the
                    // buttons measured above.
                    if (widths[i] == 0)
                        continue;

                    b.draw(canvas, getFullRectCut().centerX() - widths[i] / 2f, top);
                    if(i == 0){
                        // The extra padding follows only the button at index 0, which matches the
                        // single padding counted in totalHeight when that button is visible.
                        top += UIProperties.GetPadding();
                    }
                    top += heights[i];
                }
                return setButtonAtLeastOnce;
            } finally {
                // Restoring in finally undoes the scale and rotation even if a button throws while
                // drawing.
                canvas.restore();
            }


        }
    }
}
