/*
 * Coordinates editing of one product document on screen. It builds the render, touch and edit
 * engines and wires the touch engine's gesture callbacks to edit-engine changes, redraws, undo
 * snapshots, analytics and group-preview refreshes. It also forwards user commands such as text,
 * effect, border and swap changes. Undo and redo restore history versions, but they first move to
 * the page where the change was made. Each draw schedules a background pass that asks a chain of
 * info providers about areas with issues, caches those lookups by area id and pushes the results
 * into all three engines. The cached group order is dropped whenever a history version replaces
 * the document.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import static std.Lang.is;
import static std.Lang.unmatched;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.IDnDAreaProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Emoji_Error;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Err;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Resolution;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider.IAreaInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.GPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTools;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.Task.SettableTask;
import std.concurrent.TransferableLock;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Generic over the concrete document type. It gives the base controller Area as the object type
 * and GroupId as the page key, and it serves as the drag-and-drop source provider through
 * getDnDObjIdSource.
 */
public abstract class AbsPrjEngineCtrl<PrjDocument extends ProjectDocument> extends
    AbsProjectEngineController<PrjDocument, Area, GroupId> implements IDnDAreaProvider {

  /**
   * Debug switches. When DEBUG_GROUP_PREVIEW_ENGINE is set, initEngines builds a group preview
   * engine and the draw listener paints the current group's preview onto the editor canvas. When
   * DEBUG_PRODUCT_PREVIEW_ENGINE is set, a 600x300 product preview is painted too.
   */
  private static boolean DEBUG_GROUP_PREVIEW_ENGINE = false;
  private static boolean DEBUG_PRODUCT_PREVIEW_ENGINE = false;
  /**
   * Main render engine. It stays null until initEngines runs, which is why createUndoSnapshot
   * checks it before touching editor settings during construction.
   */
  protected PRE_Cewe mEngineRender;
  protected UIController mController;
  private PTE_Cewe mEngineTouch;
  private PEE_Cewe mEngineEdit;
  private final ModelEditor mModelEditor;
  private Context mContext;
  private PEE_Cewe.ListenerOnContent mListenerOnContent;
  private ViewTools.ListenerTools mListenerTools;

  private PEE_Cewe.ListenerOnTemplate mListenerOnTemplate;

  private SnapController mSnapController;

  private PTE_Cewe.ListenerOnToolModeChanged mListenerOnToolModeChanged;
  private IProductPreviewEngine mProductPreviewEngine;
  private IGroupPreviewEngine<ICanvas, IPaint, GroupId> mGroupPreviewEngine;
  /**
   * Separate render engine behind the product preview. dispatchPrjGrpIdIndex keeps it on the
   * current group, and destroy releases it.
   */
  private PRE_Cewe mPreviewRenderEngine;
  /**
   * Id of the area whose content is being dragged after a long press, or null when no drag is
   * active. onMark and onRemMark use it to show and clear swap previews, and validateAreaId
   * reports it as the drag source.
   */
  private String mSwapSourceAreaLongPress;

  /**
   * Target of the inner-matrix swap preview now shown. A new preview clears this one first, so
   * only one preview exists at a time.
   */
  private String mSwapSourceAreaInnerMatrix;

  private SwapDiffGroupProvider mSwapDiffGrpProvider;

  private ListenerOnModifyArea mListenerOnModifyArea;

  /**
   * Whether keep-out zones are drawn while an area is moved, rotated, scaled or dragged. The end
   * callbacks and onDisableDnDMode always switch the zones back off.
   */
  private boolean mKeepOutZonesEnabled = true;

  private boolean mShowPlaneMarks = true;
  private final ImageController mImageController;
  /**
   * Info providers in the order they are asked. The first one that returns a present info decides
   * what is shown for an area.
   */
  private ArrayList<IAreaInfoProvider> mAreaInfoProviders = new ArrayList();
  /**
   * Pending or finished info lookups keyed by area id. A missing key means the next info pass or
   * an info tap starts a new lookup.
   */
  private final ConcurrentHashMap<String, Task<std.Optional<IAreaInfo>>> mAreaInfos = new ConcurrentHashMap();
  /**
   * One-shot flag. The next removeAllTags call clears it and skips its work.
   */
  private boolean mDontRemoveTagsDuringNextPageChange;

  /**
   * Cached group ids in display order, guarded by mGroupIdsOrderedLock. Null means
   * getGroupIdsOrdered must rebuild the list from getGroupsOrdered.
   */
  private ReentrantLock mGroupIdsOrderedLock = new ReentrantLock();
  private List<GroupId> mOrderedListOfGroupIds;
  protected boolean mMultigroup = false;
  /**
   * Sorted areas of the current group, refilled by invalidateAreaCache. The background info pass
   * iterates this list instead of the document.
   */
  private List<Area> mAreaCache = new ArrayList();
  protected final AreaHelper mAreaHelper;

  /**
   * Allows only one info pass at a time. mGetInfoProvidersAgain records that another draw asked
   * for a pass while one was running, so a single extra pass follows.
   */
  Object mGetInfoProvidersTaskLock = new Object();
  Task mGetInfoProvidersTask = null;
  boolean mGetInfoProvidersAgain = false;

  /**
   * Single-thread executor and coalescing state for updateAreaInfos. mUpdateTaskGroupIdCurrent is
   * the group being processed, and mUpdateTaskGroupId is the group queued to run next.
   */
  Executor mUpdateExec = null;
  Task mUpdateTask = null;
  GroupId mUpdateTaskGroupId = null;
  GroupId mUpdateTaskGroupIdCurrent = null;
  Runnable mUpdateTaskRunnable = null;

  /**
   * Loaded from the SHOW_DLG_SNAP_BORDER configuration entry, which defaults to true. It is
   * cleared once the user ticks the box in the border-snapped dialog.
   */
  private boolean mShowSnappingMessage;

  protected IGraphics mGraphics = AndroidGraphics.getInstance();
  protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
  /**
   * Handles returned by the source manager registrations, kept so that destroy can unregister
   * exactly these listeners.
   */
  private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;
  private final ISourceManager.OnErrFixedListener mOnErrFixedListener;
  private final ISourceManager.OnAlternativeDTOFoundListener mOnAlternativeDTOFound;

  /**
   * Builds the controller around a project. The engines are created later by initEngines, so the
   * engine fields are null until that call.
   */
  public AbsPrjEngineCtrl(UIController ctrl, IGraphics xg, CWProject<PrjDocument> prj,
      ImageController fbp, ModelEditor modelEditor) {
    super(xg, prj);
    mModelEditor = modelEditor;

    mController = ctrl;
    mContext = mController.getContext();
    mImageController = fbp;

    mAreaHelper = AreaHelper.CreateWithProject(prj);

    // Pushes a LOAD snapshot only when the history has no current entry. A loaded project
    // therefore always has a base version. At this point mEngineRender is still null, so
    // createUndoSnapshot does not record an active group.
    if (getProject().getHistoryProvider(getProject()).getCurrent() == null) {
      dispatchUndoSnapshot(HistoryAction.LOAD);
    }

    CWMConfiguration cfg = mController.getCEWE()
        .getModule(CWMConfiguration.class);
    // Missing configuration falls back to true, so the snapping dialog is shown until the user
    // turns it off.
    mShowSnappingMessage = cfg.getConfiguration().getEntry("SHOW_DLG_SNAP_BORDER").getBoolean(true);

    // The snap controller works on the current document. dispatchProject swaps in a new one after
    // undo or redo.
    mSnapController = new SnapController((ProjectDocument) getData(), xg);
    long tImagePreviews = PerfCtr.startMeasure();
    // Previews live under the "previews" path of the project data. Creation time is recorded by
    // PerfCtr.
    mImagePreviews = ImagePreviews.create(getProject().getData(), Path.create("previews"));
    PerfCtr.stopMeasure("imagePreviews", tImagePreviews);

    // Callbacks used by the touch engine. If the image controller throws while reporting an
    // image's rotated size, the full size from a cached preview is used instead. Only when no
    // preview exists is the trace printed and null returned.
    mImagePreviewsCallbacks = new ImagePreviewsCallbacks() {
      @Override
      public Dimension getRotImageSize(Id imageId) {
        try {
          return mImageController.getRotImageSize(imageId);
        } catch (Throwable e) {

          ImagePreview previewOf = mImagePreviews.getPreviewOf(imageId);
          if (previewOf != null) {
            return previewOf.getFullImageSize();
          }
          e.printStackTrace();
        }
        return null;
      }

      @Override
      public void queueUpdate(DataSourcePool dsp, Id imageId) {
        mImagePreviews.queuePreviewUpdate(dsp, imageId);
      }
    };

    initBitmapProviders();
    // Login changes and fixed data-source errors only trigger a redraw, so areas re-render with
    // whatever content is now available.
    mOnLoginStatusChangedListener = SM.get()
        .registerOnLoginStatusChangedListener((source, isLoggedIn) -> invalidate());
    mOnErrFixedListener = SM.get()
        .registerOnDSErrFixed((id, replacement, err) -> onErrFixed());

    // Runs when the source manager offers replacements for a data object id. Image areas and video
    // properties that reference the old id are pointed at the first replacement.
    mOnAlternativeDTOFound = SM.get()
        .registerOnAlternativeDTOFoundListener((id, replacements) -> {

          // If any replacement carries the same id as the one reported, the reference is already
          // valid and nothing changes.
          for (DTO replacement : replacements) {
            if (replacement.get(DTId.class).get().equals(id)) {
              return;
            }
          }

          // Every group and every image area is scanned, because the same image can appear on
          // several pages.
          for (Iterator<Group> iterator =
              ((ProjectDocument) getData()).iterator(); iterator.hasNext(); ) {
            Group group = iterator.next();
            for (Area area : group.getSortedAreas()) {
              if (!area.hasAbstraction(AreaImage.class)) {
                continue;
              }

              AreaImage img = area.getAbstraction(AreaImage.class);
              if (!id.equals(img.getImage())) {
                continue;
              }

              // A replacement from the same data source as the old id is accepted directly.
              // Otherwise it is accepted only if the area's stored exception is a DSErr of type
              // ResourceNotFound. The unmatched branch makes any other stored error, or none,
              // yield false.
              boolean found = false;
              if (replacements.get(0).getDataSourceId().equals(id.getDataSourceId())) {
                found = true;
              } else {
                Boolean missing = Lang.matchTrace(
                    ((ProjectDocument) getProject().getModel().get()).getException(area.getId()),
                    unmatched(o -> false), is(DSErr.class,
                        DSErr.DSErrType.ResourceNotFound, e -> true));
                if (missing) {
                  found = true;
                }
              }

              if (found) {

                // On acceptance, the area is re-pointed and its issue flags, stored exception and
                // cached info are cleared. Rendering is forced, the old preview is removed, and a
                // preview of the new image is queued.
                img.setImage(replacements.get(0).get(DTId.class).get());

                mAreaHelper.clearAllIssueFlags(area);
                ((ProjectDocument) getData()).removeException(area.getId());
                removeAreaInfo(area.getId());
                mEngineRender.forceUpdate(area.getId());
                if (mImagePreviews != null) {
                  mImagePreviews.queuePreviewRemoval(id);
                  mImagePreviews.queuePreviewUpdate(SourceManager.getDSP(),
                      replacements.get(0).get(DTId.class).get());
                }
              }
            }
          }

          // Video properties are re-pointed without the data-source check that image areas get.
          for (PropertiesVideo video : ((ProjectDocument) getData()).getProperties(PropertiesVideo.class)) {
            if(id.equals(video.getVideoURI()))
            {
              video.setVideoURI(replacements.get(0).get(DTId.class).get());
            }
          }
        });
  }

  /**
   * Hook for subclasses. The default only redraws.
   */
  protected void onErrFixed() {
    invalidate();
  }

  public UIController getController() {
    return mController;
  }

  /**
   * Providers are asked in the order error, resolution, emoji error. Because getAreaInfo stops at
   * the first present result, an error info hides a resolution warning for the same area.
   */
  private void initBitmapProviders() {
    List<IAreaInfoProvider> infoProvider = new ArrayList<IAreaInfoProvider>();

    infoProvider.add(new AIP_Err(mController, this));
    infoProvider.add(new AIP_Resolution(mContext, mAreaHelper));
    infoProvider.add(new AIP_Emoji_Error(mContext, mAreaHelper));
    addAreaInfoProvider(infoProvider);
  }

  protected abstract IArtworkDrawer createArtworkDrawer(float scaleView);

  /**
   * Each gesture runs start, then set once per step, then end. Start shows keep-out zones and
   * notifies mListenerOnModifyArea. Set applies the value to the edit engine and redraws. End
   * fixes area bounds, hides the zones and pushes one undo snapshot, so a whole drag is a single
   * undo step. End also logs analytics and refreshes the group preview.
   */
  protected PTE_Cewe.ListenerTools createListenerTools() {
    return new PTE_Cewe.ListenerTools() {

      @Override
      public void onRotateStart(String areaId) {
        mEngineRender.setShowKeepOutZones(mKeepOutZonesEnabled);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyStart(areaId, ListenerOnModifyArea.ModifyType.ROTATION);
        }
      }

      @Override
      public void onRotateSet(String areaId, float angle) {
        mEngineEdit.setRotation(angle);
        postInvalidateView();
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModify(areaId, ListenerOnModifyArea.ModifyType.ROTATION);
        }
      }

      @Override
      public void onRotateEnd(String areaId) {
        // Bounds are corrected before the snapshot, so the stored version holds the corrected area
        // rather than the raw gesture result.
        mEngineEdit.fixupAreaBounds(null);
        mEngineRender.setShowKeepOutZones(false);
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.ROTATE);

        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyEnd(areaId, ListenerOnModifyArea.ModifyType.ROTATION);
        }

        CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
        module.getAnalytics().eventEditorAction(EditorAction.PHOTO_ROTATE);

        if(mGroupPreviewEngine != null) {
          // Looks up the preview group from the rotated area's own parent group.
          mGroupPreviewEngine.invalidateGroupPreview(getData().getArea(areaId).getParentGroup().getId());
        }
      }

      @Override
      public void onMoveStart(String areaId) {
        mEngineRender.setShowKeepOutZones(mKeepOutZonesEnabled);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyStart(areaId, ListenerOnModifyArea.ModifyType.MOVE);
        }
      }

      @Override
      public void onMoveSet(String areaId, float leftInInch, float bottomInInch) {
        mEngineEdit.setPosition(leftInInch, bottomInInch);
        postInvalidateView();
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModify(areaId, ListenerOnModifyArea.ModifyType.MOVE);
        }
      }

      @Override
      public void onMoveEnd(String areaId) {
        mEngineRender.setShowKeepOutZones(false);
        mEngineEdit.fixupAreaBounds(null);
        // After a move, a QR-code area may be relocated by the edit engine. This happens before
        // the redraw and the snapshot, so both show the final position.
        mEngineEdit.relocateIfQRCode(areaId);
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.MOVE);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyEnd(areaId, ListenerOnModifyArea.ModifyType.MOVE);
        }

        CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
        module.getAnalytics().eventEditorAction(EditorAction.PHOTO_MOVE);

        if(mGroupPreviewEngine != null)
        {
          mGroupPreviewEngine.invalidateGroupPreview(getData().getArea(areaId).getParentGroup().getId());
        }
      }

      @Override
      public void onScaleStart(String areaId) {
        // While scaling, the selected area is drawn as an overlay instead of clipped. onScaleEnd
        // switches it back to RENDER_CLIPPED.
        mEngineRender
            .setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode.RENDER_AS_OVERLAY);
        mEngineRender.setShowKeepOutZones(mKeepOutZonesEnabled);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyStart(areaId, ListenerOnModifyArea.ModifyType.SCALE);
        }
      }

      @Override
      public void onScale(String areaId, float anchorX, float anchorY, float scaleX, float scaleY,
          float[] rotationMatrix) {
        mEngineEdit.setScale(anchorX, anchorY, scaleX, scaleY, rotationMatrix);
        postInvalidateView();
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModify(areaId, ListenerOnModifyArea.ModifyType.SCALE);
        }
      }

      @Override
      public void onScaleEnd(String areaId) {
        mEngineEdit.fixupAreaBounds(null);
        mEngineRender.setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode.RENDER_CLIPPED);
        mEngineRender.setShowKeepOutZones(false);
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.SCALE);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyEnd(areaId, ListenerOnModifyArea.ModifyType.SCALE);
        }

        CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
        module.getAnalytics().eventEditorAction(EditorAction.PHOTO_ZOOM);
        if(mGroupPreviewEngine != null)
        {
          // Scale end refreshes the preview of the current group, not a group looked up from the
          // area.
          mGroupPreviewEngine.invalidateGroupPreview(getCurrentPrjGrpId());
        }
      }

      @Override
      public void onInnerMatrixStart(String areaId) {
        mEngineRender
            .setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode.RENDER_AS_OVERLAY);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea
              .onModifyStart(areaId, ListenerOnModifyArea.ModifyType.INNER_MATRIX);
        }
      }

      @Override
      public void onInnerMatrixSet(String areaId, float[] rotationMatrix) {
        mEngineEdit.setInnerMatrix(rotationMatrix);
        // The next draw skips cache preparation, so the image moving inside its frame is drawn at
        // once during the drag.
        mEngineRender.disablePrepareCacheInNextDraw();
        postInvalidateView();
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModify(areaId, ListenerOnModifyArea.ModifyType.INNER_MATRIX);
        }
      }

      @Override
      public void onInnerMatrixEnd(String areaId, boolean isMatrixRotationOrZoom) {
        mEngineRender.setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode.RENDER_CLIPPED);
        postInvalidateView();
        dispatchUndoSnapshot(HistoryAction.INNERMATRIX_CHANGED);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea
              .onModifyEnd(areaId, ListenerOnModifyArea.ModifyType.INNER_MATRIX);
        }
        // Analytics tell a rotate or zoom of the inner image apart from a pure move of it.
        if(isMatrixRotationOrZoom)
        {
          CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
          module.getAnalytics().eventEditorAction(EditorAction.INNER_ZOOM_ROTATE);
        }
        else {

          CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
          module.getAnalytics().eventEditorAction(EditorAction.INNER_MOVE);
        }
        if(mGroupPreviewEngine != null) {
          mGroupPreviewEngine.invalidateGroupPreview(getCurrentPrjGrpId());
        }
      }

      // Runs when an area's info marker is tapped. With no cached lookup it only redraws, and a
      // later info pass creates the lookup. Otherwise tool-processing mode stays on until the
      // lookup and its click action finish, and each branch switches it off again. Interrupted and
      // ResourceNotFound errors from the click action are dropped without a dialog. Any other
      // error is shown.
      @Override
      public void onAreaInfo(String areaId) {
        Task<std.Optional<IAreaInfo>> task = mAreaInfos.get(areaId);
        if (task == null) {
          invalidate();
          return;
        }
        mEngineEdit.setIsInToolProcessingMode(true);
        task.whenDone(Exec.inMain(), result -> {
          if (result.isOk()) {
            if (result.get().isPresent()) {
              IAreaInfo info = result.get().get();
              info.onClickInfo().whenDone(Exec.inMain(), doneResult -> {
                mEngineEdit.setIsInToolProcessingMode(false);

                if (doneResult.isOk()) {
                  invalidate();
                } else {

                  invalidate();

                  Lang.matchTrace(doneResult.getErr(), unmatched(e -> Dlg.fixShowError(mContext,
                          doneResult.getErr(),
                          std.Optional.some(new DefaultSourceNameProvider()),
                          std.Optional.some(new CWInternetErrorCallback(mController)))),
                      is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, /* ignore */ e -> Result.none()),
                      is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> Result.none()));
                }
                return Result.none();
              });
            } else {
              // no info available: show the error stored for the area
              mEngineEdit.setIsInToolProcessingMode(false);
              // With no info from any provider, the exception stored for the area is shown
              // instead.
              Throwable error = ((ProjectDocument) getData()).getException(areaId);
              Dlg.fixShowError(mContext, error,
                  std.Optional.some(new DefaultSourceNameProvider()),
                  std.Optional.some(new CWInternetErrorCallback(mController)));
            }
          } else {
            mEngineEdit.setIsInToolProcessingMode(false);

            Dlg.fixShowError(mContext, result.getErr(),
                std.Optional.some(new DefaultSourceNameProvider()),
                std.Optional.some(new CWInternetErrorCallback(mController)));
          }

          return Result.none();
        });
      }

      // The previous inner-matrix preview is cleared first, then the new target is remembered so
      // the next preview can clear it.
      @Override
      public void onSwapInnerMatrixPreviewStart(String sourceAreaId, String targetAreaId) {
        if (mSwapSourceAreaInnerMatrix != null) {
          mEngineRender.clearSwap(false, mSwapSourceAreaInnerMatrix);
        }
        mEngineRender.setSwapSameGroup(sourceAreaId, targetAreaId, false, true);
        mSwapSourceAreaInnerMatrix = targetAreaId;
        postInvalidateView();
      }

      @Override
      public void onSwapInnerMatrixPreviewEnd(String sourceAreaId, String targetAreaId) {
        // Both the source and the target group previews are refreshed, since the areas can sit in
        // different groups.
        mEngineRender.clearSwap(sourceAreaId, targetAreaId, true);
        mSwapSourceAreaInnerMatrix = null;
        postInvalidateView();
        if(mGroupPreviewEngine != null)
        {
          mGroupPreviewEngine.invalidateGroupPreview(getData().getArea(sourceAreaId).getParentGroup().getId());
          mGroupPreviewEngine.invalidateGroupPreview(getData().getArea(targetAreaId).getParentGroup().getId());
        }
      }

      @Override
      public void onSwapInnerMatrixDoIt(String sourceAreaId, String targetAreaId) {
        mEngineRender.setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode.RENDER_CLIPPED);
        // A finished inner-matrix swap goes through the same path as a drag-and-drop swap, with
        // its own analytics action.
        swapAreaOrContent(sourceAreaId, EditorAction.PHOTO_SWAP_MOVE);
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyEnd(sourceAreaId, ListenerOnModifyArea.ModifyType.INNER_MATRIX);
        }
      }

      // Remembers the drag source, switches the view into swap mode and forces an empty
      // placeholder at the source. The source group is captured here so that onSwapLongPressEnd
      // can refresh its preview after the content has moved.
      @Override
      public void onSwapLongPressStart(String sourceAreaId) {
        mSwapSourceAreaLongPress = sourceAreaId;
        ((IViewProjectEngineCewe) getView(mContext)).startSwapContent();
        mEngineRender.setForceDrawEmptyPlaceholder(sourceAreaId, true);
        postInvalidateView();
        mSwapSourceAreaLongPressGroupId = getData().getArea(mSwapSourceAreaLongPress).getParentGroup().getId();

      }

      // Group of the long-press source, captured at drag start and cleared at drag end.
      GroupId mSwapSourceAreaLongPressGroupId;
      @Override
      public void onSwapLongPressEnd() {
        ((IViewProjectEngineCewe) getView(mContext)).endSwapContent();
        if(mGroupPreviewEngine != null && mSwapSourceAreaLongPressGroupId != null)
        {
          mGroupPreviewEngine.invalidateGroupPreview(mSwapSourceAreaLongPressGroupId);
        }

        // The placeholder is cleared before the source id is reset, because
        // setForceDrawEmptyPlaceholder needs that id.
        mEngineRender.setForceDrawEmptyPlaceholder(mSwapSourceAreaLongPress, false);
        mSwapSourceAreaLongPress = null;
        mSwapSourceAreaLongPressGroupId = null;
        postInvalidateView();
      }

      @Override
      public void onSwapInnerMatrixNotPossible(String sourceAreaId) {
        if (mListenerOnModifyArea != null) {
          mListenerOnModifyArea.onModifyEnd(sourceAreaId, ListenerOnModifyArea.ModifyType.INNER_MATRIX);
        }
      }

    };
  }

  /**
   * Creates the render, touch and edit engines, wires their listeners to each other and to this
   * controller, hands them to the base with setEngines and installs the draw listener. Any method
   * that uses mEngineEdit, mEngineTouch or mEngineRender needs this to have run.
   */
  protected final void initEngines() {

    mEngineRender = createProjectRenderEngine(mController, mImageController);

    // Handle size is 44 dip on tablets and 36 dip otherwise, converted to pixels. The touch and
    // edit engines also get a 22 dip threshold in sub-pixels.
    int dipToPxl = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 44 : 36);
    float subPxToDip = UIProperties.dipToSubPix(22);
    mEngineTouch = createProjectTouchEngine(mContext, mImageController, dipToPxl, subPxToDip,
        mSnapController);
    mEngineEdit = createProjectEditEngine(mController, mImageController, dipToPxl, subPxToDip,
        mSnapController);
    mEngineEdit.setListenerOnTemplate(new PEE_Cewe.ListenerOnTemplate() {
      @Override
      public void onTemplate(Template template) {
        if (mListenerOnTemplate != null) {
          mListenerOnTemplate.onTemplate(template);
        }
        // After a template is applied, create and destroy animations are turned on, so the next
        // render animates areas that appear or disappear.
        mEngineRender.enableCreateAnimations();
        mEngineRender.enableDestroyAnimations();
      }

      @Override
      public void onTemplateSet(Template template) {
        if (mListenerOnTemplate != null) {
          mListenerOnTemplate.onTemplateSet(template);
        }
      }
    });
    // Empty image content is ignored. Otherwise the area is selected before the external listener
    // is told, so the listener sees the new selection.
    mEngineEdit.setListenerOnContent(image -> {
      if (image.isEmpty()) {
        return;
      }

      select(image.getArea().getId());

      if (mListenerOnContent != null) {
        mListenerOnContent.onSetImageEffect(image);
      }
    });
    mEngineEdit.setPreparationLocker(new PEE_Cewe.PreparationLocker() {
      @Override
      public void lockPreparation(String areaId) {
        mEngineRender.lockPreparation(areaId);
      }

      @Override
      public void unlockPreparation(String areaId) {
        mEngineRender.unlockPreparation(areaId);
      }

      @Override
      public void delayLowRes(boolean isDelayed) {
        // The low-resolution delay goes to the preview engine when there is one, as well as to the
        // main render engine.
        if(mPreviewRenderEngine != null)
        {
          mPreviewRenderEngine.setDelayLowRes(isDelayed);
        }
        mEngineRender.setDelayLowRes(isDelayed);
      }

      // The cancel and the lock happen under the element's preparation meta lock, so no
      // preparation can start between them. Without a render element the area is simply locked.
      public void cancelAndLockPreparation(String areaId)
      {
        IRenderElement rc = mEngineRender.getRenderElement(areaId);
        if(rc != null) {
          TransferableLock meta = rc.getPreparationMetaLock();
          meta.lock();
          try {
            mEngineRender.cancelPreparation(rc);
            mEngineRender.lockPreparation(areaId);
          }finally {
            meta.unlock();
          }
        }else {
          mEngineRender.lockPreparation(areaId);
        }
      }
    });

    mEngineTouch.setListenerTools(createListenerTools());
    mEngineTouch.setListenerOnMarkPlane(new PTE_Cewe.ListenerOnMarkPlane() {
      @Override
      public void onMarkPlane(Plane plane) {
        // Plane marks are ignored while showPlaneMarks(false) is in effect.
        if (mShowPlaneMarks) {
          mEngineEdit.markPlane(plane);
          postInvalidateView();
        }
      }

      @Override
      public void onClearPlaneMark() {
        if (mShowPlaneMarks) {
          mEngineEdit.clearPlaneMark();
          postInvalidateView();
        }
      }

    });
    // A tool-mode change goes to the edit engine first, then to the external listener, then a
    // redraw.
    mEngineTouch.setListenerOnToolModeChanged(toolMode -> {
      mEngineEdit.setToolMode(toolMode);
      dispatchOnToolModeChanged(toolMode);
      postInvalidateView();
    });
    mEngineTouch.setListenerSnapping(new PTE_Cewe.ListenerSnapping() {
      @Override
      public void onSnapBorder() {

      }

      @Override
      public void onSnappedBorder(int snappedBorders) {
        if (mShowSnappingMessage) {
          // The dialog appears only when more than one border snapped at once and the user has not
          // opted out. Ticking the box writes false to the configuration. A failed commit is
          // logged, but the dialog still stays off for the rest of this session.
          if (snappedBorders > 1) {
            DialogBorderSnapped.show(mContext, new DialogBorderSnapped.IDialogBorderSnapped() {
              @Override
              public void onCloseDialog(boolean isChecked) {
                if (isChecked) {
                  try {
                    CWMConfiguration module = mController.getCEWE()
                        .getModule(CWMConfiguration.class);
                    module.getConfiguration().getEntry("SHOW_DLG_SNAP_BORDER").setBoolean(false);
                    module.getConfiguration().commit();
                  } catch (IOException e) {
                    Log.e(this.getClass(), e);
                  }
                  mShowSnappingMessage = false;
                }
              }
            });
          }
        }
      }
    });
    mEngineTouch.setListenerOnChangedLocTool(new PTE_Cewe.ListenerOnChangedLocTool() {
      @Override
      public void onChangeToolLocRotate(OutsideToolLocation loc) {
        mEngineEdit.setToolLocRotate(loc);
      }

      @Override
      public void onChangeToolLocMove(OutsideToolLocation loc) {
        mEngineEdit.setToolLocMove(loc);
      }
    });

    mEngineTouch.setListenerOnEditingMode(isEditing -> mEngineEdit.setIsInEditMode(isEditing));

    // A failure in setEngines is only logged, and setup continues.
    try {
      setEngines(mEngineRender, mEngineTouch, mEngineEdit);
    } catch (ExecutionException | InterruptedException e) {
      Log.e(this.getClass(), e);
    }

    // Outside-rotate tool support comes from configuration and must match in the touch and edit
    // engines, so both get the same value.
    boolean outsideToolRotate = mController.getCEWE()
        .getModule(CWMConfiguration.class).getPhotoworldConfiguration()
        .isOutsideToolRotateEnabled();
    mEngineTouch.setOutsideToolRotateEnabled(outsideToolRotate);
    mEngineEdit.setOutsideToolRotateEnabled(outsideToolRotate);

    // On each draw: render the project, draw the tools overlay, draw any debug previews, then
    // schedule an info pass. Only the render result is returned.
    setListenerOnDraw(mContext, canvas -> {

      AndroidCanvas c = new AndroidCanvas(canvas);
      boolean res = mEngineRender.draw(c);
      if (mListenerTools != null) {
        mListenerTools.drawTools();
      }

      if (DEBUG_GROUP_PREVIEW_ENGINE) {
        mGroupPreviewEngine.draw(c, null, getCurrentPrjGrpId());
      }
      if (DEBUG_PRODUCT_PREVIEW_ENGINE) {
        mProductPreviewEngine.render(c, 600, 300);
      }

      getInfoProvidersIfNeeded();

      return res;
    });

    if (DEBUG_GROUP_PREVIEW_ENGINE) {
      mGroupPreviewEngine = new GPE_Cewe<PrjDocument>(mController, createProjectRenderEngine(mController, mImageController),
          getProject(), 3, getController().getResources().getColor(R.color.editor_tools_dark));
      mGroupPreviewEngine.createGroupPreviews(UIProperties.dipToPix(60),
          UIProperties.dipToPix(60));
    }

    // The product preview gets its own render engine, so preview rendering does not disturb the
    // editor's engine state.
    mPreviewRenderEngine = createProjectRenderEngine(mController, mImageController);
    mPreviewRenderEngine.setProject(getProject());
    mProductPreviewEngine = createProductPreviewEngine(mController, mPreviewRenderEngine,
        getProject());
  }

  protected abstract PEE_Cewe createProjectEditEngine(UIController ctrl,
      ImageController fbp, int handlePixSize, float viewSubPixThreshold, SnapController snap);

  public boolean drawTools(Canvas g) {
    return mEngineEdit.draw(g);
  }

  public void setListenerTools(ViewTools.ListenerTools listener) {
    mListenerTools = listener;
  }

  /**
   * Builds a storyboard group preview with its own render engine bound to the current group. It
   * replaces any existing mGroupPreviewEngine. The render engine is stored in
   * mStoryboardRenderEngine so that destroy releases it.
   */
  public IGroupPreviewEngine createPreviewEngine(int width, int height) {
    PRE_Cewe renderEngine = createProjectRenderEngine(getController(),
        mImageController);
    mStoryboardRenderEngine = renderEngine;
    renderEngine.setProject(getProject());
    renderEngine.setProjectGroupId(getCurrentPrjGrpId());
    mGroupPreviewEngine = (IGroupPreviewEngine<ICanvas, IPaint, GroupId>) new GPE_Cewe<PrjDocument>(
        mController, renderEngine, getProject(), 3,
        getController().getResources().getColor(R.color.editor_tools_dark));
    mGroupPreviewEngine.createGroupPreviews(width, height);
    return mGroupPreviewEngine;
  }

  /**
   * Default product preview. Subclasses may return an engine that uses the given preview render
   * engine.
   */
  protected IProductPreviewEngine createProductPreviewEngine(UIController ctrl,
      PRE_Cewe previewEngine, CWProject<PrjDocument> prj) {
    return new PPE_Cewe();
  }

  /**
   * Returns the long-press source id when that area still exists in the document. Otherwise, or if
   * the lookup throws, it returns null.
   */
  protected String validateAreaId(String areaId) {
    try {
      if (mSwapSourceAreaLongPress == null) {
        return null;
      }

      if (getData().getArea(mSwapSourceAreaLongPress) != null) {
        return mSwapSourceAreaLongPress;
      }
    } catch (Throwable ex) {
    }
    return null;
  }

  @Override
  public String getDnDObjIdSource() {
    return validateAreaId(mSwapSourceAreaLongPress);
  }

  /**
   * While a long-press drag hovers over another area, a swap preview is shown. Within one group,
   * the placeholder is kept when both areas share a subgroup or the hovered area holds a non-empty
   * image. Across groups, the swap rectangle comes from mSwapDiffGrpProvider. Example: dragging
   * onto an empty frame on the other page of the same group, in another subgroup, gives
   * keepPlaceholder false.
   */
  @Override
  protected void onMark(String id) {
    try {
      super.onMark(id);
      if (mSwapSourceAreaLongPress != null && !mSwapSourceAreaLongPress
          .equals(id)) {
        boolean keepPlaceholder;
        if (isAreaInSameGroup(mSwapSourceAreaLongPress, id)) {
          keepPlaceholder = isAreaInSameSubGroup(mSwapSourceAreaLongPress, id);
          if (!keepPlaceholder) {
            Area markedArea = getData().getArea(id);
            keepPlaceholder = markedArea.hasAbstraction(AreaImage.class)
                && !markedArea.getAbstraction(AreaImage.class).isEmpty();
          }
          mEngineRender
              .setSwapSameGroup(mSwapSourceAreaLongPress, id, true, keepPlaceholder);
        } else {
          RectF swapRect = mSwapDiffGrpProvider.getSwapRect(
              getData().getArea(mSwapSourceAreaLongPress));
          mEngineRender.setSwapDiffGroup(mSwapSourceAreaLongPress, id, swapRect);
        }
        postInvalidateView();
      }
    } catch (ProjectDocument.ValidationException ex) {
      // area is not valid (anymore)
      Log.e(this.getClass(),
          "Caught ProjectDocument.ValidationException in onMark(). Area not valid anymore?! ",
          ex);
      Log.e(this.getClass(), "Can it be? May it be?");
    }
  }

  @Override
  protected void onRemMark(String id) {
    super.onRemMark(id);
    if (mSwapSourceAreaLongPress != null && !mSwapSourceAreaLongPress.equals(id)) {

      mEngineRender.clearSwap(false, mSwapSourceAreaLongPress, id);

      invalidate(getData().getArea(id).getParentGroup().getId());
      postInvalidateView();
    }
  }

  public PRE_Cewe createProjectRenderEngine(UIController controller, ImageController imageController) {
    return new PRE_Cewe(controller, imageController, mAreaHelper, mImagePreviews);
  }

  /**
   * The returned touch engine shares the snap controller and preview callbacks with the rest of
   * the controller.
   */
  protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController fbp, int handlePixSize,
      float viewSubPixThreshold, SnapController snap) {
    createProjectEditEngine(mController, fbp, handlePixSize, viewSubPixThreshold, snap);
    return new PTE_Cewe(ctx, mGraphics, handlePixSize, viewSubPixThreshold, mAreaHelper,
        snap, mImagePreviewsCallbacks);
  }

  public void setKeepOutZonesEnabled(boolean enabled) {
    mKeepOutZonesEnabled = enabled;
  }

  @Override
  protected void onEnableDnDMode() {
    mEngineRender.setShowKeepOutZones(mKeepOutZonesEnabled);
    postInvalidateView();
  }

  @Override
  protected void onDisableDnDMode() {
    mEngineRender.setShowKeepOutZones(false);
    postInvalidateView();
  }

  protected abstract List<Group> getGroupsOrdered();

  public boolean isApplyProjectRotationOnEmptyTextEnabled() {
    return false;
  }

  public boolean isEmptyDoublePageAppendedAfterPageDelete() {
    return false;
  }

  public abstract boolean shouldShowStoryboardHints();

  protected boolean isSwapWithoutTargetAllowed() {
    return true;
  }

  /**
   * Finds the current id by reference, not equals, then steps forward with wrap-around. Example:
   * with [A, B, C] and current C, i goes from 2 to 3 and wraps to 0, giving A. If the current id
   * is not in the list, i ends at size and the first id is returned.
   */
  @Override
  protected final GroupId getGroupIdNext(GroupId currentGroupId, PrjDocument prj) {
    List<GroupId> groupIdsOrdered = getGroupIdsOrdered();
    int i = 0;
    while(i < groupIdsOrdered.size() && groupIdsOrdered.get(i) != currentGroupId)
    {
      i++;
    }
    i++;
    if(i >= groupIdsOrdered.size())
    {
      i = 0;
    }
    return groupIdsOrdered.get(i);
  }

  /**
   * Steps backward with wrap-around. Example: with [A, B, C] and current A, i goes from 0 to -1
   * and wraps to 2, giving C. If the current id is not in the list, i starts at size and the last
   * id is returned.
   */
  @Override
  protected final GroupId getGroupIdPrev(GroupId currentGroupId, PrjDocument prj) {
    List<GroupId> groupIdsOrdered = getGroupIdsOrdered();
    int i = 0;
    while(i < groupIdsOrdered.size() && groupIdsOrdered.get(i) != currentGroupId)
    {
      i++;
    }
    i--;
    if(i < 0)
    {
      i = groupIdsOrdered.size() - 1;
    }
    return groupIdsOrdered.get(i);
  }

  @Override
  protected boolean isGroupIdPresent(GroupId currentGroupId) {
    // Membership is tested by reference, like in getGroupIdNext and getGroupIdPrev.
    List<GroupId> groupIdsOrdered = getGroupIdsOrdered();
    for (int i = 0; i < groupIdsOrdered.size(); i++) {
      if(groupIdsOrdered.get(i) == currentGroupId)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the current group as the active group before pushing, so each history version records
   * its page. doUndoPageChange and doRedoPageChange read that page back. The entry message is the
   * action's name, which doUndo and doRedo turn back into a HistoryAction with valueOf.
   */
  @Override
  protected void createUndoSnapshot(HistoryAction description) {
    if (mEngineRender != null) {
      getData().getEditorSettings().setActiveGroup(getCurrentPrjGrpId());
    }
    PerfCtr.startMeasure();
    getProject().getHistoryProvider(getProject())
        .pushVersion(getProject().getModel().get(), description.name());

  }

  public boolean removeErrorTagsFromActiveGroup() {
    GroupId activeGroupId = mEngineEdit.getProjectGroupId();
    return removeAllTags(activeGroupId);
  }

  /**
   * If the one-shot flag is set, this call clears it and returns false without touching anything.
   * Otherwise it clears issue flags, the LOADING flag and the stored exception of every area in
   * the group. It returns true if at least one issue flag was cleared.
   */
  protected boolean removeAllTags(GroupId groupId) {
    boolean ret = false;

    if (mDontRemoveTagsDuringNextPageChange) {
      mDontRemoveTagsDuringNextPageChange = false;
      return false;
    }
    for (Area area : getData().getGroup(groupId).getSortedAreas()) {
      ret |= mAreaHelper.clearAllIssueFlags(area);
      area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
      ((ProjectDocument) getData()).removeException(area.getId());
    }
    return ret;
  }

  public boolean removeAllTags() {
    GroupId groupId = getCurrentPrjGrpId();
    return removeAllTags(groupId);
  }

  public void dontRemoveTagsDuringNextPageChange() {
    mDontRemoveTagsDuringNextPageChange = true;
  }

  /**
   * On a page change the area cache is refreshed first, so later info passes scan the new page.
   * The old page's tags and area infos are then cleared.
   */
  @Override
  protected void onChangedPrjGrpId(GroupId newId) {
    super.onChangedPrjGrpId(newId);
    invalidateAreaCache();
    GroupId groupId = newId;
    removeAllTags(groupId);
    resetAreaInfoProviders();
  }

  /**
   * Replaces an area's text but keeps the formatting of its first run. The defaults are black when
   * the first color is 0, left alignment, Arial normal upright, and 18 pt. An empty text marks the
   * area empty. Non-text or null areas are ignored.
   */
  public void setText(Area area, String txt) {
    if (area == null || !area.hasAbstraction(AreaHtml.class)) {
      return;
    }
    AreaHtml aph = area.getAbstraction(AreaHtml.class);
    final HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(aph);
    if (aph.isEmpty() && isApplyProjectRotationOnEmptyTextEnabled()) {
      // When enabled by a subclass, an empty text area first takes on the project rotation.
      mEngineEdit.applyProjectRotation(area);
    }
    // A color value of 0 is read as no color. Example: a fresh text area with first color 0 gets
    // Color.BLACK.
    int oldColor = edit.getFirstColor() != 0 ? edit.getFirstColor() : Color.BLACK;

    BlockElement.InlineElementLayouter.Mode oldAlignMode =
        edit.getAlignments() != null && !edit.getAlignments().isEmpty()
            ? edit.getAlignments().get(0).getMode()
            : BlockElement.InlineElementLayouter.Mode.LEFT;
    ITypeface oldFontType = !edit.getFonttypes(mGraphics.getFontManager()).isEmpty()
        ? edit.getFonttypes(mGraphics.getFontManager()).get(0)
        : mGraphics.getFontManager().getFontFamily("Arial")
            .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
    float oldSize = !edit.getSizes(Unit.POINT).isEmpty() ? edit.getSizes(Unit.POINT).get(0) : 18f;

    edit.resetWithText(txt);

    edit.setColor(oldColor);
    edit.setFont(oldFontType);
    edit.setTextSize(oldSize, Unit.POINT);
    edit.setAlignment(oldAlignMode);

    edit.invalidate();

    // The empty flag follows the new text, so clearing all text makes the area count as empty
    // again.
    aph.setEmpty(txt.length() < 1);

    postInvalidateView();
    dispatchUndoSnapshot(HistoryAction.TEXT_CHANGED);
  }

  public void setText(String txt) {
    Area area = getSelArea();
    setText(area, txt);
  }

  public void setTextColor(int newColor) {
    Area area = getSelArea();
    // Only text areas are changed. Other areas return without a snapshot.
    if (!area.hasAbstraction(AreaHtml.class)) {
      return;
    }
    AreaHtml aph = area.getAbstraction(AreaHtml.class);
    final HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(aph);
    edit.setColor(newColor);
    edit.invalidate();

    postInvalidateView();

    dispatchUndoSnapshot(HistoryAction.COLOR_CHANGED);
  }

  public void setTextFontSettings(FontSettings fontSettings) {
    Area area = getSelArea();
    if (!area.hasAbstraction(AreaHtml.class)) {
      return;
    }
    AreaHtml aph = area.getAbstraction(AreaHtml.class);
    final HtmlTextEditorPPM edit = HtmlTextEditorPPM.editHTML(aph);
    edit.setFont(fontSettings.typeface);
    edit.setTextSize(fontSettings.size, Unit.POINT);
    edit.setAlignment(fontSettings.modeAlignment);
    edit.invalidate();

    postInvalidateView();

    dispatchUndoSnapshot(HistoryAction.FONT_CHANGED);
  }

  /**
   * Must run off the main thread. A missing resource entity is rethrown unchecked. After storage
   * is set, selection is cleared and rendering is invalidated on the main thread.
   */
  @NotInMain
  public void setVideoStorageOption(AddonCategory videoCategory, Group group,
                                  PropertiesVideo video) {
    try {
      UtilArea.setVideoStorage(getController().getCEWE().getModule(CWMResources.class).getFactory(),
          group, video, videoCategory);
    } catch (EntityNotFoundException e) {
      throw new RuntimeException(e);
    }
    main.run(() -> {
      clearSelection();
      mEngineRender.invalidate();
    });
  }

  private void dispatchOnToolModeChanged(ToolMode toolMode) {
    if (mListenerOnToolModeChanged != null) {
      mListenerOnToolModeChanged.onToolModeChanged(toolMode);
    }
  }

  public void setListenerOnToolModeChanged(
      PTE_Cewe.ListenerOnToolModeChanged listenerOnToolModeChanged) {
    mListenerOnToolModeChanged = listenerOnToolModeChanged;
  }

  /**
   * PAGE_CHANGED means the undo or redo request was used up by a page jump. PAGE_NONEXISTENT means
   * the recorded page is gone from the current document.
   */
  enum PageChangeResult {
    PAGE_UNCHANGED, PAGE_CHANGED, PAGE_NONEXISTENT
  }

  /***
   * Moves to the page that was active in the current history entry, unless that entry
   * added or removed pages.
   * @return PageChangeResult
   */
  private PageChangeResult doUndoPageChange() {

    History history = getProject().getHistoryProvider(getProject());
    if (!history.canUndo()) {
      return PageChangeResult.PAGE_UNCHANGED;
    }
    HistoryDescriptor itemBeforeUndo = history.getCurrent();
    String msg = itemBeforeUndo.getMsg();
    // Entries named ADD_PAGES or REMOVE_PAGES never cause a jump, and the undo goes ahead
    // directly.
    if (msg
        .equals(HistoryAction.ADD_PAGES.name()) || msg
        .equals(HistoryAction.REMOVE_PAGES.name())) {
      return PageChangeResult.PAGE_UNCHANGED;
    } else {
      ProjectDocument doc = (ProjectDocument) history.readVersion(itemBeforeUndo);
      GroupId activeGroupBeforeUndo = doc.getEditorSettings()
          .getActiveGroupUnchecked();

      // When the recorded page differs from the current one and still exists, the editor jumps
      // there. doUndo then returns without undoing, so the first undo only shows the page and a
      // second undo reverts the change.
      if (activeGroupBeforeUndo != getCurrentPrjGrpId()) {
        if (((ProjectDocument) getData()).hasGroup(activeGroupBeforeUndo)) {
          gotoPrjGrpId(activeGroupBeforeUndo, false);
          return PageChangeResult.PAGE_CHANGED;
        } else {
          return PageChangeResult.PAGE_NONEXISTENT;
        }
      } else {
        return PageChangeResult.PAGE_UNCHANGED;
      }
    }
  }

  /***
   * Moves to the page that was active in the next history entry, unless the current entry
   * added or removed pages.
   * @return PageChangeResult
   */
  private PageChangeResult doRedoPageChange() {

    final History history = getProject().getHistoryProvider(getProject());
    if (!history.canRedo()) {
      return PageChangeResult.PAGE_UNCHANGED;
    }
    final HistoryDescriptor itemBeforeRedo = history.getCurrent();

    if (itemBeforeRedo.getMsg()
        .equals(HistoryAction.ADD_PAGES.name()) || itemBeforeRedo.getMsg()
        .equals(HistoryAction.REMOVE_PAGES.name())) {
      return PageChangeResult.PAGE_UNCHANGED;
    } else {
      List<HistoryDescriptor> versions = history.getVersions();
      int nextIndex = 0;

      // The post-increment leaves nextIndex one past the current entry, which is the version that
      // redo restores. Example: versions [v0, v1, v2] with current v1 stop at nextIndex 2, so v2
      // is read.
      while (nextIndex < versions.size() && versions.get(nextIndex++) != itemBeforeRedo) {
      }

      ProjectDocument doc = (ProjectDocument) history.readVersion(versions.get(nextIndex));
      GroupId activeGroupAfterRedo = doc.getEditorSettings().getActiveGroupUnchecked();

      if (activeGroupAfterRedo != getCurrentPrjGrpId()) {
        if (((ProjectDocument) getData()).hasGroup(activeGroupAfterRedo)) {
          gotoPrjGrpId(activeGroupAfterRedo, false);
          return PageChangeResult.PAGE_CHANGED;
        } else {
          return PageChangeResult.PAGE_NONEXISTENT;
        }
      } else {
        return PageChangeResult.PAGE_UNCHANGED;
      }
    }
  }

  /**
   * Runs under the document lock. If the page jump happened, null is returned and nothing is
   * undone. Otherwise the history steps back and the document, group order and engines are
   * updated. The name of the undone action is returned, for example ROTATE.
   */
  @Override
  protected final HistoryAction doUndo() {
    synchronized (getData()) {

      PageChangeResult changeToPreviousPage = doUndoPageChange();
      if (changeToPreviousPage == PageChangeResult.PAGE_CHANGED) {
        return null;
      }

      CWProject<PrjDocument> prj = getProject();

      History history = prj.getHistoryProvider(getProject());
      final HistoryDescriptor itemAfterUndo;
      final HistoryDescriptor itemBeforeUndo = history.getCurrent();
      itemAfterUndo = history.undo();

      if (itemAfterUndo != null) {
        CWMAnalytics module = mController.getCEWE()
            .getModule(CWMAnalytics.class);
        module.getAnalytics().eventEditorAction(EditorAction.UNDO);
        mEngineRender.enableCreateAnimations();
        mEngineRender.enableDestroyAnimations();
        if (itemBeforeUndo != null) {

          // The before version is restored only to read which page it had active. The after
          // version is restored next, so the user stays on the page of the undone change when it
          // still exists.
          prj.restoreFromHistory(itemBeforeUndo);
          GroupId groupId = getData().getEditorSettings().getActiveGroupUnchecked();

          prj.restoreFromHistory(itemAfterUndo);

          // If that page no longer exists in the restored document, the restored version's own
          // active group is used.
          if (!getData().hasGroup(groupId)) {
            groupId = getData().getEditorSettings().getActiveGroup();
          }

          getData().getEditorSettings().setActiveGroup(groupId);

          // Restoring can change the set of groups, so the cached order is rebuilt on the next
          // access.
          clearGroupIdsOrdered();

          mEngineEdit.setProjectGroupId(groupId);
          onUndone();

          postGotoActiveGroup();
          return HistoryAction.valueOf(itemBeforeUndo.getMsg());
        } else {

          // With no before entry there is no page to keep, so the after version is restored and
          // the editor goes to its active group.
          prj.restoreFromHistory(itemAfterUndo);
          postGotoActiveGroup();
        }
      } else
      {
        LoggerFactory.getLogger(getClass()).warn("history has no data to undo");
      }

      return null;
    }
  }

  protected void onUndone() {
    clearGroupIdsOrdered();
    dispatchProject();
  }

  /**
   * Pushes the current document or project to every component that holds one, after a history
   * restore has replaced it. Each component is null-checked because this can run before
   * initEngines.
   */
  public void dispatchProject() {
    if (mModelEditor != null) {
      mModelEditor.setModel((ProjectDocument) getData());
    }
    if (mSnapController != null) {
      mSnapController.setProject((ProjectDocument) getData());
    }
    if (mEngineEdit != null) {
      mEngineEdit.setProject(getProject());
    }
    if (mEngineRender != null) {
      mEngineRender.setProject(getProject());
    }
    if (mEngineTouch != null) {
      mEngineTouch.setProject(getProject());
    }
  }

  /**
   * Same flow as doUndo. A page jump uses up the request. Otherwise the next version is restored,
   * the editor goes to that version's active group, and the redone action's name is returned.
   */
  @Override
  protected final HistoryAction doRedo() {
    synchronized (getData())
    {
      PageChangeResult changedPageToNextGroup = doRedoPageChange();
      if (changedPageToNextGroup == PageChangeResult.PAGE_CHANGED) {
        return null;
      }

      CWProject<PrjDocument> prj = getProject();

      History history = prj.getHistoryProvider(getProject());
      final HistoryDescriptor itemAfterRedo = history.redo();

      if (itemAfterRedo != null) {
        CWMAnalytics module = mController.getCEWE()
            .getModule(CWMAnalytics.class);
        module.getAnalytics().eventEditorAction(EditorAction.REDO);
        mEngineRender.enableCreateAnimations();
        mEngineRender.enableDestroyAnimations();
        prj.restoreFromHistory(itemAfterRedo);

        GroupId groupId = getData().getEditorSettings().getActiveGroup();

        if (!getData().hasGroup(groupId)) {
          groupId = getData().getEditorSettings().getActiveGroup();
        }

        getData().getEditorSettings().setActiveGroup(groupId);

        clearGroupIdsOrdered();

        mEngineEdit.setProjectGroupId(groupId);
        onRedone();

        postGotoActiveGroup();
        return HistoryAction.valueOf(itemAfterRedo.getMsg());
      }
      LoggerFactory.getLogger(getClass()).warn("history has no data to redo");
    }

    return null;
  }

  protected void onRedone() {
    clearGroupIdsOrdered();
    dispatchProject();
  }

  /**
   * Navigation is posted to the controller, so it runs after the undo or redo call has returned
   * and released the document lock.
   */
  private void postGotoActiveGroup() {
    mController.post(() -> gotoActiveGroup(false));
  }

  /**
   * If gotoPrjGrpId returns false, the view is redrawn.
   */
  private void gotoActiveGroup(boolean useAnimations) {
    GroupId groupId = ((ProjectDocument) getData()).getEditorSettings().getActiveGroup();
    if (!gotoPrjGrpId(groupId, useAnimations)) {
      invalidate();
    }
  }

  /**
   * The fast path returns the cached list without locking. Otherwise it locks the model editor,
   * then the model, then mGroupIdsOrderedLock, and checks again, so the list is built only once.
   * The returned list is the cached instance itself.
   */
  public final List<GroupId> getGroupIdsOrdered() {
    if (mOrderedListOfGroupIds != null) {
      return mOrderedListOfGroupIds;
    }
    synchronized (mModelEditor) {
      synchronized (getProject().getModel().get()) {
        try {
          mGroupIdsOrderedLock.lock();
          if (mOrderedListOfGroupIds == null) {
            List<GroupId> groupIds = new ArrayList<>();
            List<Group> groups = getGroupsOrdered();

            for (Group group : groups) {
              groupIds.add(group.getId());
            }
            mOrderedListOfGroupIds = groupIds;
          }
          return mOrderedListOfGroupIds;

        } finally {
          mGroupIdsOrderedLock.unlock();
        }
      }
    }
  }

  /**
   * Clears the cached group order; it is rebuilt on the next call of getGroupIdsOrdered().
   */
  public void clearGroupIdsOrdered() {
    // Only the field is reset under the lock. The next getGroupIdsOrdered call rebuilds the list.
    mGroupIdsOrderedLock.lock();
    mOrderedListOfGroupIds = null;
    mGroupIdsOrderedLock.unlock();
  }

  protected List<Group> getGroupsNotOrdered() {
    return ((ProjectDocument) getData()).getGroups();
  }

  public void select(GroupId groupId, Area area) {
    // A null area selects the group with no area.
    super.select(groupId, area == null ? null : area.getId());
  }

  public void setRectToAvoidPlacingTools(RectF rect) {
    mEngineTouch.setRectToAvoidPlacingTools(rect);
  }

  @Override
  protected void onSetViewport(int wPixView, int hPixView) {
    super.onSetViewport(wPixView, hPixView);
    // A new viewport changes the full view scale, so a new artwork drawer is created for that
    // scale.
    mEngineRender.setArtworkDrawer(createArtworkDrawer(mEngineTouch.getFullViewportScale(false)));
  }

  public void setListenerOnModifyArea(ListenerOnModifyArea listener) {
    mListenerOnModifyArea = listener;
  }

  @Override
  public View getView(Context ctx) {
    return super.getView(ctx);
  }

  @Override
  protected AbsViewPrjEngineCewe createView(Context ctx, IProjectRenderEngine engineRender,
      IProjectTouchEngine engineTouch, IProjectEditEngine engineEdit) {
    // The view also gets the project's data-source pool.
    return new ViewPrjEngineCewe(ctx, engineRender, engineTouch, engineEdit,
        getProject().getDSPool());
  }

  public boolean isSwappingContent() {
    return mEngineTouch.getToolMode() == ToolMode.SEL_AREA_SWAP_CONTENT;
  }

  /**
   * A point is outside only when it lies strictly beyond the bleed rectangle, so points on the
   * edge count as inside. Example: with left = 10, x = 10 is inside and x = 9.9 is outside.
   */
  private boolean isOutsideProduct(Vec2f pointInPxlView) {
    float xView = pointInPxlView.x;
    float yView = pointInPxlView.y;

    RectF productRect = mEngineEdit.getFullRectBleed();
    if (xView < productRect.left) {
      return true;
    }
    if (yView < productRect.top) {
      return true;
    }
    if (xView > productRect.right) {
      return true;
    }
    if (yView > productRect.bottom) {
      return true;
    }
    return false;
  }

  /**
   * Ends a content drag. With no target and a drop inside the product, a new area is created at
   * the drop point from the source. Dropping on the source itself only redraws and returns false.
   * Areas in the same group and subgroup swap places. Otherwise their contents swap, unless the
   * product forbids it. The method returns true when a swap or move was handled, and false when
   * nothing changed.
   */
  public boolean swapAreaOrContent(final String objIdSource, EditorAction pEA) {
    mEngineRender.clearForceDrawEmptyPlaceholder();
    String objIdTarget = null;
    if (mEngineTouch.getObjMarked() != null) {
      objIdTarget = mEngineTouch.getObjMarked().getId();
    } else {
      if (!isSwapWithoutTargetAllowed()) {
        return false;
      }
      Vec2f pointInPxlView = new Vec2f(mEngineTouch.getLastXView(),
          mEngineTouch.getLastYView());

      if (isOutsideProduct(pointInPxlView)) {
        return false;
      }
    }
    if (objIdTarget == null) {
      final PEE_Cewe ef = mEngineEdit;
      Vec2f pViewDrop = new Vec2f(mEngineTouch.getLastXView(), mEngineTouch.getLastYView());
      // The RunnableOnce moves the source out only once. It removes the source content, deletes
      // the source area unless it is a fixed-removal area, then snapshots and redraws. A
      // fixed-removal area stays on the page as an empty frame.
      String newAreaId = ef.createAreaFrom(objIdSource, pViewDrop, new RunnableOnce() {
        @Override
        protected void runOnce() {
          removeContent(objIdSource, false);

          if (getData().getArea(objIdSource) == null || !getData().getArea(objIdSource).getMarkerHelper().isFixedRemovalArea())
          {
            getData().removeArea(objIdSource);
          }
          dispatchUndoSnapshot(HistoryAction.SWAP_CONTENT);
          mEngineRender.invalidate();
        }
      });
      mEngineRender.clearSwap(objIdSource, null, true);
      CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
      module.getAnalytics().eventEditorAction(pEA);

      if (newAreaId != null) {
        final String tAreaId = newAreaId;
        // Selection of the new area is posted, so it runs after the drop handling has finished.
        mController.post(() ->  select(tAreaId));

      }
      return true;
    } else if (objIdSource.equals(objIdTarget)) {
      postInvalidateView();
      return false;
    } else {
      if (isAreaInSameGroup(objIdSource, objIdTarget) && isAreaInSameSubGroup(
          objIdSource, objIdTarget)) {
        mEngineEdit.swapAreas(objIdSource, objIdTarget);
        // After swapping areas, the z-order of any areas entangled with either one is restored.
        mEngineEdit.restoreZOrderForEntangledAreas(getData().getArea(objIdSource));
        mEngineEdit.restoreZOrderForEntangledAreas(getData().getArea(objIdTarget));
        mEngineRender.clearSwap(objIdSource, objIdTarget, true);
        // In multigroup mode the selection is left unchanged.
        if (objIdSource != null && !mMultigroup) {
          final String tAreaId = objIdSource;
          mController.post(() -> select(tAreaId));
        }
      } else //swap content
      {
        if (!mEngineTouch.isSwappingForbiddenForProductSpecificReasons(
            getData().getArea(objIdSource), getData().getArea(objIdTarget))) {
          mEngineEdit.swapContent(objIdSource, objIdTarget);
          // The group is invalidated before the final redraw, which also starts the background
          // matrix repair.
          onInvalidate(
              ((ProjectDocument) getData()).getArea(objIdSource).getParentGroup().getId());
          // The long-press source is reset after a content swap, so getDnDObjIdSource returns null
          // from now on.
          if (mSwapSourceAreaLongPress != null) {
            mSwapSourceAreaLongPress = null;
          }
        }
        mEngineRender.clearSwap(true, objIdSource, objIdTarget);
        if (objIdTarget != null && !mMultigroup) {
          select(objIdTarget);
        }
      }
      // All swap paths end with a single snapshot, a full redraw and an analytics event.
      dispatchUndoSnapshot(HistoryAction.SWAP_CONTENT);
      invalidate();
      CWMAnalytics module = mController.getCEWE().getModule(CWMAnalytics.class);
      module.getAnalytics().eventEditorAction(pEA);
      return true;
    }
  }

  public void endDnDSwapping() {
    mEngineRender.clearForceDrawEmptyPlaceholder();
  }

  /**
   * Groups are compared by reference. Both areas must exist, because getParentGroup is called on
   * both lookups.
   */
  private boolean isAreaInSameGroup(final String objIdSource, final String objIdTarget) {
    Area sourceAreaByObjIdSource = getData().getArea(objIdSource);
    Area targetAreaByObjIdTarget = getData().getArea(objIdTarget);
    return sourceAreaByObjIdSource.getParentGroup()
        .getId() == targetAreaByObjIdTarget.getParentGroup()
        .getId();
  }

  private boolean isAreaInSameSubGroup(final String objIdSource, final String objIdTarget) {
    Area sourceAreaByObjIdSource = getData().getArea(objIdSource);
    Area targetAreaByObjIdTarget = getData().getArea(objIdTarget);
    return sourceAreaByObjIdSource.getParentSubGroup() == targetAreaByObjIdTarget
        .getParentSubGroup();
  }

  /**
   * Moves to the next sub-group (e.g. the right page of a spread) of the current group. Products
   * without sub-group paging have none, so this returns false and the caller pages instead.
   */
  public boolean trySwitchToNextSubgroup(boolean animatePageChange, boolean focusOnArea) {
    return false;
  }

  /**
   * Moves to the previous sub-group of the current group; false when there is none, as here.
   */
  public boolean trySwitchToPrevSubgroup(boolean animatePageChange, boolean focusOnArea) {
    return false;
  }

  public void setListenerOnImage(PEE_Cewe.ListenerOnFile listenerOnFile) {
    mEngineEdit.setListenerOnImage(listenerOnFile);
  }

  public void setListenerOnVideo(PEE_Cewe.ListenerOnVideo listenerOnVideo) {
    mEngineEdit.setListenerOnVideo(listenerOnVideo);
  }

  /**
   * Applies effects to the selected image area, takes a snapshot, then previews up to the last
   * effect. The preview level is the effect count minus one. Example: three effects give preview
   * level 2.
   */
  public void setImageEffects(List<FilterSettings> filterSettings) {
    long t = PerfCtr.startMeasure();
    Area selArea = getSelArea();
    AreaImage areaImage = selArea.getAbstraction(AreaImage.class);
    areaImage.setImageEffects(filterSettings);

    dispatchUndoSnapshot(HistoryAction.EFFECTS_CHANGED);

    int previewLevelAnimated = selArea.getAbstraction(AreaImage.class).getImageEffects().size();
    mEngineRender.enableEffectsPreview(selArea.getId(), previewLevelAnimated - 1);
    mEngineRender.invalidate();
    postInvalidateView();
    PerfCtr.stopMeasure("setImageEffects", t);
  }

  /**
   * The returned future is already complete, because enabling the preview runs at once.
   */
  public ListenableFuture<Void> enableEffectsPreview() {
    Area selArea = getSelArea();

    SettableFuture<Void> ret = SettableFuture.create();

    int previewLevelAnimated = selArea.getAbstraction(AreaImage.class).getImageEffects().size();
    mEngineRender.enableEffectsPreview(getSelArea().getId(), previewLevelAnimated - 1);
    postInvalidateView();
    ret.set(null);
    return ret;
  }

  /**
   * Returns false without changes when the area id is unknown.
   */
  public boolean enableEffectsPreview(String areaId, Integer effectsApplied) {
    Area area = getData().getArea(areaId);
    if (area == null) {
      return false;
    }
    mEngineRender.enableEffectsPreview(areaId, effectsApplied);
    postInvalidateView();
    return true;
  }

  public boolean disableEffectsPreview(String areaId) {
    Area area = getData().getArea(areaId);
    if (area == null) {
      return false;
    }
    mEngineRender.disableEffectsPreview(areaId);
    mEngineRender.invalidate();
    postInvalidateView();
    return true;
  }

  public float getViewScale() {
    return mEngineTouch.getViewScale();
  }

  public void setListenerOnTemplate(PEE_Cewe.ListenerOnTemplate listener) {
    this.mListenerOnTemplate = listener;
  }

  @Override
  protected GroupId getFirstPrjGrpId() {
    // The editor opens on the active group stored in editor settings, which createUndoSnapshot
    // keeps up to date.
    ProjectDocument prj = getData();
    return prj.getEditorSettings().getActiveGroup();
  }

  public void setSwapDiffGroupProvider(SwapDiffGroupProvider provider) {
    mSwapDiffGrpProvider = provider;
  }

  public void setEffectPreviewSplitterPos(float posX) {
    mEngineRender.setEffectPreviewSplitterPos(posX);
    postInvalidateView();
  }

  public void updateEffectPreview(List<FilterSettings> filterSettings) {
    mEngineRender.updateEffectPreview(filterSettings);
  }

  public void updateBorderPreviewForSelection(BorderSettings borderSettings) {
    mEngineRender.updateBorderPreviewForSelection(borderSettings);
  }

  public void updateBorderPreviewForAll(BorderSettings borderSettings) {
    mEngineRender.updateBorderPreviewForAll(borderSettings);
  }

  public void disableBorderPreview() {
    mEngineRender.disableBorderPreview();
  }

  @Override
  protected void onRemSelect(String id) {
  }

  public IProductPreviewEngine getProductPreviewEngine() {
    return mProductPreviewEngine;
  }

  public boolean isTouchOnSelected(MotionEvent event, int ptrIndex) {
    return mEngineTouch.isTouchOnSelected(event, ptrIndex);
  }

  public void disableAnimations() {
    mEngineRender.disableAnimations();
  }

  public void enableAnimations() {
    mEngineRender.enableAnimations();
  }

  /**
   * Starts a background matrix repair for the group and refreshes its preview. In multigroup mode
   * area infos are reset here. In single-group mode onInvalidated resets them instead.
   */
  @Override
  protected void onInvalidate(GroupId groupId) {
    super.onInvalidate(groupId);
    repairGroupIfNeeded(groupId);
    if (mGroupPreviewEngine != null) {
      mGroupPreviewEngine.invalidateGroupPreview(groupId);
    }

    if (mMultigroup) {
      resetAreaInfoProviders();
    }
  }

  @Override
  protected void onInvalidated(GroupId groupId) {
    super.onInvalidated(groupId);

    if (!mMultigroup) {
      resetAreaInfoProviders();
    }
  }

  /**
   * Runs in the background under the document lock. The IMAGE_MATRIX_WRONG flag is removed only
   * when resetMatrixSafely reports success, so a failed area is tried again on the next invalidate
   * of its group.
   */
  private void repairGroupIfNeeded(GroupId groupId) {
    Task.create(Exec.inBackground(), () -> {
      synchronized (getData()) {
        for (Area area : ((ProjectDocument) getData()).getGroup(groupId).getSortedAreas()) {
          if (area.hasAbstraction(AreaImage.class) && area.getMarkerHelper()
              .hasAreaFlag(Markers.AreaFlag.IMAGE_MATRIX_WRONG)) {
            AreaImage areaImage = area.getAbstraction(AreaImage.class);
            if (!areaImage.isEmpty() && UtilWDYPPM
                .resetMatrixSafely(areaImage, mImageController)) {
              area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.IMAGE_MATRIX_WRONG);
            }
          }
        }
      }
      return Result.none();
    });
  }

  /**
   * The edit callbacks call onModifyStart once, onModify on each step and onModifyEnd once per
   * gesture. Inner-matrix swaps, including ones that are not possible, also report onModifyEnd
   * with INNER_MATRIX.
   */
  public interface ListenerOnModifyArea {

    enum ModifyType {
      ROTATION, SCALE, INNER_MATRIX, MOVE
    }

    void onModifyStart(String areaId, ModifyType modifyType);

    void onModify(String areaId, ModifyType modifyType);

    void onModifyEnd(String areaId, ModifyType modifyType);

  }

  public void setListenerOnContent(PEE_Cewe.ListenerOnContent listener) {
    mListenerOnContent = listener;
  }

  public PEE_Cewe getEngineEdit() {
    return mEngineEdit;
  }

  public PTE_Cewe getEngineTouch() {
    return mEngineTouch;
  }

  public PRE_Cewe getEngineRender() {
    return mEngineRender;
  }

  /**
   * Supplies the target rectangle that onMark uses for a cross-group swap preview.
   */
  public interface SwapDiffGroupProvider {

    RectF getSwapRect(Area sourceArea);
  }

  public void setupDesignStyles() {
    // Sets a static default, so it affects every DrawController user and not only this controller.
    DrawController.DefaultForegroundColor = Color.BLACK;
  }

  @Override
  protected void onSelect(String id) {
  }

  public boolean isSnappingEnabled() {
    return mSnapController.isEnabled();
  }

  public void showPlaneMarks(boolean show) {
    mShowPlaneMarks = show;
    if (!mShowPlaneMarks) {
      mEngineEdit.clearPlaneMark();
      postInvalidateView();
    }
  }

  public void setSnappingEnabled(boolean enabled) {
    mSnapController.setEnabled(enabled);
  }

  @Override
  protected void dispatchPrjGrpIdIndex(GroupId pid, boolean isBackwards) {
    // The preview engine moves to the new group before the base class dispatches the change.
    if (mPreviewRenderEngine != null) {
      mPreviewRenderEngine.setProjectGroupId(pid);
    }
    super.dispatchPrjGrpIdIndex(pid, isBackwards);
  }

  /**
   * Destroys each preview engine and the storyboard render engine if present and nulls the fields,
   * so a second call is harmless. It then unregisters the three source-manager listeners and
   * finally destroys the base.
   */
  @Override
  public void destroy() {
    if (mProductPreviewEngine != null) {
      mProductPreviewEngine.destroy();
      mProductPreviewEngine = null;
    }
    if (mGroupPreviewEngine != null) {
      mGroupPreviewEngine.destroy();
      mGroupPreviewEngine = null;
    }
    if (mPreviewRenderEngine != null) {
      mPreviewRenderEngine.destroy();
      mPreviewRenderEngine = null;
    }
    if(mStoryboardRenderEngine != null)
    {
      mStoryboardRenderEngine.destroy();
      mStoryboardRenderEngine = null;
    }

    SM.get().unregisterListener(mOnLoginStatusChangedListener);
    SM.get().unregisterListener(mOnErrFixedListener);
    SM.get().unregisterListener(mOnAlternativeDTOFound);
    super.destroy();
  }

  @NotNull
  private final IAreaInfoProvider addAreaInfoProvider(@NotNull IAreaInfoProvider areaInfoProvider) {
    mAreaInfoProviders.add(areaInfoProvider);
    return areaInfoProvider;
  }

  private final void addAreaInfoProvider(List<IAreaInfoProvider> areaInfoProvider) {
    mAreaInfoProviders.addAll(areaInfoProvider);
  }

  private final boolean removeAreaInfoProvider(@NotNull IAreaInfoProvider areaInfoProvider) {
    return mAreaInfoProviders.remove(areaInfoProvider);
  }

  private final boolean removeAllAreaInfoProviders() {
    if (mAreaInfoProviders.isEmpty()) {
      return false;
    } else {
      mAreaInfoProviders.clear();
      return true;
    }
  }

  /**
   * Looks up the area by id and starts the provider chain for it.
   */
  public final Task<Optional<IAreaInfo>> getAreaInfo(@NotNull String areaId) {
    return getAreaInfo(((ProjectDocument) getData()).getArea(areaId));
  }

  /**
   * The returned task completes once some provider yields an info or all providers have answered.
   */
  private final Task<Optional<IAreaInfo>> getAreaInfo(@NotNull Area area) {
    SettableTask<Optional<IAreaInfo>> settableTask = SettableTask.create();
    getAreaInfo(settableTask, mAreaInfoProviders.iterator(), area);
    return settableTask;
  }

  /**
   * Asks one provider at a time on a background thread. An Ok result with a present info completes
   * the task. A failure counts like an absent result and moves on to the next provider. After the
   * last provider, the task completes with Ok(none). At least one provider must be registered.
   */
  private void getAreaInfo(SettableTask<Optional<IAreaInfo>> settableTask,
      Iterator<IAreaInfoProvider> iterator, @NotNull Area area) {
    iterator.next().getInfo(area).whenDone(Exec.inBackground(), result -> {
      if (result.isOk() && ((std.Optional) result.get()).isPresent()) {
        settableTask.set(result);
      } else if (iterator.hasNext()) {
        getAreaInfo(settableTask, iterator, area);
      } else {
        settableTask.set(Result.ok(std.Optional.none()));
      }
      return Result.none();
    });
  }

  /**
   * Interrupts every pending lookup and clears the map under its lock, then clears the infos in
   * all three engines. The next draw starts fresh lookups.
   */
  public void resetAreaInfoProviders() {
    synchronized (mAreaInfos) {
      Iterator<Map.Entry<String, Task<Optional<IAreaInfo>>>> iterator = mAreaInfos.entrySet()
          .iterator();

      while (iterator.hasNext()) {
        ((Task) ((Map.Entry) iterator.next()).getValue()).interrupt();
      }
      mAreaInfos.clear();
    }
    mEngineEdit.clearAreaInfos();
    mEngineTouch.clearAreaInfos();
    mEngineRender.clearAreaInfos();
  }

  /**
   * At most one pass runs. A request during a pass only sets the again flag. For each cached area
   * with issues or a stored exception, a missing lookup is started, and its info is published only
   * if the area is still on the current page. A failed lookup is removed so a later pass retries
   * it. Infos of issue-free areas are removed after the scan.
   */
  private void getInfoProvidersIfNeeded() {
    synchronized (mGetInfoProvidersTaskLock) {
      if (mGetInfoProvidersTask != null) {
        mGetInfoProvidersAgain = true;
        return;
      }

      mGetInfoProvidersTask = Task
          .create(Exec.inBackground(), () -> {
            // ids of areas without issues, their infos get removed afterwards
            ArrayList<String> areaIdsWithoutIssues = new ArrayList(12);
            synchronized (getData()) {
              for (Area area : mAreaCache) {
                if (!mAreaHelper.hasIssues(area) && ((ProjectDocument) getData())
                    .getException(area.getId()) == null) {
                  areaIdsWithoutIssues.add(area.getId());
                  continue;
                }

                Task<Optional<IAreaInfo>> task = mAreaInfos.get(area.getId());
                if (task == null) {
                  task = getAreaInfo(area);
                  mAreaInfos.put(area.getId(), task);
                  task.whenDone(Exec.inBackground(), (Function) (result) -> {
                    if (((Result) result).isOk()) {
                      if (((std.Optional) ((Result) result).get()).isPresent()
                          && area.getParentGroup().getId() == getCurrentPrjGrpId()) {
                        IAreaInfo areaInfo = (IAreaInfo) ((std.Optional) ((Result) result)
                            .get()).get();
                        mEngineEdit.addAreaInfo(area, areaInfo);
                        mEngineTouch.addAreaInfo(area, areaInfo);
                        mEngineRender.addAreaInfo(area, areaInfo);
                        postInvalidateView();
                      }
                    } else {
                      String areaIdx = area.getId();
                      mAreaInfos.remove(areaIdx);
                      mEngineEdit.remAreaInfo(areaIdx);
                      mEngineTouch.remAreaInfo(areaIdx);
                      mEngineRender.remAreaInfo(areaIdx);
                      postInvalidateView();
                    }

                    return Result.none();
                  });
                } else {
                  // An existing lookup that yielded only a warning is dropped once the area has
                  // errors, so the next pass fetches the error info.
                  task.whenDone(Exec.inBackground(), (Function) (result) -> {
                    if (((Result) result).isOk()
                        && ((std.Optional) ((Result) result).get()).isPresent()
                        && ((IAreaInfo) ((std.Optional) ((Result) result).get()).get()).isWarning()
                        && mAreaHelper.hasErrors(area)) {
                      removeAreaInfo(area.getId());
                      postInvalidateView();
                    }
                    return Result.none();
                  });

                }
              }
              return Result.ok(areaIdsWithoutIssues);
            }
          })
          .whenDone(Exec.inBackground(), result -> {
            if (result.isOk()) {
              Iterator iterator = ((List) result.get()).iterator();

              while (iterator.hasNext()) {
                String id = (String) iterator.next();
                removeAreaInfo(id);
              }
            }

            // Clearing the running task and checking the again flag happen under the same lock as
            // the start check, so no request is lost between passes.
            synchronized (mGetInfoProvidersTaskLock) {
              mGetInfoProvidersTask = null;
              boolean doAgain = mGetInfoProvidersAgain;
              mGetInfoProvidersAgain = false;
              if (doAgain) {
                getInfoProvidersIfNeeded();
              }

              return Result.none();
            }
          });

    }
  }

  /**
   * Refreshes infos for one group's areas, filtering only by the issue flags. When the flag is
   * false, results are published even for groups that are not shown, as updateAllAreaInfos needs.
   * A warning or absent result on an area with a stored exception is dropped, and the group is
   * queued again so the error info gets fetched.
   */
  public void updataAreaInfosSync(GroupId id,
      boolean bOnlyGroupSpecifiedByIdAndUpdateAreaInfoViews) {
    List<Area> orderedAreas = ((ProjectDocument) getData()).getGroup(id).getSortedAreas();

    for (Area area : orderedAreas) {
      if (mAreaHelper.hasIssues(area)) {
        Task<Optional<IAreaInfo>> task = mAreaInfos.get(area.getId());
        if (task == null) {
          task = getAreaInfo(area);
          mAreaInfos.put(area.getId(), task);
          task.whenDone(Exec.inBackground(), result -> {
            if (result.isOk()) {
              if (result.get()
                  .isPresent() && (!bOnlyGroupSpecifiedByIdAndUpdateAreaInfoViews
                  || area.getParentGroup().getId() == getCurrentPrjGrpId())) {
                IAreaInfo areaInfo = result.get().get();
                mEngineEdit.addAreaInfo(area, areaInfo);
                mEngineTouch.addAreaInfo(area, areaInfo);
                mEngineRender.addAreaInfo(area, areaInfo);
                postInvalidateView();
              }
            } else {
              String areaIdx = area.getId();
              mAreaInfos.remove(areaIdx);
              mEngineEdit.remAreaInfo(areaIdx);
              mEngineTouch.remAreaInfo(areaIdx);
              mEngineRender.remAreaInfo(areaIdx);
              postInvalidateView();
            }

            return Result.none();
          });
        } else {
          task.whenDone(Exec.inBackground(), (Function) (result) -> {
            if (((Result) result).isOk()
                && (((std.Optional) ((Result) result).get()).isPresent()
                    && ((IAreaInfo) ((std.Optional) ((Result) result).get()).get()).isWarning()
                    || !((std.Optional) ((Result) result).get()).isPresent())
                && ((ProjectDocument) getData()).getException(area.getId()) != null) {
              removeAreaInfo(area.getId());
              updateAreaInfos(id);
              postInvalidateView();
            }
            return Result.none();
          });

        }
      } else {
        removeAreaInfo(area.getId());
      }
    }
  }

  /**
   * Creates the single-thread executor on first use. While one update runs, a new request is
   * stored as the next group, and the completion handler runs it. Example: while A runs, a request
   * for B makes B pending, and after A finishes, B runs.
   */
  public void updateAreaInfos(GroupId id) {
    synchronized (this) {
      if (mUpdateExec == null) {
        mUpdateExec = Exec
            .newFixedThreadPool(1, "updateAreaInfos", 5);
      }

    }

    synchronized (mUpdateExec) {
      if (mUpdateTask != null) {
        if (this.mUpdateTaskGroupIdCurrent != this.mUpdateTaskGroupId) {
          this.mUpdateTaskGroupId = id;
        }

      } else {
        this.mUpdateTaskGroupIdCurrent = id;
        this.mUpdateTaskGroupId = null;
        this.mUpdateTaskRunnable = null;
        this.mUpdateTask = Task.create(this.mUpdateExec, () -> {
          this.updataAreaInfosSync(id, true);
          return Result.none();
        });
        this.mUpdateTask.whenDone(Exec.inBackground(), o -> {
          synchronized (this.mUpdateExec) {
            this.mUpdateTask = null;
            this.mUpdateTaskGroupIdCurrent = null;
            if (this.mUpdateTaskGroupId != null) {
              this.updateAreaInfos(this.mUpdateTaskGroupId);
            }

            return Result.none();
          }
        });

      }
    }
  }

  /**
   * Uses mUpdateExec, so updateAreaInfos must have run once to create it. All groups are processed
   * in one queued job.
   */
  public void updateAllAreaInfos() {
    this.mUpdateExec.submit(() -> {
      Iterator iterator = ((ProjectDocument) getData()).getGroups()
          .iterator();

      while (iterator.hasNext()) {
        Group group = (Group) iterator.next();
        this.updataAreaInfosSync(group.getId(), false);
      }

    });
  }

  @Override
  protected void invalidateStoryboardEngine() {
    // The storyboard refresh also refreshes the current group's preview.
    super.invalidateStoryboardEngine();
    if(mGroupPreviewEngine != null) {
      mGroupPreviewEngine.invalidateGroupPreview(getCurrentPrjGrpId());
    }
  }

  @Override
  protected void onContentRemoved(String areaId) {
    // Removed content takes its stored exception and cached info with it.
    super.onContentRemoved(areaId);
    ((ProjectDocument) getData()).removeException(areaId);
    this.removeAreaInfo(areaId);

  }

  /**
   * A pending lookup is interrupted and removed under the map lock, then the info is removed from
   * each engine.
   */
  protected void removeAreaInfo(String areaId) {
    synchronized (mAreaInfos) {
      Task<Optional<IAreaInfo>> task = mAreaInfos.get(areaId);
      if (task != null) {
        task.interrupt();
      }
      this.mAreaInfos.remove(areaId);
    }
    mEngineEdit.remAreaInfo(areaId);
    mEngineTouch.remAreaInfo(areaId);
    mEngineRender.remAreaInfo(areaId);
  }

  @Override
  protected void onContentSet(Optional<String> areaId) {
    // New content makes any old info stale, so it is removed and a later pass fetches it again.
    super.onContentSet(areaId);
    if (areaId.isPresent()) {
      this.removeAreaInfo(areaId.get());
    }
  }

  /**
   * The cache is set to an empty list first. If the current group cannot be resolved, the cache
   * stays empty instead of holding the previous page's areas.
   */
  protected void invalidateAreaCache() {
    this.mAreaCache = new ArrayList();

    try {
      this.mAreaCache = ((ProjectDocument)this.getData()).getGroup(this.mCurrentPrjGrpId).getSortedAreas();
    } catch (Exception e) {

    }
  }

  protected void invalidate(GroupId id) {
    onInvalidate(id);
  }

  /**
   * Besides the base redraw, refreshes the area cache so the next info pass scans the current
   * page.
   */
  public void invalidate() {
    super.invalidate();
    invalidateAreaCache();
  }

  /**
   * Resolves the area's group before selecting, so the id must name an existing area.
   */
  public void select(String areaId) {
    select(((ProjectDocument)this.getData()).getArea(areaId).getParentGroup().getId(), areaId);
  }
}
