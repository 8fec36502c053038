/*
 * Editor screen for a photoscreen project. The constructor wraps the project data in a
 * PhotoscreenEditor, and the same model instance goes to the engine controller, so this screen and
 * the engine edit one shared model. The configuration view gets a size spinner. Picking a size
 * only reprices it; onChangedConfigurations later applies the size to the model, redraws and
 * records an undo snapshot. Undo and redo sync the spinner and product name back to the model.
 * Navigation is fixed to the single cover group, and a passed check adds the project to the cart
 * and moves to the shopping cart screen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.wdg.Scalar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photoscreen.BarControllerPhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenDimension;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows an editor view to edit a {@link ProjectDocumentPhotoscreen}.
 */
public class UIS_EditorPhotoscreen extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentPhotoscreen, PrjEngineCtrlPhotoscreen> {

   /**
    * Set in createPrjEngineCtrl and null before that, which is why onMeasure checks it.
    */
   private PrjEngineCtrlPhotoscreen mPrjEngineCtrl;
   /**
    * Created in the constructor after super returns, and passed unchanged to the engine
    * controller.
    */
   private PhotoscreenEditor mModelEditor;
   /**
    * Set in createBarController; its layouts are reset after a size change and after undo or redo.
    */
   private BarControllerPhotoscreen mBarController;

   /**
    * Kept from addSpecificsToConfigView; null until then, so onUndoneRedone and release check it.
    */
   private ViewConfiguration viewConfiguration;
   /**
    * Built in addSpecificsToConfigView; onChangedConfigurations reads it without a null check, so
    * the config view must have been built before configurations change.
    */
   private SpinnerWithHint mDimensionsSpinner;

