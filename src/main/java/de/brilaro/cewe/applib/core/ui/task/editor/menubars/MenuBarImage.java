/*
 * Builds and drives the editor's context menu bar for a selected image area, with different button
 * sets for plain photos, signature areas and QR-code areas that stand for stored videos. initUI()
 * creates every button once, and updateButtons() then runs for each selection to set visibility
 * and enabled state from the area's subtype, id, flags and set-meta markers. Most clicks are
 * forwarded to the IMenuBarImage listener. Video editing first resolves access to the video's URI
 * and is guarded so only one edit runs at a time. The film-strip action inserts the video content
 * directly through the engine.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.IErrorHandler;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

class MenuBarImage extends AbsMenuBar<AreaImage> {
    private View mBtnEditVideo;
    private View mBtnEffects;
    private View mBtnDrawing;
    private View mBtnDetails;
    private View mBtnRemoveVideoStorage;
    private View mBtnShowFilmStrip;
    /**
     * Decides whether the drawing button is created and whether edit() forwards signature areas to
     * onAreaDraw; it is assigned before initUI() runs so that initUI sees its value.
     */
    private final boolean mIsDrawingEnabled;
    /**
     * True while a video edit started by onAreaEditVideo is pending; set there by compareAndSet
     * and cleared when that edit's completion runnable runs or when setup throws.
     */
    private AtomicBoolean mEditingVideoProps = new AtomicBoolean(false);

    /**
     * Callbacks that button actions are forwarded to; onAreaEditVideo must run onDone when the
     * edit ends, because until then the bar ignores every further edit-video request.
     */
    public interface IMenuBarImage {
        void onOpenDnDBarPhotos();

        void onAreaDetails(AreaImage selratio);

        void onAreaDraw(AreaImage selratio);

        void onAreaEffect();

        void onAreaVideoRemoveStorage(AreaImage selratio);

        void onAreaEditVideo(AreaImage area, PropertiesVideo video, RunnableOnce onDone);
    }

    /**
     * May be null; every use checks for it, so without a listener those buttons just skip the
     * callback, though the drawing button still logs its analytics event.
     */
    IMenuBarImage mListenerImage;

    public MenuBarImage(final UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
        super(editor, project);

        CWMCustomization customization = editor.getController().getCEWE().getModule(CWMCustomization.class);
        customization.getConfiguration();
        mIsDrawingEnabled = true;

        // Must follow the assignment of mIsDrawingEnabled, since initUI() reads it to decide
        // whether to add the drawing button.
        initUI();
    }

    /**
     * An area whose id is exactly "signature" opens drawing when drawing is enabled; otherwise an
     * empty area opens the photo drag-and-drop bar, and a filled non-signature area or no
     * selection does nothing.
     */
    @Override
    protected void edit() {
        if (mSelectedArea != null && mSelectedArea.getArea().getId().equals("signature")) {
            if (mIsDrawingEnabled) {
                if (null != mListenerImage) {
                    mListenerImage.onAreaDraw(mSelectedArea);
                }
            }
        } else if (mSelectedArea != null && mSelectedArea.isEmpty()) {
            if (null != mListenerImage) {
                mListenerImage.onOpenDnDBarPhotos();
            }
        }
    }

    /**
     * Buttons are added in display order; the video and storage buttons are created for every
     * image and only shown or hidden later by updateButtons().
     */
    protected void initUI() {

        mBtnEditVideo = addButton(R.drawable.ic_build_white_48dp, R.string.ph_edit_video);
        // Edit video uses the video whose set-meta matches the selected area, and once editing
        // finishes it records an undo snapshot tagged VIDEO_STORAGE_CHANGED.
        mBtnEditVideo.setOnClickListener(view -> onAreaEditVideo(mSelectedArea, getVideoFromQR(mSelectedArea.getArea())
                , new RunnableOnce() {
                    @Override
                    protected void runOnce() {
                        mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.VIDEO_STORAGE_CHANGED);
                    }
                }));
        mBtnShowFilmStrip = addButton(R.drawable.filmstrip_tool, R.string.ph_edit_show_video_strip);
        // The film-strip button inserts the matching video's content at the area's position rather
        // than going through the listener.
        mBtnShowFilmStrip.setOnClickListener(view -> onAreaShowVideoPreview(mSelectedArea, getVideoFromQR(mSelectedArea.getArea())));
        if (mIsDrawingEnabled) {
            mBtnDrawing = addButton(R.drawable.icon_content_handwriting, R.string.dlg_edit_photo_samsung);
            mBtnDrawing.setOnClickListener(view -> {
                // Logs a paint event with PaintAction.PHOTO before handing the area to the
                // listener.
                CWMAnalytics analyticsModule = mEditor.getCEWE().getModule(CWMAnalytics.class);
                analyticsModule.getAnalytics().eventPaint(PaintAction.PHOTO);
                if (null != mListenerImage) {
                    mListenerImage.onAreaDraw(mSelectedArea);
                }
            });
        }
        mBtnEffects = addButton(R.drawable.icon_pb_effects, R.string.dlg_adjust_effect);
        mBtnEffects.setOnClickListener(view -> {
            if (null != mListenerImage) {
                mListenerImage.onAreaEffect();
            }
        });

        addButtonAreaBorder();
        addButtonAreaUp();
        addButtonAreaDown();
        mBtnDetails = addButton(R.drawable.icon_info, R.string.dlg_details);
        mBtnDetails.setOnClickListener(view -> {
            if (null != mListenerImage) {
                mListenerImage.onAreaDetails(mSelectedArea);
            }
        });

        // Button for photos inside video storage
        mBtnRemoveVideoStorage = addButton(R.drawable.icon_content_delete, R.string.editor_contextmenu_delete);
        mBtnRemoveVideoStorage.setOnClickListener(view -> {
            if (null != mListenerImage) {
                mListenerImage.onAreaVideoRemoveStorage(mSelectedArea);
            }
        });

        addButtonRemArea();
    }

    /**
     * Get the video meta tag from an area set meta
     */
    private String getVideoMetaTag(Area area) {
        if (area == null) {
            return null;
        }
        // get all meta tags of area
        Markers.MarkerSet<String> meta = area.getMarkers().get(Markers.Namespace.AREA_SET_META);
        // Checks each set-meta marker against every PropertiesVideo of the parent document and
        // returns the first marker some video claims; with no match, including an empty marker
        // set, the result is null.
        for (String data : meta) {
            for (PropertiesVideo vid : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                // check if at least one is a video
                if (vid.getAreaSetMeta().equals(data)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getVideoMetaTag but returns the matching PropertiesVideo itself, or null when
     * no marker matches; the area passed in must not be null.
     */
    public PropertiesVideo getVideoFromQR(Area area) {
        Markers.MarkerSet<String> meta = area.getMarkers().get(Markers.Namespace.AREA_SET_META);
        for (String data : meta) {
            for (PropertiesVideo vid : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                if (vid.getAreaSetMeta().equals(data)) {
                    return vid;
                }
            }
        }
        return null;
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();

        // Hidden first so that only the QR-code branch below can show it; any other selection, or
        // none, leaves the film strip hidden.
        mBtnShowFilmStrip.setVisibility(View.GONE);
        // early exit if no area is selected
        if (mSelectedArea == null) {
            return;
        }

        // 2 concrete cases with MenuBar display
        // 1. We selected an qrcode and we have to show edit video, show video strip and remove from video storag
        // 2. We selected any photo or text and we have to display all default buttons
        if (mSelectedArea.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            // QR-code storage areas get only remove-from-storage and edit video, plus possibly the
            // film strip; the regular remove button is swapped for the storage removal.
            mBtnDetails.setVisibility(View.GONE);
            mBtnEffects.setVisibility(View.GONE);

            if (mBtnDrawing != null) {
                mBtnDrawing.setVisibility(View.GONE);
            }
            mBtnRemove.setVisibility(View.GONE);
            mBtnRemoveVideoStorage.setVisibility(View.VISIBLE);
            mBtnEditVideo.setVisibility(View.VISIBLE);
            // The film strip is offered only when the list AreaHelper returns for this area and
            // its video meta tag is empty.
            if (AreaHelper.CreateWithProject(mProject).findAreasWithSameMeta(mSelectedArea.getArea(), getVideoMetaTag(mSelectedArea.getArea())).size() == 0) {
                mBtnShowFilmStrip.setVisibility(View.VISIBLE);
            }
        } else {
            mBtnEditVideo.setVisibility(View.GONE);
            mBtnDetails.setVisibility(View.VISIBLE);
            mBtnEffects.setVisibility(View.VISIBLE);

            if (mBtnDrawing != null) {
                // Drawing is shown only where DrawController reports that drawing is supported.
                if (DrawController.isDrawingSupported()) {
                    mBtnDrawing.setVisibility(View.VISIBLE);
                } else {
                    mBtnDrawing.setVisibility(View.GONE);
                }
            }
            mBtnRemove.setVisibility(View.VISIBLE);
            mBtnRemoveVideoStorage.setVisibility(View.GONE);
            // TODO: think about adding button to show filmstrip here


            if (mBtnDrawing != null) {
                // mBtnDrawing is used as a ViewIconTextFixedWidth to change its label: areas whose
                // id starts with UID.SIGNATURE_TEXT read as a generic edit, all others keep the
                // photo-drawing label.
                ViewIconTextFixedWidth btnDraw = (ViewIconTextFixedWidth) mBtnDrawing;
                // depending on the type of photo we can draw or not
                if (mSelectedArea.getArea().getId().startsWith(UID.SIGNATURE_TEXT)) {
                    btnDraw.setText(R.string.button_edit);
                } else {
                    btnDraw.setText(R.string.dlg_edit_photo_samsung);
                }
                mBtnDrawing.setEnabled(true);
            }

            // Details need content in the area, so an empty placeholder shows the button but
            // disabled.
            mBtnDetails.setEnabled(!mSelectedArea.isEmpty());
            // Effects are enabled only when the area holds an image.
            mBtnEffects.setEnabled(!mSelectedArea.isEmpty());

            // This overrides the visibility set at the start of the branch, so signature-text
            // areas do not show details or effects.
            if (mSelectedArea.getArea().getId().startsWith(UID.SIGNATURE_TEXT)) {
                mBtnDetails.setVisibility(View.GONE);
                mBtnEffects.setVisibility(View.GONE);
            } else {
                mBtnDetails.setVisibility(View.VISIBLE);
                mBtnEffects.setVisibility(View.VISIBLE);
            }

            //check if given image is part of video storage
            if (getVideoFromQR(mSelectedArea.getArea()) != null && !mSelectedArea.getArea().getId().equals(UID.STAMP_USERAREA)) {
                mBtnEditVideo.setVisibility(View.VISIBLE);
            }
            // Do not allow certain AreaFlags to activate buttons
            Markers.MarkerSet<String> flags = mSelectedArea.getArea().getMarkers().get(Markers.Namespace.AREA_FLAGS);
            if (flags.getSize() > 0) {
                // Any flag set other than exactly the single ENTRY_NOT_FOUND flag hides details,
                // drawing and effects; for example {ENTRY_NOT_FOUND} keeps them, while
                // {ENTRY_NOT_FOUND, another} or {another} hides them.
                if (flags.getSize() != 1 || !flags.iterator().next().equals(Markers.AreaFlag.ENTRY_NOT_FOUND.name())) {
                    mBtnDetails.setVisibility(View.GONE);
                    mBtnDrawing.setVisibility(View.GONE);
                    mBtnEffects.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * o wraps onDone and clears mEditingVideoProps; each outcome below either hands o to the
     * listener or runs it, directly or once the error handler reports failure or success, so a
     * later request is accepted again.
     */
    void onAreaEditVideo(final AreaImage image, final PropertiesVideo video, final RunnableOnce onDone) {
        // A call made while an edit is pending returns at once; only the pending edit's o resets
        // the flag.
        if (!mEditingVideoProps.compareAndSet(false, true)) {
            // only one at a time
            return;
        }
        try {
            final RunnableOnce o = new RunnableOnce() {

                @Override
                protected void runOnce() {
                    // The finally releases the guard even when onDone throws.
                    try {
                        if (null != onDone) {
                            onDone.run();
                        }
                    } finally {
                        mEditingVideoProps.set(false);
                    }
                }
            };

            // Access to the video URI is resolved against the project's data-source pool; only
            // success or failure matters, since the success value is not inspected.
            mEditor.getController().resolveDoAuth(mEditor.getProject().getDSPool(), video.getVideoURI()).addCallback(new FutureCallback() {


                @Override
                public void onSuccess(Object doUserLogin) {
                    if (null != mListenerImage) {
                        mListenerImage.onAreaEditVideo(image, video, o);
                    } else {
                        o.run();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // With an area present the error goes to the source manager's handler, whose
                    // lookup completes on the background executor; without an area the edit simply
                    // ends.
                    if (image.getArea() != null) {
                        SM.get().getErrHandler(mController, video.getVideoURI(), throwable).whenDone(Exec.inBackground(), result -> {
                            if (result.isOk()) {
                                IErrorHandler errorHandler = result.get();
                                errorHandler.handleError(new IErrorHandler.OnHandleErrorListener() {
                                    @Override
                                    public void onStart(Id dtoid) {

                                    }

                                    @Override
                                    public List<Id> getSimilarFails(Id dtoid, Err err) {
                                        ArrayList<Id> similarFails = new ArrayList<>();
                                        return similarFails;
                                    }

                                    @Override
                                    public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id dtoid, Err err) {
                                        return new ArrayList<>();
                                    }

                                    @Override
                                    public void onFailed(Id dtoid, Err err) {
                                        o.run();
                                    }

                                    @Override
                                    public void onSuccessful(Id dtoid, DTO resource) {
                                        o.run();
                                    }
                                });
                            } else {
                                // If no error handler could be obtained, the edit ends
                                // immediately.
                                o.run();
                            }
                            return Result.none();
                        });
                    } else {
                        o.run();
                    }
                }
            });
        } catch (Throwable ignored) {
            // reset the flag so that a failure does not block the relaunch
            mEditingVideoProps.set(false);
        }
    }

    void onAreaShowVideoPreview(final AreaImage image, final PropertiesVideo video) {
        // Places the video's content with its origin at the area's left and top; the engine
        // callback is posted through mController, so the invalidate, the reselection of the
        // engine's newly selected area and the undo snapshot for the returned action run in that
        // order.
        mEditor.getPrjEngineCtrl().getEngineEdit().setContent(video, new Vec2f(image.getArea().getLeft(), image.getArea().getTop()), (flags, undoAction) ->
                mController.post(() -> {
                    mEditor.getPrjEngineCtrl().invalidate();
                    mEditor.select(((Area) mEditor.getPrjEngineCtrl().getSelArea()).getId());
                    mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(undoAction);
                }));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Replaces any earlier listener; passing null turns off all listener callbacks.
     */
    public void setListenerImage(IMenuBarImage listenerImage) {
        mListenerImage = listenerImage;
    }
}
