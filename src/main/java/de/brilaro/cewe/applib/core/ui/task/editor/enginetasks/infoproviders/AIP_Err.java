/*
 * Turns the exception stored for an area in its parent document into a clickable info item.
 * getInfo ignores missing exceptions and those caused by an interrupt, then branches. Data-source
 * errors go to handleDSErr, which finds the image or video id and asynchronously asks the source
 * manager for an error handler. Decoding errors become an AreaInfoDecodingError, and any other
 * error fails the task. On success or failure of the handler's repair flow, the area is
 * re-rendered and the engine controller is invalidated so the editor redraws.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.IErrorHandler;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

import static std.Lang.firstInTrace;
import static std.Lang.is;
import static std.Lang.matchTrace;
import static std.Lang.traceContains;
import static std.Lang.unmatched;
import static std.Optional.none;
import static std.Optional.some;
import static std.Result.err;
import static std.Result.ok;

public class AIP_Err implements IAreaInfoProvider {
    private final ContextProvider mCP;
    /**
     * Engine controller that the click handlers use to re-render, select, delete or empty areas
     * and to read the project document.
     */
    final AbsPrjEngineCtrl mPrjEngineCtrl;

    public AIP_Err(ContextProvider cp, AbsPrjEngineCtrl prjEngineCtrl) {
        mCP = cp;
        mPrjEngineCtrl = prjEngineCtrl;
    }

    @NonNull
    @Override
    public Task<Optional<IAreaInfo>> getInfo(@NotNull final Area area) {
        // get the stored error of the area

        Throwable err = null;
        // An area without a parent document leaves err null and so produces no info.
        final ProjectDocument doc = area.getParentDocument();
        if (doc != null) {
            err = doc.getException(area.getId());
        }

        // An exception whose trace contains an interrupt is treated like no error, so interrupted
        // work shows no indicator.
        if (err == null || Interrupt.traceContainsInterrupt(err)) {
            return Task.create(Result.ok(none()));
        }
        Log.d(getClass(), "Setting up info for exception", err);

        final Task.SettableTask<Optional<IAreaInfo>> task = Task.SettableTask.create();
        final Throwable finalErr = err;
        // DSErr is checked before DecErr, so a trace containing both is handled as a data-source
        // error.
        if (traceContains(err, DSErr.class)) {
            handleDSErr(area, finalErr, task);
            return task;
        } else if (traceContains(err, DecErr.class)) {
            // The cast is safe because traceContains has just found a DecErr in the trace;
            // firstInTrace returns the first one in the chain.
            task.set(ok(some(new AreaInfoDecodingError(mCP.getContext(), (DecErr) firstInTrace(err, DecErr.class)))));
            return task;
        }

        // Any other error type fails the task rather than yielding an info item, with the original
        // exception kept inside the Err.
        task.set(AsyncErr.failed(new Err(new Throwable(), err)));
        return task;
    }

    /**
     * Completes task in one of three ways: with none when no image id can be found, with a
     * handler-backed info item when the source manager supplies an error handler, or with that
     * lookup's error.
     */
    protected void handleDSErr(Area area, final Throwable err, Task.SettableTask<Optional<IAreaInfo>> task) {
        // obtain the image id and source
        Id image = null;
        if (area.hasAbstraction(AreaImage.class)) {
            image = area.getAbstraction(AreaImage.class).getImage();
            // For a QR-code area tied to video storage, the failing resource is looked up as a
            // video. The image id is replaced by the video URI of the first video property whose
            // area-set meta equals one of the area's AREA_SET_META markers.
            if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                // try to lookup by video backup
                search:
                for (String mm : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                    for (PropertiesVideo videoProp : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                        if (mm.equals(videoProp.getAreaSetMeta())) {
                            image = videoProp.getVideoURI();
                            // The labelled break leaves both loops at the first match; with no
                            // match the AreaImage id is kept.
                            break search;
                        }
                    }
                }
            }
        }

        // Non-image areas, and image areas without an id, get no info.
        if (image == null) {
            task.set(ok(none()));
            return;
        }

        // The handler lookup finishes on the main thread, where the info item is built and the
        // task is completed.
        SM.get().getErrHandler(mCP, image, err).whenDone(Exec.inMain(), res -> {
            if (res.isOk()) {
                final IErrorHandler handler = res.get();
                task.set(ok(some(new IAreaInfoProvider.IAreaInfo() {
                    @Override
                    public int getIcoResId() {
                        return handler.getIcoResId();
                    }

                    @Override
                    public Task<Optional<DTO>> onClickInfo() {
                        final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                        // Starts the handler's repair flow. The click task completes only from
                        // onFailed or onSuccessful; onStart leaves it pending.
                        handler.handleError(new IErrorHandler.OnHandleErrorListener() {
                            @Override
                            public void onStart(Id resource) {
                                // nothing to do
                            }

                            @Override
                            public void onFailed(Id resource, Err err) {
                                // On failure, the error is recorded for the resource in the state
                                // checker, and the area is re-rendered and the controller
                                // invalidated.
                                task.set(err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
                                DSStateChecker.get().setError(resource, err.asException());
                                mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                mPrjEngineCtrl.invalidate();
                            }

                            @Override
                            public void onSuccessful(Id resource, DTO dto) {
                                // On success, the area is redrawn and afterwards the resource's
                                // error entry is cleared by setting it to null.
                                task.set(ok(some(dto)));
                                mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                mPrjEngineCtrl.invalidate();
                                DSStateChecker.get().setError(resource, null);
                            }

                            @Override
                            public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id id, Err err) {
                                if (area.getMarkerHelper().isFixedRemovalContent()) {
                                    return new ArrayList<>(); // fixed content offers no removal button
                                }
                                final List<ErrHandlerBuilder.ButtonData> res = new ArrayList<>();
                                final ErrHandlerBuilder.ButtonData buttonData = new ErrHandlerBuilder.ButtonData();
                                // A non-null meta tag marks a video area. It switches both the
                                // button label and the removal action below.
                                final String vmt = getVideoMetaTag(area);
                                final boolean isVideo = vmt != null;

                                if (isVideo) {
                                    buttonData.label = mPrjEngineCtrl.getController().getContext().getString(de.brilaro.cewe.applib.core.R.string.filesearch_remove_video);
                                } else {
                                    buttonData.label = mPrjEngineCtrl.getController().getContext().getString(de.brilaro.cewe.applib.core.R.string.filesearch_remove_image);
                                }

                                // The area is selected first because delete and removeContent take
                                // no area argument. Video areas are deleted entirely, while image
                                // areas only lose their content.
                                buttonData.onClickListener = view -> {
                                    CWProject cwp = (CWProject) mPrjEngineCtrl.getEngineEdit().getProject();
                                    AreaHelper helper = AreaHelper.CreateWithProject(cwp);
                                    // Areas sharing the video meta are gathered before the area is
                                    // deleted or emptied.
                                    List<Area> videoMetaAreasToHandleInSearch = helper.findAreasWithSameMeta(area, vmt);
                                    mPrjEngineCtrl.select(area.getId());
                                    if (isVideo) {
                                        mPrjEngineCtrl.delete();
                                    } else {
                                        mPrjEngineCtrl.getEngineEdit().removeContent();
                                    }

                                    // Only the first matching area is changed: its first
                                    // film-strip effect is removed, other effects stay in place,
                                    // and the list is written back with setImageEffects.
                                    if (videoMetaAreasToHandleInSearch.size() > 0) {
                                        AreaImage ai = videoMetaAreasToHandleInSearch.get(0).getAbstraction(AreaImage.class);
                                        List<FilterSettings> fsl = ai.getImageEffects();
                                        if (fsl != null) {
                                            Iterator<FilterSettings> it = fsl.iterator();
                                            while (it.hasNext()) {
                                                FilterSettings f = it.next();
                                                if (f instanceof FilmStrip.SettingsFilmStrip) {
                                                    it.remove();
                                                    break;
                                                }
                                            }
                                            ai.setImageEffects(fsl);
                                        }
                                    }
                                };
                                res.add(buttonData);
                                return res;
                            }

                            // Returns the first AREA_SET_META marker of the area that equals a
                            // video property's area-set meta, or null if none matches.
                            private String getVideoMetaTag(Area sourceArea) {
                                for (String areaSetMeta : sourceArea.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                                    for (PropertiesVideo videoProp : sourceArea.getParentDocument().getProperties(PropertiesVideo.class)) {
                                        if (videoProp.getAreaSetMeta().equals(areaSetMeta)) {
                                            return areaSetMeta;
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            public List<Id> getSimilarFails(Id id, Err err) {
                                // Similar failures are searched only when the controller data is a
                                // ProjectDocument; otherwise the list is empty.
                                if (!(mPrjEngineCtrl.getData() instanceof ProjectDocument)) {
                                    return new ArrayList<>();
                                }
                                // Only a ResourceNotFound DSErr starts a search; any other error
                                // yields an empty list.
                                return matchTrace(err, unmatched(it -> new ArrayList<>()), is(DSErr.class, DSErr.DSErrType.ResourceNotFound, it -> {

                                    boolean dsBlobLoaderValid;
                                    // dsBlobLoaderValid is true only if the guessed source's data
                                    // source yields a DSBlobLocator abstraction. When true, each
                                    // candidate's own stored error is checked. When false, every
                                    // candidate from the same data source is reported.
                                    final Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(id.getDataSourceId());
                                    if (source.isPresent()) {
                                        dsBlobLoaderValid = source.get().getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
                                            return tx.getAbstraction(DSBlobLocator.class);
                                        }).isOk();
                                    } else {
                                        dsBlobLoaderValid = false;
                                    }

                                    final String searchedDS = id.getDataSourceId();
                                    final ProjectDocument doc = (ProjectDocument) mPrjEngineCtrl.getData();
                                    final List<Id> res = new ArrayList<>();
                                    // Walks every group's areas in sorted order and keeps
                                    // non-empty image areas from the searched data source,
                                    // skipping the failing id itself. For example, with failing id
                                    // X from source A, an area holding Y from A is a candidate,
                                    // while one holding Z from B or X itself is not.
                                    for (Group g : doc.getGroups()) {
                                        for (Area a : g.getSortedAreas()) {
                                            if (a.hasAbstraction(AreaImage.class)) {
                                                AreaImage ai = a.getAbstraction(AreaImage.class);
                                                if (!ai.isEmpty()) {
                                                    if (ai.getId().equals(id)) {
                                                        continue;
                                                    }
                                                    if (!ai.getId().getDataSourceId().equals(searchedDS)) {
                                                        continue;
                                                    }
                                                } else {
                                                    continue;
                                                }
                                                if (dsBlobLoaderValid) {
                                                    // With a blob locator, a candidate counts only if
                                                    // its own stored exception is a ResourceNotFound
                                                    // DSErr; a candidate with no error or another error
                                                    // is left out.
                                                    matchTrace(doc.getException(a.getId())
                                                            , unmatched(other -> None.NIL)
                                                            , is(DSErr.class, DSErr.DSErrType.ResourceNotFound, notFound -> {
                                                                res.add(ai.getId());
                                                                return None.NIL;
                                                            }));
                                                } else {
                                                    res.add(ai.getId());
                                                }
                                            }
                                        }
                                    } // end each Group
                                    return res;
                                }));
                            }
                        });
                        return task;
                    }


                    @Override
                    public boolean isAlwaysVisible() {

                        // Permission-denied and not-found data-source errors keep the indicator
                        // always visible; every other error shows it only on demand.
                        return matchTrace(err, unmatched(it -> false)
                                , is(DSErr.class, DSErr.DSErrType.PermissionDenied, it -> true)
                                , is(DSErr.class, DSErr.DSErrType.ResourceNotFound, it -> true)
                        );
                    }

                    @Override
                    public boolean isWarning() {
                        return false;
                    }
                })));

            } else {
                task.set(err(res.getErr()));
            }

            return Result.none();
        });
    }

    /**
     * Info item for image decoding failures. It is shown only on demand and is not a warning. A
     * click shows an error message whose OK button dismisses it.
     */
    static class AreaInfoDecodingError implements IAreaInfoProvider.IAreaInfo {
        DecErr mErr;
        Context mContext;

        public AreaInfoDecodingError(Context context, DecErr err) {
            mErr = err;
            mContext = context;
        }

        @Override
        public int getIcoResId() {
            return R.drawable.ic_broken_image_white_36dp;
        }

        @Override
        public boolean isAlwaysVisible() {
            return false;
        }

        @Override
        public boolean isWarning() {
            return false;
        }

        @Override
        public Task<Optional<DTO>> onClickInfo() {
            // The dialog is built and shown on the main thread. The task completes with no DTO
            // right after it is shown, without waiting for the user to close it.
            return Task.create(Exec.inMain(), () -> {
                Dialog build = Dlg.buildMessage(mContext)
                        .setMessage(de.brilaro.cewe.applib.core.R.string.error_decoding_image)
                        .addButtonOk(new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                build.show();

                return ok(none());
            });
        }
    }
}
