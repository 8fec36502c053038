/*
 * Edits a photobook project and wires the shared editor base to book-specific behaviour. The
 * constructor builds a BookEditor over the project data and hands it to the bar controller and the
 * project engine controller, which the base class creates through the factory methods here. Page
 * additions and removals are reported back through a listener, which updates navigation and the
 * file picker. The configuration view shows the current cover, paper and page count. When the
 * settings feature is enabled, it also offers spinners whose combined selection resolves to a new
 * article id, used for pricing and, on confirmation, to switch the book's article and rescale its
 * content.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;
import android.widget.AdapterView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.form.TextViewWithHint;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook.BarControllerPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewCoverResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

/**
 * Photobook editor screen: supplies page numbering and removability rules to navigation, handles
 * check success by adding to the cart, and switches the book product when configuration changes.
 */
public class UIS_EditorPhotobook extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentBook, PrjEngineCtrlPhotobook> {

     /**
      * Central editor for the book document; the engine controller, bar controller, configuration
      * view and undo handling all read or change the book through this single instance.
      */
     private final BookEditor           mBookEditor;
     /**
      * The three spinners are only created when the photobook settings feature is enabled; each
      * selection listener and onChangedConfigurations read all three together to resolve one
      * article id.
      */
     private       SpinnerWithHint      mCoverSpinner;
     private       SpinnerWithHint      mPapersSpinner;
     private       SpinnerWithHint      mSizesSpinner;
     private       BarControllerPhotobook mBarControllerPhotobook;
     /**
      * Holds the configuration view only after the feature branch of addSpecificsToConfigView ran,
      * so undo/redo and release check it for null before use.
      */
     private ViewConfiguration viewConfiguration;


     public UIS_EditorPhotobook(UIController controller, String taskTitle, CWProject project, boolean isFreshlyLaunched, View... optionalStartParams)
               throws SwitchingException
     {
          super(controller, taskTitle, project, isFreshlyLaunched, optionalStartParams);

          // The resources module provides the factory the BookEditor needs to resolve construction
          // manuals and articles for this project.
          CWMResources res = controller.getCEWE().getModule(CWMResources.class);
          mBookEditor = BookEditor.edit(res.getFactory(), getProjectData(),
                    (CWProjectBook) getProject());
          mBookEditor.setTextNonEditablePageDisclaimer(getRString(R.string.pb_page_empty),
                    getRString(R.string.pb_page_cantmodify));

          // The field is only assigned in createBarController, which must have run during the
          // superclass constructor; a field without an initializer keeps that value after super()
          // returns.
          mBarControllerPhotobook.setBookEditor(mBookEditor);
          // Runs after the editor and bar controller are wired so any pages added automatically
          // are already visible to them when the notice dialog appears.
          fixPageCount();
     }

     /**
      * Looks through the planes of every issue in order and reacts to the first page-cut plane: a
      * right cut moves to the next subgroup, a left cut to the previous one; returns that move's
      * result, or false when no issue touches a page cut.
      */
     protected boolean switchToIssuesPlane(List<Issue> issues) {
          for (Plane plane : Collections.flatMap(issues, UtilIssue::getPlanes)) {
               switch (plane.getId()) {
                    case RightPageCut:
                         return getPrjEngineCtrl().trySwitchToNextSubgroup(false, false);
                    case LeftPageCut:
                         return getPrjEngineCtrl().trySwitchToPrevSubgroup(false, false);
                    default:
                         break;
               }
          }
          return false;
     }

     @Override
     protected void onIssuesAction(List<Issue> issues) {
          // The base handling runs first, then the view jumps to the page side that holds a cut
          // issue.
          super.onIssuesAction(issues);
          switchToIssuesPlane(issues);
     }

     /**
      * Lets the book editor add pages the product's page step requires and tells the user how many
      * were added; each returned group id counts as two pages, so three ids produce a message for
      * 6 pages.
      */
     protected void fixPageCount() {
          try {
               List<GroupId> groupIds = mBookEditor.fixPageCount();

               // A null or empty list means nothing was added, so no dialog appears.
               if (groupIds != null && !groupIds.isEmpty()) {
                    Dlg.buildMessage(getContext())
                              .setMessage(TextRes
                                     .from(getContext()
                                                     .getResources()
                                                     .getString(R.string.pb_missing_pages_for_page_step_message_add_pages_auto, groupIds.size() * 2)))
                              .addButtonOk(d -> {
                                   d.dismiss();
                              })
                              .create()
                              .show();
               }
          } catch (InterruptedException e) {
               e.printStackTrace();
          }
     }

