package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Canvas;
import android.graphics.Color;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.cewe.applib.core.RefListenableFuture;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;
import std.Optional;
import std.datasource.abstractions.dao.Id;

public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {
    public interface ListenerOnFile {

        void onFileAdd(Id id);

        void onFileRemove(Id id);
    }

    public interface PreparationLocker {

        void cancelAndLockPreparation(String tag);

        void delayLowRes(boolean delay);

        void lockPreparation(String tag);

        void unlockPreparation(String tag);
    }

    private ListenerOnFile mListenerOnImage;
    protected ListenerOnTemplate mListenerOnTemplate;
    protected Area mObjMarked;
    private Area mObjSelected;
    private RectF mPlaneMarked;
    private PreparationLocker mPreparationLocker;
    private Predicate<SubGroupId> mSubGroupFilter = id -> id.getCategories().contains(SubGroupCategory.EDITABLE);

    protected final UIController mController;
    protected final AreaHelper mAreaHelper;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
    protected ExecutorService mThreadPoolSetLayout;



    /**
     * Replaces any existing effects with a single film strip whose strips run along the short
     * side: a landscape area of 300 x 200 gets TopBottom, a square or portrait area gets
     * LeftRight.
     */
    protected void addFilmStripEffect(AreaImage image) {
        FilmStrip.SettingsFilmStrip settings =
                ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
        if (image.getArea().getWidth() > image.getArea().getHeight()) {
            settings.orientation().set(FilmStrip.StripOrientation.TopBottom);
        } else {
            settings.orientation().set(FilmStrip.StripOrientation.LeftRight);
        }

        image.setImageEffects(new ArrayList<>());
        image.getImageEffects().add(settings);
    }



    @Override
    public boolean setContent(final Object object, final Vec2f position, final OnSetContentListener done) {
        synchronized (getData()) {
            // A marked area takes precedence over a marked plane; the marked object is filled
            // instead of creating a new one.
            if (mObjMarked != null) {
                return setContent(mObjMarked, object, done);
            }

            if (mPlaneMarked != null) {
                if (object instanceof Template) {
                    if (mListenerOnTemplate != null) {
                        mListenerOnTemplate.onTemplate((Template) object);
                    }

                    final RectF rect = new RectF(mPlaneMarked);
                    // The locker is read once so the same instance that delayed low-res previews
                    // is the one released later, even if mPreparationLocker changes meanwhile.
                    final PreparationLocker locker = mPreparationLocker;
                    if (locker != null) {
                        locker.delayLowRes(true);
                    }

                    // The layout runs on mThreadPoolSetLayout, not under the getData() lock held
                    // here; rect is copied first so later changes to mPlaneMarked do not reach the
                    // worker.
                    Future future = mThreadPoolSetLayout.submit(() -> {
                        String[] ss = setLayout((Template) object, rect);
                        getProjectOrientation().getRotationDegree();
                        setAreaPropertiesAfterSetTemplate(ss);
                        onSetTemplate(ss);

                        // block the layout thread until the delayed UI work has finished
                        final SimpleCondition condition = new SimpleCondition();
                        // The UI work runs 750 ms later on the controller; the finally block
                        // always re-enables low-res previews and opens the condition, so the
                        // waiting layout thread is released even when dispatch or the listener
                        // throws.
                        mController.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dispatchOnDirtyObjectsAll();
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                } finally {
                                    if (locker != null) {
                                        locker.delayLowRes(false);
                                    }
                                    condition.open();
                                }
                            }
                        }, 750);
                        // An interrupt ends the wait early and is swallowed; the future then
                        // completes normally, and the delayed runnable still runs later.
                        try {
                            condition.await();
                        } catch (InterruptedException e) {
                        }
                    });

                    // On failure the listener is told and low-res previews are re-enabled here,
                    // because the delayed runnable that normally does both is never posted when
                    // the layout task throws.
                    mController.getFutureManager().prepare(future).setProgressDelay(0).attach()
                            .addCallback(new PostFutureCallback<String[]>() {
                                @Override
                                protected void onFailed(Throwable e) {
                                    super.onFailed(e);
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                    if (locker != null) {
                                        locker.delayLowRes(false);
                                    }
                                }

                                // Success needs no work here because the posted runnable has
                                // already notified the listener before the future completes.
                                @Override
                                protected void onCompleted(String[] ss) {
                                }
                            });
                    return true;
                } else if (object instanceof AbsAdapterBackgrounds.IBackground) {
                    mController.handleFuture(setBackground(object, mPlaneMarked))
                            .addCallback(new PostFutureCallback<List<String>>() {
                                @Override
                                protected void onCompleted(List<String> changed) {
                                    if (changed != null) {
                                        PEE_Cewe.this.dispatchOnDirtyObjectsAll();
                                    }
                                    if (done != null) {
                                        // More than one changed id is reported as
                                        // MULTIPLE_BACKGROUNDS_CHANGED; one id, none or a null
                                        // result is reported as a plain SET_CONTENT.
                                        if (changed != null && changed.size() > 1) {
                                            done.onSetContent(Optional.none(),
                                                    HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                                        } else {
                                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                        }
                                    }
                                }

                                // On failure only the error is logged and done is never called.
                                @Override
                                protected void onFailed(Throwable e) {
                                    Log.e(getClass(), e);
                                }
                            });
                    return true;
                }

                // A marked plane only accepts templates and backgrounds; any other object is
                // refused, but the listener is still called.
                if (done != null) {
                    done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                }
                return false;
            }

            if (object instanceof VirtualDataObjectWithType) {
                final VirtualDataObjectWithType data = (VirtualDataObjectWithType) object;
                logPhotoSource(data.getId());
                DataFlavor contentType = data.getContentType();
                if (contentType.equals(DnDTransferableImage.PICTURE_FLAVOR)) {
                    final Id uri = data.getId();
                    final RefListenableFuture future = new RefListenableFuture();
                    // The created area is returned at once while its content loads; the listener
                    // fires only when the future filled in by createAreaImage finishes.
                    final Area createdArea = createAreaImage(uri, position, true, future, true);
                    future.get().addCallback(new PostFutureCallback() {
                        @Override
                        public void onFinished() {
                            super.onFinished();
                            if (done != null) {
                                done.onSetContent(Optional.some(createdArea.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    });
                    dispatchOnDirtyObjectsAll();
                    return true;
                } else if (contentType.equals(DnDTransferableVideo.VIDEO_FLAVOR)) {
                    createOrFillAreaVideo(position, done, null, data, true);
                    return true;
                }
                // Any other flavor of a dropped data object is an error, not a silent refusal.
                throw new InternalError("implement me: " + data.getContentType());
            }

            if (object instanceof FontSettings) {
                // A template font color, when present, overrides the color of the given
                // FontSettings object itself, so the caller's instance is changed.
                if (getTemplateFontConfig() != null) {
                    ((FontSettings) object).color = getTemplateFontConfig().getColor();
                }
                final AreaHtml html = createAreaHtml(position);
                setFontSettings(html, (FontSettings) object, true);
                dispatchOnDirtyObjectsAll();
                if (done != null) {
                    done.onSetContent(Optional.some(html.getArea().getId()), HistoryAction.SET_CONTENT);
                }
                return true;
            }

            if (object instanceof PropertiesVideo) {
                final PropertiesVideo propVideo = (PropertiesVideo) object;
                List<Area> areas = mAreaHelper.findAreasWithSameMeta(null, propVideo.getAreaSetMeta());
                // A video is only placed when exactly one area shares its set meta; the film strip
                // preview is added only if that area is the QR code area for video storage. With
                // zero or several areas the call falls through and returns false.
                if (areas.size() == 1) {
                    if (areas.get(0).getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
                            .has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                        Id previewURI = propVideo.getPreviewURI();
                        // The preview image is used when present, otherwise the video id itself.
                        Area area = createAreaImage(previewURI == null ? propVideo.getVideoURI() : previewURI,
                                position, false, null, true);
                        area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(propVideo.getAreaSetMeta());
                        addFilmStripEffect(area.getAbstraction(AreaImage.class));
                        select(area.getId());
                        dispatchOnDirtyObjectsAll();
                    }
                    if (done != null) {
                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                    }
                    return true;
                }
            }

            // Unhandled objects still notify the listener so callers waiting on it are not left
            // hanging.
            if (done != null) {
                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
            }
            return false;
        }
    }



    private void logPhotoSource(Id id) {
        if (id != null) {
            PhotoSource source = PhotoSource.getById(id);
            if (source != null) {
                ((CWMAnalytics) mController.getCEWE().getModule(CWMAnalytics.class)).getAnalytics()
                        .eventPhotoSource(source);
            }
        }
    }



    /**
     * Pushes the area inside the safe rect, left and top first, so if the area is wider or taller
     * than the safe rect the right and bottom edges win and the left or top edge ends up outside.
     */
    private void moveAreaIntoSafeRectIfNeeded(Area area) {
        RectF safe = getFullRectSafe();
        if (area.getLeft() < safe.left) {
            area.setLeft(safe.left);
        }
        if (area.getTop() < safe.top) {
            area.setTop(safe.top);
        }
        if (area.getLeft() + area.getWidth() > safe.right) {
            area.setLeft(safe.right - area.getWidth());
        }
        if (area.getTop() + area.getHeight() > safe.bottom) {
            area.setTop(safe.bottom - area.getHeight());
        }
        checkForSpawnPlanes(area);
    }



    /**
     * scales the area down to fit into the spawn plane (if there is one) and moves it inside
     */
    private void checkForSpawnPlanes(Area area) {
        if (!getGroup().hasPlane(PlaneType.Spawn)) {
            return;
        }
        RectF spawn = getGroup().getPlane(PlaneType.Spawn).getInset().asRectF();
        if (area.getWidth() > spawn.width()) {
            float scale = spawn.width() / area.getWidth();
            area.setWidth(area.getWidth() * scale);
            area.setHeight(area.getHeight() * scale);
        }
        if (area.getHeight() > spawn.height()) {
            float scale = spawn.height() / area.getHeight();
            area.setWidth(area.getWidth() * scale);
            area.setHeight(area.getHeight() * scale);
        }
        if (area.getLeft() < spawn.left) {
            area.setLeft(spawn.left);
        }
        if (area.getTop() < spawn.top) {
            area.setTop(spawn.top);
        }
        if (area.getLeft() + area.getWidth() > spawn.right) {
            area.setLeft(spawn.right - area.getWidth());
        }
        if (area.getTop() + area.getHeight() > spawn.bottom) {
            area.setTop(spawn.bottom - area.getHeight());
        }
    }



    /**
     * moves the area to the left if an edge lies between the safe and the bleed rect;
     * returns whether the area was moved
     */
    private boolean avoidBleedRect(Area area) {
        RectF safe = getFullRectSafe();
        RectF bleed = getFullRectBleed();
        RectF bounds = getBounds(area);
        boolean moved;
        // An edge between safe.right and bleed.right is pulled back to safe.right; for a right
        // edge at 105 with safe.right 100, the area moves 5 to the left.
        if (bounds.right > safe.right && bounds.right < bleed.right) {
            area.setLeft(area.getLeft() - bounds.right + safe.right);
            moved = true;
        } else {
            moved = false;
        }
        // The left edge is checked against the bounds taken before the first move.
        if (bounds.left > safe.right && bounds.left < bleed.right) {
            area.setLeft(area.getLeft() - bounds.left + safe.right);
            moved = true;
        }
        return moved;
    }



    public void avoidBleedRect() {
        for (Area area : getGroup().getSortedAreas()) {
            // A second pass is run because the first pass measured bounds only once; the area is
            // redrawn for each one that moved.
            if (avoidBleedRect(area)) {
                avoidBleedRect(area);
                dispatchOnRedraw();
            }
        }
    }



    protected boolean setContent(final Area area,
                                 final Object object,
                                 final OnSetContentListener runDone) {
        synchronized (getData()) {
            if (area.hasAbstraction(AreaImage.class)) {
                // Issue exceptions for the area are dropped together with its flags before the new
                // content is applied.
                area.getMarkerHelper().clearAreaFlags(); // setting new content also resets all its flags
                getData().removeException(area.getId());
                final AreaImage img = area.getAbstraction(AreaImage.class);
                if (object instanceof Id || (object instanceof VirtualDataObjectWithType
                        && ((VirtualDataObjectWithType) object).getContentType().equals(DnDTransferableImage.PICTURE_FLAVOR))) {
                    final Id uri = object instanceof Id ? //
                            (Id) object : ((VirtualDataObjectWithType) object).getId();

                    // The old file is reported as removed before the new one is added, so
                    // listeners tracking used files stay balanced.
                    if (mListenerOnImage != null) {
                        if (img.getImage() != null) {
                            mListenerOnImage.onFileRemove(img.getImage());
                        }
                        mListenerOnImage.onFileAdd(uri);
                    }

                    // The area shows as loading until the background task in setImageToArea clears
                    // the flag, either on success or failure.
                    area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
                    dispatchOnRedraw();
                    setImageToArea(area, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (runDone != null) {
                                runDone.onSetContent(Optional.some(area.getId()),
                                        HistoryAction.SET_CONTENT);
                            }
                        }
                    }, img, uri);

                    return true;
                } else if (object instanceof AdapterEffects.Effect) {
                    setEffectImage(img, (AdapterEffects.Effect) object, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (runDone != null) {
                                runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    });
                    return true;
                } else if (object instanceof VirtualDataObjectWithType
                        && ((VirtualDataObjectWithType) object).getContentType().equals(DnDTransferableVideo.VIDEO_FLAVOR)) {
                    createOrFillAreaVideo(new Vec2f(), runDone, area,
                            (VirtualDataObjectWithType) object, true);
                    return true;
                }
            } else if (area.getType() == AreaType.Html) {
                final AreaHtml html = area.getAbstraction(AreaHtml.class);
                if (object instanceof FontSettings) {
                    setFontSettings(html, (FontSettings) object, false);
                    dispatchOnRedraw();
                    if (runDone != null) {
                        runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                } else if (object instanceof String) {
                    setHtml(html, (String) object);
                    dispatchOnRedraw();
                    if (runDone != null) {
                        runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                }
            }

            // Refused content still notifies the listener with the area id; false tells the caller
            // nothing was set.
            if (runDone != null) {
                runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
            }

            return false;
        }
    }



    private void setImageToArea(final Area area, final RunnableOnce once, final AreaImage img,
                                final Id uri) {
        // The image id is set at once on the calling thread; the matrix reset and rotation run
        // later in the background task.
        img.setImage(uri);

        GCD.submit("setting photo", () -> {

            mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);

            boolean code;
            // Locks are taken in the order data, parent group, area, the same nesting order used
            // elsewhere here, to keep the order of lock acquisition consistent.
            synchronized (getData()) {
                synchronized (img.getArea().getParentGroup()) {
                    synchronized (img.getArea()) {
                        code = mAreaHelper.clearAllIssueFlags(area);
                    }

                    // Matrices of entangled drawings are saved before the intrinsic matrix reset
                    // and restored afterwards, so drawings tied to the image keep their placement.
                    final Map matrices = mAreaHelper.getEntangledDrawingMatrices(
                            img.getArea());

                    resetMatrixIntrinsic(img);

                    applyProjectRotation(area);

                    mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), matrices);
                    restoreZOrderForEntangledAreas(img.getArea());

                    synchronized (area) {
                        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                    }
                }
            }

            final boolean finalCode = code;
            mController.post(() -> {
                // A full dirty dispatch is only needed when issue flags were cleared; otherwise a
                // redraw is enough.
                if (finalCode) {
                    dispatchOnDirtyObjectsAll();
                } else {
                    dispatchOnRedraw();
                }

                if (once != null) {
                    once.run();
                }
            });

            return null;
        }).
                addCallback(new FutureCallback<Void>() {
                     @Override
                     public void onSuccess(Void result) {
                     }

                     // On failure the area is marked as missing its resource and the loading flag
                     // is cleared, but the done listener is never called.
                     @Override
                     public void onFailure(Throwable throwable) {
                         LoggerFactory.getLogger(getClass()).warn("failed to setContent", throwable);
                         AreaHelper.setIssueResMissing(img, throwable);
                         area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                         PEE_Cewe.this.dispatchOnRedraw();
                     }
                 }
          );
    }



    /**
     * return any empty {@link Area} of the first {@link AreaType} of <code> area </code> that is not
     * blocked by it and has no entangled areas
     */
    protected Area getEmptyArea(final SelectionFilterArea area) {
        // Only the first listed area type is searched, and only areas in editable subgroups.
        final AreaType type = area.getAreaTypes()[0];

        final Iterable<Area> areas = getGroup().filterAreasBySubGroupId(mSubGroupFilter);
        for (final Area a : areas)
            if (a.getType() == type) {
                if (area.isIdBlocked(a.getId())) {
                    continue; // never return an area whose id is blocked
                }
                switch (type) {
                    case Image:
                        if (a.getAbstraction(AreaImage.class).isEmpty()) {
                            if (mAreaHelper.getAllEntangledAreas(a).size() == 0) {
                                return a;
                            }
                        }
                        break;
                    case Html:
                        if (a.getAbstraction(AreaHtml.class).isEmpty()) {
                            if (mAreaHelper.getAllEntangledAreas(a).size() == 0) {
                                return a;
                            }
                        }
                        break;
                    default:
                }
            }
        return null;
    }



    @Override
    public String removeContent() {
        return removeContent(mObjSelected);
    }



    @Override
    public void removeContent(final String id) {
        removeContent(getData().getArea(id));
    }



    protected void removeVideoAreaTags(Area area) {
        String videoMetaTag = getVideoMetaTag(area);
        PropertiesVideo propVideo = getVideoFromQR(area);
        if (videoMetaTag != null) {
            area.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(videoMetaTag);
            // The shared video properties are dropped only once no area still carries the tag.
            List<Area> areas = mAreaHelper.findAreasWithSameMeta(null, videoMetaTag);
            if (areas.size() == 0) {
                getData().propertiesRemove(propVideo);
            }
            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(propVideo.getVideoURI());
            }
        }
    }



    private String removeContent(final Area area) {
        // Areas with fixed content are left untouched and report null.
        if (area.getMarkerHelper().isFixedRemovalContent()) {
            return null;
        }

        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);

        boolean isAreaFixed = false;
        // All entangled areas are deleted; if any of them is a drawing, the id is returned even
        // when the area itself was already empty.
        for (Area areaTmp : mAreaHelper.getAllEntangledAreas(area)) {
            if (areaTmp.hasAbstraction(AreaDrawing.class)) {
                isAreaFixed = true;
            }

            area.getMarkers()
                    .get(Markers.Namespace.AREA_SET_ENTANGLED)
                    .remove(area.getId());

            getData().removeArea(areaTmp.getId());
        }

        if (area.getType() == AreaType.Image) {
            final AreaImage img = area.getAbstraction(AreaImage.class);
            if (img.isEmpty()) {
                if (isAreaFixed)
                    return area.getId();
                return null;
            }

            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(img.getImage());
            }

            // Entangled drawing matrices are preserved around clearing the image, as when setting
            // one.
            final Map entangled = mAreaHelper.getEntangledDrawingMatrices(
                    img.getArea());

            img.setImageEffects(null);
            img.setImage(null);
            mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), entangled);
            mAreaHelper.clearAllIssueFlags(area);

            removeVideoAreaTags(area);

            return area.getId();
        } else if (area.getType() == AreaType.Html) {
            final AreaHtml html = area.getAbstraction(AreaHtml.class);
            if (html.isEmpty()) {
                if (isAreaFixed)
                    return area.getId();
                return null;
            }

            // Text is reset to empty and the background made transparent rather than the area
            // being removed.
            HtmlTextEditorPPM.editHTML(html).resetWithText("");

            html.setBackgroundColor(Color.TRANSPARENT);
            mAreaHelper.clearAllIssueFlags(area);

            return area.getId();
        } else if (area.getType() == AreaType.SVG) {
            final AreaSVG svg = area.getAbstraction(AreaSVG.class);
            if (svg.isEmpty()) {
                return null;
            }

            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(svg.getSVG());
            }

            svg.setSVG(null);
            mAreaHelper.clearAllIssueFlags(area);

            return area.getId();
        }

        // Only Image, Html and SVG areas can be cleared.
        throw new UnsupportedOperationException("Unsupported area type: " + area.getType().toString());
    }



    @Override
    public String delete() {
        // Entangled areas and video tags are removed before the selected area itself; mObjSelected
        // must not be null here, the later null check comes after it is already used.
        for (final Area a : mAreaHelper.getAllEntangledAreas(mObjSelected)) {
            getData().removeArea(a.getId());
        }

        removeVideoAreaTags(mObjSelected);

        final String deletedObjId = mObjSelected.getId();
        getData().removeArea(deletedObjId);
        if (mObjSelected != null) {
            mObjSelected = null;
            onSelectionChanged(mObjSelected);
        }
        return deletedObjId;
    }
}
