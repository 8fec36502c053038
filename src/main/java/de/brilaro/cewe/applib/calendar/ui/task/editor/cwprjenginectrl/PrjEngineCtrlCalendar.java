/*
 * Calendar version of the project engine controller. The constructor checks the article's
 * categories once to decide between a desk-planner and a wall-calendar artwork drawer. It then
 * builds the edit, touch and preview engines around the same CalendarEditor that the base class
 * receives. After undo or redo, the editor is pointed back at the project's current document.
 * recreateLayout copies area geometry, borders, backgrounds and the design style from one group to
 * another, and then relocates any target areas that were left over.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit.PEE_CeweCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.touch.PTE_CeweCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.calendar.render.ArtworkDrawerDeskplanner;
import de.brilaro.cewe.calendar.render.ArtworkDrawerWallCalendar;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.Iterator;
import java.util.List;

public class PrjEngineCtrlCalendar extends AbsPrjEngineCtrl<ProjectDocumentCalendar> {

   /**
    * Created lazily on the first createProjectEditEngine call and returned unchanged on every
    * later call.
    */
   private PEE_CeweCalendar  mPrjEditEngine;
   /**
    * Replaced by a fresh instance on every createProjectTouchEngine call, so it always holds the
    * most recent touch engine.
    */
   private PTE_CeweCalendar  mTouchEngine;
   private CalendarEditor    mModelEditor;
   /**
    * Only the constructor sets this. It stays false when the article lookup fails, which makes
    * createArtworkDrawer fall back to the wall-calendar drawer.
    */
   private boolean           mIsDeskPlanner = false;

   /**
    * Called by recreateLayout after the design style changes, so the month display is refreshed
    * from the updated settings.
    */
   private UIS_EditorCalendar.UpdateCalendarInterface mUpdateCalendarInterface;


   /**
    * The editor, the desk-planner flag and the callback are all assigned before initEngines runs,
    * so anything it triggers sees them set.
    */
   public PrjEngineCtrlCalendar(UIController ctrl, ImageController imageControl,
                                CWProject<ProjectDocumentCalendar> prjModel, CalendarEditor modelEditor,
                                UIS_EditorCalendar.UpdateCalendarInterface updateCalendarInterface) {
      super(ctrl, ctrl.getGraphicsForEngines(), prjModel, imageControl, modelEditor);
      // keep model instance here
      mModelEditor = modelEditor;
      ArticleProvider ap = ctrl.getCEWE().getModule(CWMResources.class).getFactory()
            .getArticleProvider();
      // An EntityNotFoundException only prints a stack trace; construction goes on with
      // mIsDeskPlanner still false.
      try {
         List<ArticleCategory> acs = ap.getArticleCategories(mModelEditor.getDocument().getArticleIdAsInt());
         // The TableCalendar category is what marks the product as a desk planner.
         mIsDeskPlanner = acs.contains(ArticleCategory.TableCalendar);
      } catch (EntityNotFoundException e) {
         e.printStackTrace();
      }
      mUpdateCalendarInterface = updateCalendarInterface;
      initEngines();
   }

   @Override
   protected void onUndone() {
      super.onUndone();
      // Re-points the editor at the document the project model holds after the undo, so later
      // edits and drawing use that state and not the one replaced.
      mModelEditor.setDocument(getProject().getModel().get());
   }

   @Override
   protected void onRedone() {
      super.onRedone();
      // Same resync as in onUndone, for redo.
      mModelEditor.setDocument(getProject().getModel().get());
   }



   @Override
   protected IArtworkDrawer createArtworkDrawer(float zoom) {
      // Both drawers get the same graphics, resource factory, zoom and editor; only the drawing
      // layout differs.
      if (mIsDeskPlanner) {
         return new ArtworkDrawerDeskplanner(mGraphics,mController.getCEWE().getModule(CWMResources.class).getFactory()
                 , zoom, mModelEditor);
      } else {
         return new ArtworkDrawerWallCalendar(mGraphics,mController.getCEWE().getModule(CWMResources.class).getFactory()
                 , zoom, mModelEditor);
      }
   }

   @Override
   protected PEE_Cewe createProjectEditEngine(final UIController ctrl, ImageController imageControl, int pageIdx, float zoom, SnapController snapController) {
      // Later calls ignore their pageIdx, zoom and snapController arguments and return the first
      // engine.
      if (mPrjEditEngine == null) {
         mPrjEditEngine = new PEE_CeweCalendar(ctrl, imageControl, pageIdx, zoom, mAreaHelper, mModelEditor,
               snapController, mImagePreviewsCallbacks);
      }
      return mPrjEditEngine;
   }

   @Override
   protected PTE_Cewe createProjectTouchEngine(Context ctx, ImageController imageControl, int pageIdx, float zoom, SnapController snapController) {
      // The touch engine is built without the ImageController argument; it uses the graphics and
      // the area helper instead.
      mTouchEngine = new PTE_CeweCalendar(ctx, mGraphics, pageIdx, zoom, mAreaHelper, snapController,
            mImagePreviewsCallbacks);
      return mTouchEngine;
   }


   @Override
   public void movePrjGrp(GroupId srcId, GroupId targetId) {
      // Every call throws, so groups cannot be moved through this controller.
      throw new NotYetImplementedException();
   }

   @Override
   public void removePrjGrp(GroupId removedGroupId) {
      // Every call throws, so groups cannot be removed through this controller.
      throw new NotYetImplementedException();
   }

   /**
    * USER areas are paired by equal type, and each target area is used at most once. Example: the
    * source has two image areas and the target has one. The first source image takes the target's
    * image area; the second finds no match and gets a new area through addArea.
    */
   private void recreateLayout(GroupId srcId, GroupId targetId) {
      // prepare target group calendar pages (create missing areas like we add a new group)
      List<Area> srcAreas = getData().getGroup(srcId).getSubGroup(SubGroupId.USER()).getSortedAreas();
      List<Area> destAreas = getData().getGroup(targetId).getSubGroup(SubGroupId.USER()).getSortedAreas();

      RectF rect = new RectF();
      // copy layout
      for (Area srcArea : srcAreas) {
         if (srcArea.hasAbstraction(AreaDrawing.class)) {
            // drawing areas are skipped to avoid overlapping AreaIds
            continue;
         }
         // Find similar areas
         Area destArea = null;
         for (Area area : destAreas) {
            if (srcArea.getType() == area.getType()) {
               destArea = area;
               break;
            }
         }
         // A null here means the area was newly created. Only pre-existing matches are removed
         // from destAreas, so they are neither matched again nor relocated as unused at the end.
         Area foundArea = destArea;
         // if no similar area was found, create a new one
         if (destArea == null) {
            destArea = getData().addArea(targetId, SubGroupId.USER(), srcArea.getType());
         }
         // One RectF is reused for every area: get fills it with the source bounds and set applies
         // them to the target.
         srcArea.get(rect);
         destArea.set(rect);
         destArea.setRotation(srcArea.getRotation());
         // Only position and rotation are carried over, so a target text area is marked empty
         // instead of keeping its old content.
         if (destArea.hasAbstraction(AreaHtml.class)) {
            destArea.getAbstraction(AreaHtml.class).setEmpty(true);
         }
         if (foundArea != null) {
            destAreas.remove(foundArea);
         }
         // Apply the border settings
         AreaBorder abFrom = null;
         AreaBorder abTo = null;
         if (srcArea.hasAbstraction(AreaBorder.class)) {
            abFrom = srcArea.getAbstraction(AreaBorder.class);
         }
         if (destArea.hasAbstraction(AreaBorder.class)) {
            abTo = destArea.getAbstraction(AreaBorder.class);
         }
         // When the source has no border, bs stays null and a bordered target receives null
         // settings.
         BorderSettings bs = null;
         if (abFrom != null) {
            bs = abFrom.getBorderSettings();
         }
         if (abTo != null) {
            abTo.setBorderSettings(bs);
         }
      }

      // Do the same in the BACKGROUND subgroup
      List<Area> oldAreas = getData().getGroup(srcId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
      List<Area> newAreas = getData().getGroup(targetId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
      for (Area area : oldAreas) {
         if (area.hasAbstraction(AreaDrawing.class)) {
            // drawing areas are skipped to avoid overlapping AreaIds
            continue;
         }
         // Find similar areas
         Area destArea = null;
         for (Area oldArea : newAreas) {
            if (area.getType() == oldArea.getType()) {
               destArea = oldArea;
               break;
            }
         }
         Area foundArea = destArea;
         // if no similar area was found, create a new one
         if (destArea == null) {
            destArea = getData().addArea(targetId, SubGroupId.BACKGROUND(), area.getType());
         }
         area.get(rect);
         destArea.set(rect);
         destArea.setRotation(area.getRotation());
         // Background properties are copied only when both areas have a production background.
         if (area.hasAbstraction(AreaProductionBackground.class) && destArea
               .hasAbstraction(AreaProductionBackground.class)) {
            AreaProductionBackground oldBg = area.getAbstraction(AreaProductionBackground.class);
            AreaProductionBackground newBg = destArea.getAbstraction(AreaProductionBackground.class);
            newBg.setAlignment(oldBg.getAlignment());
            newBg.setBackground(oldBg.getBackground());
            newBg.setMulticolorFading(oldBg.getMulticolorFading());
            newBg.setMulticolorHue(oldBg.getMulticolorHue());
            // The rotation is copied only when the source has one; otherwise the target keeps its
            // own.
            if (oldBg.getRotation() != null) {
               newBg.setRotation(oldBg.getRotation());
            }
         }
         if (foundArea != null) {
            oldAreas.remove(foundArea);
         }
      }
      // Set up the design style
      CalendariumSettings settings = mModelEditor.getDocument().getSettings();
      // The target group takes the source group's design style id before the months are redrawn.
      settings.setDesignStyle(targetId, settings.getDesignStyle(srcId).getStyleId());
      mUpdateCalendarInterface.updateCalendarMonths(settings);

      // relocate the remaining unused areas
      Plane plane = mModelEditor.getDocument().getPlane(targetId, PlaneType.SinglePageCut);
      // destAreas now holds only the target USER areas that no source area matched. They are moved
      // to fit within the inset of the target's single-page-cut plane.
      UtilEditor.relocateUnusedAreas(mModelEditor.getDocument(), getProjectOrientation(), destAreas, plane.getInset()
            .asRectF(), mImagePreviewsCallbacks, mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks),
            targetId);
   }

   @Override
   protected IProductPreviewEngine createProductPreviewEngine(UIController ctrl, PRE_Cewe re,
                                                              CWProject<ProjectDocumentCalendar> prjModel) {
      // The preview engine shares the same editor as the other engines, so previews reflect the
      // document the editor currently points at.
      return new PPE_CeweCalendar<>(ctrl, re, prjModel, mModelEditor);
   }

   @Override
   protected List<Group> getGroupsOrdered() {
      // Group order comes from the calendar editor, not from the project model.
      return mModelEditor.getGroups(true);
   }

   @Override
   public boolean shouldShowStoryboardHints() {
      // Calendars never show storyboard hints.
      return false;
   }
}