     @Override
     protected void setPrjEnginePadding(GroupId grpId) {
          // Top padding is a fixed 8 dp and bottom padding keeps content clear of the navigation
          // bar's solid height; the sides get 12 dp on the cover and 40 dp on inner pages.
          final int padT = UIProperties.dipToPix(8f);
          final int padB = mViewNavigation.getSolidHeight();
          final int padLR = UIProperties.dipToPix(grpId == GroupId.Cover ? 12f : 40f);
          getPrjEngineCtrl().setPadding(padLR, padT, padLR, padB);
     }

     @Override
     protected IProjectNavigation getPrjNavigation() {
          // Navigation data is computed live from the project and engine controller on each call,
          // so it follows pages being added, removed or reordered.
          return new IProjectNavigation() {


               @Override
               public int getGroupCount()
               {
                    return getProjectData().getGroups().size();
               }

               @Override
               public GroupId getCurrentGrpId() {
                    // The engine controller may not exist yet, in which case there is no current
                    // group.
                    return getPrjEngineCtrl() == null ? null : getPrjEngineCtrl().getCurrentPrjGrpId();
               }

               @Override
               public GroupId getGroupIdCover()
               {
                    return GroupId.Cover;
               }

               @Override
               public List<GroupId> getGroupIdsOrdered() {
                    return getPrjEngineCtrl() == null ? null : getPrjEngineCtrl().getGroupIdsOrdered();
               }

               @Override
               public boolean isGroupRemovable(GroupId gId) {
                    // The cover, the first double page and whatever group is last in the current
                    // order are fixed; every other group may be removed.
                    return gId != GroupId.Cover && gId != GroupId.DoublePage0 && gId != getGroupIdsOrdered().get(getGroupIdsOrdered().size() - 1);
               }

               @Override
               public boolean isGroupMovable(GroupId gId) {
                    // Same rule as removal: cover, first double page and the last group keep their
                    // positions.
                    return gId != GroupId.Cover && gId != GroupId.DoublePage0 && gId != getGroupIdsOrdered().get(getGroupIdsOrdered().size() - 1);
               }

               @Override
               public GroupState getGroupState(GroupId gState) {
                    // Emptiness is tested before fullness, so a group reported as both gets EMPTY;
                    // anything neither empty nor full is PARTIALLY_FILLED.
                    UtilCheck.ResultCheckEmptyAreas checkRslt = UtilCheck.checkEmptyAreas(getProjectData().getGroup(gState));
                    if (checkRslt.isGroupEmpty()) {
                         return GroupState.EMPTY;
                    } else if (checkRslt.isGroupFull()) {
                         return GroupState.FULL;
                    }
                    return GroupState.PARTIALLY_FILLED;
               }

               @Override
               public String getFormattedPageNumber(int okIdx) {
                    if (okIdx == 0) {
                         return getContext().getString(R.string.book_cover);
                    } else if (okIdx == 1) {
                         return "" + okIdx;
                    } else if (okIdx == getGroupCount() - 1) {
                         return "" + ((okIdx + okIdx) - 2);
                    } else { // Doppelseite
                         return "" + (okIdx + okIdx - 2) + " / " + (okIdx + okIdx - 1);
                    }

               }
          };
     }

     @Override
     protected AbsBarController createBarController(String projectName, UIS_Editor parent, DnDViewLayer layerDnD,
               ViewBarTools bartools, DnDContext ddContext) {
          // Kept in a field because the constructor, the engine listener, undo handling and group
          // changes all call into this book-specific controller.
          mBarControllerPhotobook = new BarControllerPhotobook(parent, layerDnD, bartools, ddContext,
                    getProjectData().getEditorSettings());
          return mBarControllerPhotobook;
     }

     @Override
     protected void onCheckSuccess(CWProject<ProjectDocumentBook> rslt) {
          // The checked project is put into the cart before the screen moves forward to the
          // shopping cart.
          UtilProject.addProjectToCart(getContext(), rslt);
          setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
     }