   /**
    * The model editor uses the resource factory of the CWMResources module and the project's data.
    */
   public UIS_EditorPhotoscreen(UIController controller, String name, CWProject project, boolean newProject, View... params) throws SwitchingException {
      super(controller, name, project, newProject, params);
      mModelEditor = PhotoscreenEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData());
   }

   /**
    * Builds the photoscreen bar controller from the project's editor settings and keeps it so
    * later resets can reach it.
    */
   @Override
   protected AbsBarController createBarController(String clientId, UIS_Editor editor,
         DnDViewLayer viewLayer, ViewBarTools viewBarTools, DnDContext dndContext) {

      this.mBarController = new BarControllerPhotoscreen(this,
            viewLayer, viewBarTools, dndContext,
            getProjectData().getEditorSettings());

      return mBarController;
   }


   @Override
   protected PrjEngineCtrlPhotoscreen createPrjEngineCtrl(UIController uiMgr) {
      // Passing mModelEditor here makes the engine controller work on the same model this screen
      // changes in onChangedConfigurations.
      mPrjEngineCtrl = new PrjEngineCtrlPhotoscreen(uiMgr, getProject(), getImageController(), mModelEditor);
      return mPrjEngineCtrl;
   }

   /**
    * Adds a size spinner preselected to the model's current dimension and registers it with the
    * configuration view.
    */
   @Override
   protected void addSpecificsToConfigView(final ViewConfiguration viewConfiguration) {

      this.viewConfiguration = viewConfiguration;

      // This copy only maps a dimension to its spinner position with indexOf; it matches because
      // the adapter is built from the same values() order.
      final List<PhotoscreenDimension> dimensionList = new ArrayList<>(Arrays.asList(PhotoscreenDimension.values()));
      final PhotoscreenDimension currentDimension = mModelEditor.getCurrentDimension();

      // The anonymous adapter labels each dimension through getStringForPhotoscreenDimension
      // instead of the enum's own text.
      DefaultSpinnerStyleArrayAdapter<PhotoscreenDimension> dimensionStringSpinnerDefaultStyleArrayAdapter = new DefaultSpinnerStyleArrayAdapter<PhotoscreenDimension>(mContext, android.R.layout.simple_spinner_item, PhotoscreenDimension.values()) {
         @Override
         protected String getStringForItem(PhotoscreenDimension item) {
            return getStringForPhotoscreenDimension(item);
         }
      };

      mDimensionsSpinner = new SpinnerWithHint(mContext);
      mDimensionsSpinner.setHint(mContext.getString(R.string.size));

      mDimensionsSpinner.setAdapter(dimensionStringSpinnerDefaultStyleArrayAdapter);
      mDimensionsSpinner.setSelection(dimensionList.indexOf(currentDimension));
      // A selection only asks the configuration view to recalculate the price for that article id;
      // the model itself changes only in onChangedConfigurations.
      mDimensionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            PhotoscreenDimension selectedItem = (PhotoscreenDimension)mDimensionsSpinner.getSelectedItem();
            viewConfiguration.calculatePriceWithDifferentArtId(selectedItem.getAssociatedArticleId());
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) {}
      });

      viewConfiguration.addView(mDimensionsSpinner);
   }

   @Override
   protected void onChangedConfigurations() {
      // Compares the spinner's dimension with the model's by identity, which is enough for enum
      // constants; with no change, only the super call runs.
      PhotoscreenDimension selectedItem = (PhotoscreenDimension)mDimensionsSpinner.getSelectedItem();
      if (selectedItem != mModelEditor.getCurrentDimension()) {

         // Stays false if the lookup below throws, so a failed lookup takes the relayout path.
         boolean isEqualRatio = false;
         try {
            // Despite its name, this manual belongs to the newly selected article, while the next
            // line reads the model's current manual.
            final ConstructionManualPhotoscreen constructionManualOld = mModelEditor.getResources().getConstructionManualsProvider().getConstructionManualsPhotoscreen(selectedItem.getAssociatedArticleId());
            final ConstructionManualPhotoscreen constructionManual = mModelEditor.getConstructionManual();
            // Aspect ratio is page width over height in tenths of a millimetre. For example,
            // 2000/2000 and 3000/3000 both give 1.0, so they count as equal. The compare is exact
            // on doubles.
            double ratioOld = constructionManualOld.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / constructionManualOld.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
            double ratio = constructionManual.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / constructionManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
            if (ratio == ratioOld) {
               isEqualRatio = true;
            }
         } catch (EntityNotFoundException e) {
            // The exception is only printed, and the change still goes ahead through the
            // unequal-ratio branch.
            e.printStackTrace();
         }

         if (isEqualRatio) {
            // With an equal ratio, the article changes with the flag set to true, then the cover's
            // user areas are fitted to the safe and bleed insets of the new planes.
            mModelEditor.changeArticleId(selectedItem.getAssociatedArticleId(), true);
            UtilEditor.fixBleedingAreas(
                    getProjectData().getGroup(GroupId.Cover).getSubGroup(SubGroupId.USER()).getSortedAreas(),
                    getProjectData().getPlane(GroupId.Cover, PlaneType.SinglePageSafe).getInset().asRectF(),
                    getProjectData().getPlane(GroupId.Cover, PlaneType.SinglePageBleed).getInset().asRectF(),
                    null,
                    null,
                    getPrjEngineCtrl().getEngineEdit().getMatrixOperations()
            );
         } else {
            // compute correct relative positions
            getPrjEngineCtrl().computeAreaPositions(
                  mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
                  mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));

            // Order matters: computeAreaPositions above reads right and bottom before the article
            // changes, and resizeContentIfNeeded below reads them after it, so they see the old
            // and the new page size.
            mModelEditor.changeArticleId(selectedItem.getAssociatedArticleId(), false);

            // resize content to fit the new page if needed
            getPrjEngineCtrl().resizeContentIfNeeded(
                  mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
                  mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
         }

         // Refreshes values, artwork and view, then resets the view matrix so the page of the new
         // size is shown from the default view.
         getPrjEngineCtrl().invalidateJustValues();
         getPrjEngineCtrl().invalidateArtwork();
         getPrjEngineCtrl().invalidate();
         getPrjEngineCtrl().resetViewMatrix(true);

         // The snapshot is taken after the change, so history holds the new project settings.
         getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
         mBarController.resetLayouts();
      }
      // Runs whether or not the dimension changed.
      super.onChangedConfigurations();
   }

   @Override
   protected void onUndoneRedone(final HistoryAction historyAction) {


      // Redraws the same way as after a size change, because undo or redo may have restored a
      // different dimension.
      getPrjEngineCtrl().invalidateJustValues();
      getPrjEngineCtrl().invalidateArtwork();
      getPrjEngineCtrl().invalidate();
      getPrjEngineCtrl().resetViewMatrix(true);

      final List<PhotoscreenDimension> dimensionList = new ArrayList<>(Arrays.asList(PhotoscreenDimension.values()));
      if(mDimensionsSpinner != null){
         // The guard covers undo or redo before the configuration view has been built.
         mDimensionsSpinner.setSelection(dimensionList.indexOf(mModelEditor.getCurrentDimension()));
      }
      if(viewConfiguration != null){
         // Shows the product name of the article for the restored dimension.
         viewConfiguration.updateProductName(mModelEditor.getCurrentDimension().getAssociatedArticleId());
      }
      mBarController.resetLayouts();
   }

   @Override
   protected ArticleCategory getPriceListSelectedCategory() {
      // Prices are always listed from the Photoscreen category.
      return ArticleCategory.Photoscreen;
   }

   /**
    * Maps each size constant to its localized label; a constant with no case here falls through to
    * the fixed text below.
    */
   private String getStringForPhotoscreenDimension(PhotoscreenDimension photoscreenDimension){
      switch (photoscreenDimension){
         case P30x30:
            return mContext.getString(R.string.pl_product_photoscreens_30x30_dimensions);
         case P20x20:
            return mContext.getString(R.string.pl_product_photoscreens_20x20_dimensions);
         case P20x30:
            return mContext.getString(R.string.pl_product_photoscreens_20x30_dimensions);
         case P20x40:
            return mContext.getString(R.string.pl_product_photoscreens_20x40_dimensions);
         case P20x60:
            return mContext.getString(R.string.pl_product_photoscreens_20x60_dimensions);
         case P20x80:
            return mContext.getString(R.string.pl_product_photoscreens_20x80_dimensions);
         case P30x40:
            return mContext.getString(R.string.pl_product_photoscreens_30x40_dimensions);
         case P30x60:
            return mContext.getString(R.string.pl_product_photoscreens_30x60_dimensions);
         case P30x90:
            return mContext.getString(R.string.pl_product_photoscreens_30x90_dimensions);
         case P40x40:
            return mContext.getString(R.string.pl_product_photoscreens_40x40_dimensions);
         case P40x50:
            return mContext.getString(R.string.pl_product_photoscreens_40x50_dimensions);
         case P40x60:
            return mContext.getString(R.string.pl_product_photoscreens_40x60_dimensions);
         case P40x80:
            return mContext.getString(R.string.pl_product_photoscreens_40x80_dimensions);
         case P50x50:
            return mContext.getString(R.string.pl_product_photoscreens_50x50_dimensions);
         case P50x60:
            return mContext.getString(R.string.pl_product_photoscreens_50x60_dimensions);
         case P50x70:
            return mContext.getString(R.string.pl_product_photoscreens_50x70_dimensions);
         case P60x60:
            return mContext.getString(R.string.pl_product_photoscreens_60x60_dimensions);
         case P60x80:
            return mContext.getString(R.string.pl_product_photoscreens_60x80_dimensions);
         case P60x90:
            return mContext.getString(R.string.pl_product_photoscreens_60x90_dimensions);
      }
      return "No size";
   }

   @Override
   public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      // Uses only the sizes of the measure specs. For example, 1080×1920 is taller than wide and
      // gives ROT_PLUS_90, while a square or wide area gives DEFAULT.
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      int height = View.MeasureSpec.getSize(heightMeasureSpec);

      // The orientation is set before super.onMeasure, so the super measurement already sees it.
      if (mPrjEngineCtrl != null) {
         mPrjEngineCtrl.setProjectOrientation(height > width ?
               UtilWDYPPM.Orientation.ROT_PLUS_90
               : UtilWDYPPM.Orientation.DEFAULT);
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   protected void onCheckSuccess( CWProject<ProjectDocumentPhotoscreen> project) {
      // The project is added to the cart before the screen is told to go to the shopping cart.
      UtilProject.addProjectToCart(getContext(), project);

      setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
   }

   @Override
   protected IProjectNavigation getPrjNavigation() {
      // The navigation describes a project with exactly one group, the cover: it cannot be moved
      // or removed, the count is 1, and there are no page labels.
      return new IProjectNavigation() {
         @Override
         public GroupId getCurrentGrpId() {
            return GroupId.Cover;
         }

         @Override
         public boolean isGroupMovable(GroupId groupId) {
            return false;
         }

         @Override
         public boolean isGroupRemovable(GroupId groupId) {
            return false;
         }

         @Override
         public List<GroupId> getGroupIdsOrdered() {
            // Returns null while the engine controller has not been created.
            if (getPrjEngineCtrl() == null) {
               return null;
            } else {
               PrjEngineCtrlPhotoscreen engineCtrlPhotoscreen = getPrjEngineCtrl();
               return engineCtrlPhotoscreen.getGroupIdsOrdered();
            }
         }

         @Override
         public GroupId getGroupIdCover() {
            return GroupId.Cover;
         }

         @Override
         public GroupState getGroupState(final GroupId groupId) {
            // An empty group is reported as EMPTY even if the check also calls it full; anything
            // that is neither empty nor full is PARTIALLY_FILLED.
            final UtilCheck.ResultCheckEmptyAreas checkEmpty = UtilCheck.checkEmptyAreas(getProject().getModel().get().getGroup(groupId));
            if (checkEmpty.isGroupEmpty()) {
               return GroupState.EMPTY;
            } else if (checkEmpty.isGroupFull()) {
               return GroupState.FULL;
            }
            return GroupState.PARTIALLY_FILLED;
         }

         @Override
         public String getFormattedPageNumber(int pageNumber) {
            return null;
         }

         @Override
         public int getGroupCount() {
            return 1;
         }
      };
   }

   @Override
   protected float getPaddingBottom(GroupId grpId) {
      // With the navigation view visible, the padding is its solid height plus 16dp, otherwise a
      // fixed 24dp.
      return mViewNavigation.getView().getVisibility() == View.VISIBLE
            ? mViewNavigation.getSolidHeight() + UIProperties.dipToPix(16)
            : UIProperties.dipToPix(24);
   }

   @Override
   protected void release() {
      // The super release runs first, then the configuration view is destroyed only if it was
      // built.
      super.release();

      if(viewConfiguration != null){
         viewConfiguration.destroy();
      }
   }

   @Override
   protected boolean showActionbarConfigProduct() {
      // Always shows the product configuration action in the action bar for this editor.
      return true;
   }
}