     @Override
     protected PrjEngineCtrlPhotobook createPrjEngineCtrl(UIController ctrl) {
          // The engine controller shares the same BookEditor as the bar controller so both operate
          // on one document state.
          PrjEngineCtrlPhotobook rslt = new PrjEngineCtrlPhotobook(ctrl, getImageController(), getProject(),
                    mBookEditor);
          rslt.setListener(new PrjEngineCtrlPhotobook.ListenerPrjEngineCtrlPhotobook() {

               @Override
               public void onPageAdded(List<GroupId> newGrpIds) {
                    for (GroupId groupId : newGrpIds) {
                         mViewNavigation.onGroupAdded(groupId);
                    }
               }

               @Override
               public void onPageRemoved(List<GroupId> toRemove) {
                    for (GroupId groupId : toRemove) {
                         mViewNavigation.onGroupRemoved(groupId);
                    }
                    mBarControllerPhotobook.updateFilePickerSelection(true);
               }

               @Override
               public void onSinglePageRemoved(GroupId groupOfRemovedPage) {
                    mBarControllerPhotobook.updateFilePickerSelection(true);
               }
          });
          return rslt;
     }

     @Override
     protected String getConfigTitle() {
          return getRString(R.string.pl_product_photobook);
     }

     @Override
     protected ArticleCategory getPriceListSelectedCategory() {
          try {
               int id = getProjectData().getArticleIdAsInt();
               CWMResources res = mController.getCEWE().getModule(CWMResources.class);
               ArticleProvider artProv = res.getFactory().getArticleProvider();
               List<ArticleCategory> articleCategories = artProv.getArticleCategories(id);
               return getSpecificArticleCategory(articleCategories);
          } catch (Exception exp) {
               exp.printStackTrace();
               return PriceListCategories.allCategories().get(0).getArticleCategories()[0];
          }
     }

     @Override
     protected void addSpecificsToConfigView(final ViewConfiguration baseArea) {
          // Any exception in this method prints a stack trace and leaves the view with whatever
          // rows were already added.
          try {
               int id = getProjectData().getArticleIdAsInt();
               CWMResources res = mController.getCEWE().getModule(CWMResources.class);
               ArticleProvider artProv = res.getFactory().getArticleProvider();
               List<ArticleCategory> articleCategories = artProv.getArticleCategories(id);
               ArticleCategory specificArticleCategory = getSpecificArticleCategory(articleCategories);

               // Cover, paper and page count are always shown as read-only rows; the editable
               // spinners follow only when the feature flag is on.
               ArticleCover productCover = artProv.getCover(id);
               TextViewWithHint cover = new TextViewWithHint(mContext);
               cover.setHint(R.string.as_timeline_cover);
               cover.setText(ViewCoverResourceProviderPhotobook.getCoverString(productCover));
               baseArea.addView(cover);

               // The papers map links each paper to the article id it produces for this size and
               // cover; the current paper is the one whose id equals the project's article id,
               // compared after unboxing.
               Map<ArticlePaper, Integer> papers = artProv.getPapers(specificArticleCategory, productCover);
               ArticlePaper productPaper = null;
               for (ArticlePaper paper : papers.keySet()) {
                    Integer paperId = papers.get(paper);
                    if (paperId == id) {
                         productPaper = paper;
                         break;
                    }
               }
               TextViewWithHint paper = new TextViewWithHint(mContext);
               paper.setHint(R.string.as_timeline_paper);
               paper.setText(ViewPaperResourceProviderPhotobook.getPaperString(productPaper));
               baseArea.addView(paper);

               TextViewWithHint pages = new TextViewWithHint(mContext);
               pages.setHint(R.string.pb_configurations_pages);
               // The page count comes from the book editor, so it reflects pages added by
               // fixPageCount.
               pages.setText(mBookEditor.getSinglePages() + "");
               baseArea.addView(pages);

               if (ViewManagementConsole.featureChangePhotobookSettingsEnabled()) {
                    // Stored so undo/redo can refresh the product name and release can destroy the
                    // view.
                    viewConfiguration = baseArea;
                    Map<ArticleCover, Integer> covers = artProv.getCovers(specificArticleCategory);
                    List<ArticleCategory> allAcessibleCategoriesFromPhotobook = new ArrayList();
                    ArticleCategory productCategory = null;
                    try {
                         // Collects every distinct non-aspect category across all photobook
                         // articles so the size spinner can offer any available size, not only the
                         // current one.
                         List<Integer> allPhotobooks = artProv.getArticles(ArticleCategory.Photobook);
                         for (int in : allPhotobooks) {
                              articleCategories = artProv.getArticleCategories(in);
                              for (ArticleCategory eachInSize : articleCategories) {
                                   if (isAspectCategory(eachInSize)) {
                                        continue;
                                   }
                                   if (!allAcessibleCategoriesFromPhotobook.contains(eachInSize)) {
                                        allAcessibleCategoriesFromPhotobook.add(eachInSize);
                                   }
                              }
                         }
                         // The loop keeps overwriting, so the current product's category is the
                         // last non-aspect category in its list.
                         articleCategories = artProv.getArticleCategories(id);
                         for (ArticleCategory cat : articleCategories) {
                              if (isAspectCategory(cat)) {
                                   continue;
                              }
                              productCategory = cat;
                         }
                    } catch (EntityNotFoundException e) {
                         // A failed lookup is only logged; the size list may then be partial and
                         // productCategory may stay null.
                         LoggerFactory.getLogger(getClass()).warn("failed to retrieve Category or Paper for " + id, e);
                    }
                    // Paper and cover choices come from the current size category, so these lists
                    // describe the current size rather than whatever size is later selected.
                    List<ArticlePaper> paperList = new ArrayList(papers.keySet());
                    List<ArticleCover> coverList = new ArrayList(covers.keySet());
                    DefaultSpinnerStyleArrayAdapter<ArticlePaper> spaper = new DefaultSpinnerStyleArrayAdapter<ArticlePaper>(
                              mContext, android.R.layout.simple_spinner_item, paperList) {

                         @Override
                         protected String getStringForItem(ArticlePaper paper) {
                              return paper + "";
                         }

                    };
                    DefaultSpinnerStyleArrayAdapter<ArticleCategory> scategory = new DefaultSpinnerStyleArrayAdapter<ArticleCategory>(
                              mContext, android.R.layout.simple_spinner_item, allAcessibleCategoriesFromPhotobook) {

                         @Override
                         protected String getStringForItem(ArticleCategory category) {
                              return category + "";
                         }

                    };
                    mSizesSpinner = new SpinnerWithHint(mContext);
                    mSizesSpinner.setHint(mContext.getString(R.string.size));
                    mSizesSpinner.setAdapter(scategory);
                    // Each spinner starts on the index of the current product's value in its own
                    // list.
                    int indexCategory = allAcessibleCategoriesFromPhotobook.indexOf(productCategory);
                    mSizesSpinner.setSelection(indexCategory);
                    mSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                         @Override
                         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                              ArticlePaper newPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                              ArticleCategory newCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                              ArticleCover newCover = (ArticleCover) mCoverSpinner.getSelectedItem();
                              int newId = getNewArticleId(newPaper, newCategory, newCover);
                              baseArea.calculatePriceWithDifferentArtId(newId);
                         }

                         @Override
                         public void onNothingSelected(AdapterView<?> parent) {

                         }

                    });

                    baseArea.addView(mSizesSpinner);

                    mPapersSpinner = new SpinnerWithHint(mContext);
                    mPapersSpinner.setHint(R.string.nav_assistent_paper);
                    mPapersSpinner.setAdapter(spaper);
                    int indexPaper = paperList.indexOf(productPaper);
                    mPapersSpinner.setSelection(indexPaper);
                    mPapersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                         @Override
                         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                              ArticlePaper newPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                              ArticleCategory newCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                              ArticleCover newCover = (ArticleCover) mCoverSpinner.getSelectedItem();
                              int newId = getNewArticleId(newPaper, newCategory, newCover);
                              baseArea.calculatePriceWithDifferentArtId(newId);
                         }

                         @Override
                         public void onNothingSelected(AdapterView<?> parent) {

                         }

                    });

                    baseArea.addView(mPapersSpinner);

                    DefaultSpinnerStyleArrayAdapter<ArticleCover> scover = new DefaultSpinnerStyleArrayAdapter<ArticleCover>(
                              mContext, android.R.layout.simple_spinner_item, coverList) {

                         @Override
                         protected String getStringForItem(ArticleCover cover) {
                              return cover + "";
                         }

                    };
                    mCoverSpinner = new SpinnerWithHint(mContext);
                    mCoverSpinner.setHint(R.string.nav_assistent_cover);
                    mCoverSpinner.setAdapter(scover);
                    int indexCover = coverList.indexOf(productCover);
                    mCoverSpinner.setSelection(indexCover);
                    mCoverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                         @Override
                         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                              ArticlePaper newPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                              ArticleCategory newCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
                              ArticleCover newCover = (ArticleCover) mCoverSpinner.getSelectedItem();
                              int newId = getNewArticleId(newPaper, newCategory, newCover);
                              baseArea.calculatePriceWithDifferentArtId(newId);
                         }

                         @Override
                         public void onNothingSelected(AdapterView<?> parent) {

                         }

                    });

                    baseArea.addView(mCoverSpinner);
               }

          } catch (Exception e) {
               e.printStackTrace();
          }
     }

     /**
      * True for Quadratic, Portrait, Landscape and Photobook; these are skipped when building size
      * lists, so only the remaining categories act as selectable sizes.
      */
     public static boolean isAspectCategory(ArticleCategory cat) {
          switch (cat) {
               case Quadratic:
               case Portrait:
               case Landscape:
               case Photobook:
                    return true;
               default:
                    return false;
          }
     }

     @Override
     protected void onChangedConfigurations() {
          // Without the feature flag the spinners were never created, so only the base handling
          // runs.
          if (ViewManagementConsole.featureChangePhotobookSettingsEnabled()) {
               ArticlePaper newPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
               ArticleCategory newCategory = (ArticleCategory) mSizesSpinner.getSelectedItem();
               ArticleCover newCover = (ArticleCover) mCoverSpinner.getSelectedItem();
               int newId = getNewArticleId(newPaper, newCategory, newCover);
               // Nothing changes when the selection resolves to the article already in use.
               int currId = getProjectData().getArticleIdAsInt();
               if (newId != currId) {
                    try {
                         ConstructionManualPhotobook newCM = mBookEditor.getResources().getConstructionManualsProvider()
                                  .getConstructionManualPhotobook(newId);
                         ConstructionManualPhotobook currCM = mBookEditor.getResources()
                                  .getConstructionManualsProvider()
                                  .getConstructionManualPhotobook(getProjectData().getArticleIdAsInt());
                         // Pages are compared by cut width divided by cut height; the check is
                         // exact double equality, so 210x297 against 297x210 counts as a different
                         // ratio.
                         double newRatio = (double) newCM.getProduction().getPages().getCutWidth()
                                  / (double) newCM.getProduction().getPages().getCutHeight();
                         double currRatio = (double) currCM.getProduction().getPages().getCutWidth()
                                  / (double) currCM.getProduction().getPages().getCutHeight();
                         boolean isSameRatio = currRatio == newRatio;
                         if (isSameRatio) {
                              // With an equal page ratio the article is switched directly with its
                              // flag set to true, and no explicit repositioning happens here.
                              mBookEditor.changeArticleId(newId, true);
                         } else {
                              // Area positions are captured against the old product's sizes before
                              // the article changes, then content is resized to the new sizes;
                              // swapping these steps would measure with the wrong manual.
                              List<Group> groups = mBookEditor.getGroups(true);

                              for (Group group : groups) {
                                   int height, width;
                                   if (group.getId() == GroupId.Cover) {
                                        height = currCM.getProduction().getCover().getCutHeight();
                                        width = currCM.getProduction().getCover().getBaseWidth();
                                   } else {
                                        height = currCM.getProduction().getPages().getCutHeight();
                                        // Non-cover groups are laid out two page widths side by
                                        // side, hence twice the cut width; the cover uses its base
                                        // width.
                                        width = currCM.getProduction().getPages().getCutWidth() * 2;
                                   }
                                   getPrjEngineCtrl().computeAreaPositions(width, height, group);
                              }

                              // Switched with the flag false because the surrounding loops
                              // reposition and resize the content themselves.
                              mBookEditor.changeArticleId(newId, false);

                              for (Group group : groups) {
                                   int height, width;
                                   if (group.getId() == GroupId.Cover) {
                                        height = newCM.getProduction().getCover().getCutHeight();
                                        width = newCM.getProduction().getCover().getBaseWidth();
                                   } else {
                                        height = newCM.getProduction().getPages().getCutHeight();
                                        width = newCM.getProduction().getPages().getCutWidth() * 2;
                                   }
                                   getPrjEngineCtrl().resizeContentIfNeeded(width, height, group);
                              }
                         }
                    } catch (EntityNotFoundException e) {
                         // A missing construction manual shows an error dialog; the refresh steps
                         // below still run.
                         DefaultFutureManager.showExceptionDialog(mContext, e, null, null, null);
                    }
                    // Redraws, resets zoom and pan, records one undo step for the settings change
                    // and rebuilds bar layouts for the new format.
                    getPrjEngineCtrl().invalidate();
                    getPrjEngineCtrl().resetViewMatrix(true);
                    getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);

                    mBarControllerPhotobook.resetLayouts();
               }
          }
          super.onChangedConfigurations();
     }

     /**
      * Returns the article id for the chosen paper under the chosen size and cover, or -1 when the
      * papers cannot be loaded or no usable match exists. Papers are matched by identity, and the
      * construction manual lookup is there only to confirm a manual exists; if it throws, that
      * candidate is skipped.
      */
     private int getNewArticleId(ArticlePaper newPaper, ArticleCategory newCategory, ArticleCover newCover) {
          CWMResources res = mController.getCEWE().getModule(CWMResources.class);
          ArticleProvider artProv = res.getFactory().getArticleProvider();
          Map<ArticlePaper, Integer> papers = null;
          try {
               papers = artProv.getPapers(newCategory, newCover);
          }
          catch (EntityNotFoundException e) {
               LoggerFactory.getLogger(getClass()).warn("failed to retrieve Papers for " + newCategory, e);
          }
          if (papers != null) {
               for (ArticlePaper eachPaper : papers.keySet()) {
                    if (eachPaper == newPaper) {
                         try {
                              mBookEditor.getResources().getConstructionManualsProvider().getConstructionManualPhotobook(papers.get(eachPaper));
                              return papers.get(eachPaper);
                         }
                         catch (EntityNotFoundException e) {
                         }
                    }
               }
          }
          return -1;
     }


     /**
      * Returns the first listed category among the six size categories checked here, so list order
      * decides ties; null when the article has none of them.
      */
     private ArticleCategory getSpecificArticleCategory(List<ArticleCategory> articleCategories) {
          for (ArticleCategory cat : articleCategories) {
               if (cat == ArticleCategory.A6Across
                         || cat == ArticleCategory.A5Across
                         || cat == ArticleCategory.A4
                         || cat == ArticleCategory.A4Across
                         || cat == ArticleCategory.A4Quadratic
                         || cat == ArticleCategory.XlQuadratic) {
                    return cat;
               }
          }
          return null;
     }

     @Override
     protected boolean showActionbarConfigProduct() {
          // Always shows the product configuration action for photobooks.
          return true;
     }


     @Override
     protected void onClickActionbarConfigProduct() {
          // Saves in the background so the configuration opens on up-to-date project data without
          // blocking the UI thread.
          Forked.fork(() -> {
               try {
                    save(false, CWProject.SafeKind.Auto);
               } catch (InterruptedException | ExecutionException e) {
                    // a failed save still opens the configuration
               } finally {
                    main.run(() -> { // must be on ui thread
                         // mDialogConfig is reset before the base handler runs, after the save has
                         // finished or failed.
                         mDialogConfig = null;
                         super.onClickActionbarConfigProduct();
                    });
               }
          });
     }

     @Override
     protected void onUndoneRedone(HistoryAction act) {
          // Undo or redo can restore an earlier article id, so the canvas, the configuration's
          // product name and bar layouts are all refreshed.
          getPrjEngineCtrl().invalidate();
          if(viewConfiguration!=null) {
               // The document stores its article id as a string, so it is parsed to an int for the
               // configuration view.
               viewConfiguration.updateProductName(Integer.parseInt(mBookEditor.getDocument().getArticleId()));
          }
          mBarControllerPhotobook.resetLayouts();
     }

     @Override
     protected void release() {
          // The configuration view is destroyed only if it was created in the feature branch.
          super.release();
          if(viewConfiguration!=null) {
               viewConfiguration.destroy();
          }
     }

     @Override
     protected void onGrpIdChanged(GroupId grpId) {
          super.onGrpIdChanged(grpId);
          // Open bars are refreshed after the base handles the group change, so they show content
          // for the newly shown group.
          mBarControllerPhotobook.refreshOpenBars();
     }
}
