/*
 * Supplies the app's product-specific behaviour to the shared editor framework. It maps an editor
 * class, a project's model-kind string or an article id to the screen that should open, and it
 * builds the artwork drawers and preview engines that render each product kind. Navigation goes
 * through UIStates.setGoing or setGoingForward with a factory lambda, so each target screen is
 * built only when the state machine runs it. The article-id entry point creates and initialises a
 * new workspace project, reports it to analytics, then opens its editor. The remaining methods
 * route project-check dialogs, download a project's dependencies, answer article-support and title
 * queries, and pick the screen shown after an order.
 */
package de.brilaro.cewe.cewefotowelt.ui.task;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.ArtworkDrawerAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.prjcheck.ProjectCheckDialogCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.ArtworkDrawerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.applib.card.ui.task.prjcheck.ProjectCheckDialogCard;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UIS_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render.PPE_CewePostcard;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.ProjectCheckDialogPrints;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentTitlePB;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.ArtworkDrawerWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;
import std.Procedure;
import std.datasource.DataSourcePool;

/**
 * Has no fields, so every method reads what it needs from the controller and its modules at call
 * time. Nothing from one call carries over to the next.
 */
public class ProjectSpecificsFotowelt implements ProjectSpecifics.IProjectSpecifics<UIController> {
  @Override
  public void switchToPhotobookStyleChooser(UIController controller, InfoAssistent assistent) {
    UIStates.setGoingForward(controller,
        () -> new UIS_AssistentStylePB_V2(controller, "switchToPhotobookStyleChooser", assistent,
            Optional.none(), null));
  }


  @Override
  public void switchToUISPhotobookTitle(UIStates.UIDirection direction, UIController controller, InfoAssistent assistent) {
    UIStates.setGoingForward(controller, () -> new UIS_AssistentTitlePB(controller, assistent));
  }

  /**
   * Opens an editor with no project (null is passed for the project), so the editor starts without
   * one. The test is by exact class identity, so a subclass of a listed editor reaches the
   * exception. Calendar and postcard go through this class's own helpers, which add the shopping
   * cart as follow-up screen; postcard is opened with the multi-page view turned off.
   */
  @Override
  public void switchToUIS(UIStates.UIDirection direction, UIController controller, String origin, Class editorClass, boolean isNew, View... viewsToHide) {
    // Checked first because a null class would match no branch and then fail on
    // editorClass.getName() in the final else.
    if (editorClass == null) {
      throw new IllegalArgumentException("editor may not be null");
    }

    if (editorClass == UIS_EditorCalendar.class) {
      switchToUISCalendar(direction, controller, origin, null, isNew, viewsToHide);
    } else if (editorClass == UIS_EditorPoster.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPoster(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorWallDeco.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorWallDeco(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorPhotoscreen.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPhotoscreen(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorPrintCreative.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPrintCreative(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorPostcard.class) {
      switchToUISPostcard(direction, controller, origin, null, isNew, false);
    } else if (editorClass == UIS_EditorAdventCalendar.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorAdventCalendar(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorPhotobook.class) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPhotobook(controller, origin, null, isNew, viewsToHide));
    } else if (editorClass == UIS_EditorCard.class) {
      // The card editor gets a supplier rather than a ready screen, so the shopping cart is built
      // only when the editor asks for it.
      UIStates.setGoing(direction, controller, () -> new UIS_EditorCard(controller, origin, null, isNew, () -> new UIS_Shoppingcart(controller), viewsToHide));
    } else {
      throw new UnsupportedOperationException("Unsupported editor class: " + editorClass.getName());
    }
  }

  @Override
  public void switchToUIS(UIStates.UIDirection direction, UIController controller, String origin, CWProject project, boolean isNew, View... viewsToHide) {
    // Rejects null up front; each branch calls getProjectModelKind() again, so the kind must be
    // non-null for equals not to be called on null.
    Objects.requireNonNull(project);
    if (project.getProjectModelKind().equals("cwpostcard")) {
      switchToUISPostcard(direction, controller, origin, project, isNew, false, viewsToHide);
    } else if (project.getProjectModelKind().equals("cwbook")) {
      switchToUISPhotobook(direction, controller, origin, project, isNew, viewsToHide);
    } else if (project.getProjectModelKind().equals("cwcalendar")) {
      switchToUISCalendar(direction, controller, origin, project, isNew, viewsToHide);
    } else if (project.getProjectModelKind().equals("cwposter")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPoster(controller, origin, project, isNew, viewsToHide));
    } else if (project.getProjectModelKind().equals("cwwalldeco")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorWallDeco(controller, origin, project, isNew, viewsToHide));
    } else if (project.getProjectModelKind().equals("cwprintcreative")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPrintCreative(controller, origin, project, isNew, viewsToHide));
    } else if (project.getProjectModelKind().equals("PHOTO_DESK_XTCI")) {
      UIStates.setGoing(direction, controller, () -> new UIS_XTCIPrintList(controller, (CWProjectAbstractPrints) project));
    } else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")) {
      UIStates.setGoing(direction, controller, () -> new UIS_DFMPrintList(controller, (CWProjectOMSPrints) project));
    } else if (project.getProjectModelKind().equals("cwphotoscreen")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorPhotoscreen(controller, origin, project, isNew, viewsToHide));
    } else if (project.getProjectModelKind().equals("cwcard")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorCard(controller, origin, project, isNew, () -> new UIS_Shoppingcart(controller), viewsToHide));
    } else if (project.getProjectModelKind().equals("cwadventcalendar")) {
      UIStates.setGoing(direction, controller, () -> new UIS_EditorAdventCalendar(controller, origin, project, isNew, viewsToHide));
    } else {
      throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
    }
  }

  @Override
  public IArtworkDrawer createArtworkDrawer(UIController controller, IGraphics graphics, CWProject aProject, GroupId groupId) {
    final IArtworkDrawer r;

    switch (aProject.getProjectModelKind()) {

      // These five kinds share the plain ArtworkDrawer, which needs only the graphics, the
      // resource factory and the reduction.
      case "cwcalendar":
      case "cwposter":
      case "cwpostcard":
      case "cwphotoscreen":
      case "cwprintcreative": {
        final float scaleReduction = 0.4f;
        ArtworkDrawer drawer = new ArtworkDrawer(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), scaleReduction);
        drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        r = drawer;
        break;
      }
      case "cwwalldeco": {
        final float scaleReduction = 0.4f;
        // The wall-deco drawer also gets an editor opened over the project's document, so the
        // model must be present and be a ProjectDocumentWallDeco or the cast fails.
        ArtworkDrawer drawer = new ArtworkDrawerWallDeco(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), scaleReduction, WallDecoEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentWallDeco) aProject.getModel().get())));
        drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        r = drawer;
        break;
      }
      case "cwadventcalendar": {
        final float scaleReduction = .4f;
        // The editor is opened first because the advent-calendar drawer takes it as a constructor
        // argument.
        AdventCalendarEditor editor = AdventCalendarEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentAdventCalendar) aProject.getModel().get()));
        ArtworkDrawerAdventCalendar drawer = new ArtworkDrawerAdventCalendar(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), scaleReduction, editor);
        drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        r = drawer;
        break;
      }
      case "cwcard": {
        final float scaleReduction = .4f;
        // The card drawer takes the card document itself rather than an editor, plus the group id,
        // and casts the project to CWProjectCard.
        ArtworkDrawerCard drawer = new ArtworkDrawerCard(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), scaleReduction, ((CWProjectCard) aProject).getModel().get(), groupId);
        drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        r = drawer;
        break;
      }
      case "cwbook": {
        // BookEditor.edit needs both the document and the CWProjectBook, unlike the other editors,
        // which take only the document.
        BookEditor editor = BookEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentBook) aProject.getModel().get()), ((CWProjectBook) aProject));
        final float scaleReduction = 0.4f;
        ArtworkDrawerPhotobook drawer = new ArtworkDrawerPhotobook(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), editor, scaleReduction);
        // The book drawer receives the group id through a setter after construction, not in its
        // constructor.
        drawer.setGroupId(groupId);
        drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
        r = drawer;
        break;
      }
      default: {
        throw new UnsupportedOperationException("Unsupported project type: " + aProject.getProjectModelKind());

      }
    }
    return r;

  }

  @Override
  public PPE_Cewe createProductPreviewEngine(UIController controller, PRE_Cewe preparatory, CWProject aProject) {

    PRE_Cewe engine = null;
    // A fresh preparatory engine reads images from the project's data-source pool merged with the
    // controller's global VFS pool, and only this fresh engine gets setProject. A passed-in engine
    // is used as given.
    if (preparatory == null) {
      engine = new PRE_Cewe(controller, ImageController.create(AndroidGraphics.getInstance(), DataSourcePool.merge(aProject.getDSPool(), controller.getGlobalVFSPool())), AreaHelper.CreateWithProject(aProject), null);
      engine.setProject(aProject);
    } else {
      engine = preparatory;
    }
    switch (aProject.getProjectModelKind()) {
      // Each case casts the model to its document class, so a kind string that does not match its
      // document type throws ClassCastException.
      case "cwcalendar":
        CalendarEditor editor = CalendarEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentCalendar) aProject.getModel().get()));
        return new PPE_CeweCalendar(controller, engine, aProject, editor);
      case "cwposter":
        PosterEditor pstEditor = PosterEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentPoster) aProject.getModel().get()));
        return new PPE_CewePoster(controller, engine, aProject, pstEditor);
      case "cwbook":
        BookEditor bookEditor = BookEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentBook) aProject.getModel().get()), ((CWProjectBook) aProject));
        return new PPE_CewePhotobook(controller, engine, aProject, bookEditor);
      case "cwwalldeco":
        WallDecoEditor wallDecoEditor = WallDecoEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentWallDeco) aProject.getModel().get()));
        return new PPE_CeweWallDeco(controller, engine, aProject, wallDecoEditor);
      case "cwpostcard":
        PostcardEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentPostcard) aProject.getModel().get()));
        return new PPE_CewePostcard(controller, engine);
      case "cwprintcreative":
        PrintCreativeEditor creativeEditor = PrintCreativeEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentCreativePrint) aProject.getModel().get()));
        return new PPE_CewePrintCreative(controller, engine, aProject, creativeEditor);
      case "cwphotoscreen":
        PhotoscreenEditor photoscreenEditor = PhotoscreenEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentPhotoscreen) aProject.getModel().get()));
        return new PPE_CewePhotoscreen(controller, engine, aProject, photoscreenEditor);
      case "cwadventcalendar":
        AdventCalendarEditor adventCalendarEditor = AdventCalendarEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), ((ProjectDocumentAdventCalendar) aProject.getModel().get()));
        return new PPE_CeweAdventCalendar(controller, engine, aProject, adventCalendarEditor);
      // Only the XTCI print desk has a preview engine here; PHOTO_DESK_OMS, cwcard and any other
      // kind reach the default and throw.
      case "PHOTO_DESK_XTCI":
        return new PPE_CewePrint(controller, engine, aProject);
      default:
        throw new UnsupportedOperationException("Unsupported project type: " + aProject.getProjectModelKind());
    }
  }

  @Override
  public void switchToUIS(UIStates.UIDirection direction, UIController controller, String origin, int articleId, boolean isNew, ModUriAdditionalProjectContent additionalProjectContent, View... viewsToHide) {
    List<ArticleCategory> cats = null;

    // An unknown article id raises EntityNotFoundException, which is only printed; cats stays null
    // and the next step sends the user to the start screen.
    try {
      cats = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleCategories(articleId);
    } catch (EntityNotFoundException e) {
      e.printStackTrace();
    }

    if (cats == null) {   // did not find a category --> go to main menu
      // This overload of setGoing takes the category service class and passes its categories to
      // the factory, as the start screen needs them.
      UIStates.setGoing(direction, controller, ServiceStartScreenCategories.class, categories -> new UIS_MainStart(controller, "User started app by intent and is going to page", categories));
      return;
    }

    for (ArticleCategory cat : cats) {
      if (cat == ArticleCategory.Photobook) {
        // The design style comes from additionalProjectContent when it names one, otherwise from
        // the fixed default id. Preview prefetch failures are only logged, so the book still opens
        // without cached previews. Any other failure while loading the style is rethrown unchecked
        // and aborts the whole switch before a project exists.
        DesignStyleV2 style = null;
        try {
          if (additionalProjectContent == null || additionalProjectContent.getStyle() == null) {
            style = controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle("125105");     // default photobook style 
            try {
              controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews("125105");
            } catch (DLCManager.DLCManagerException | InterruptedException e) {
              // The logger is taken under ServicePrefetchDLC's name, so these errors are filed
              // under that class in the log output.
              org.slf4j.LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
            }
          } else {
            style = controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle(additionalProjectContent.getStyle());

            // pre fetch the page previews into cache
            try {
              controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews(additionalProjectContent.getStyle());
            } catch (DLCManager.DLCManagerException | InterruptedException e) {
              org.slf4j.LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
            }

          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }


        // The project is created with an empty name and Normal status. initEmpty then fills it
        // from the article id and the chosen style; if initEmpty throws, the created project is
        // left in the workspace and the exception propagates.
        CWProjectBook projectBook = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectBook.class, "", DTProjectStatus.ProjectStatus.Normal).get();
        try {
          projectBook.initEmpty(articleId, "testbuch", "Super Urlaub", 26, style);
        } catch (Exception e) {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
        // Analytics is sent only after initEmpty succeeded, because a failure there throws before
        // this line.
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(
            controller.getCEWE().getModule(CWMResources.class).getFactory(), projectBook);
        // Navigation goes through the static helper on ProjectSpecifics rather than this
        // instance's overload, with isNew true.
        ProjectSpecifics.switchToUISPhotobook(direction, controller, "clicking on bastelmenu", projectBook, true);
        return;
      }

      if (cat == ArticleCategory.Photoprint) {
        // Unlike the other branches, this one creates the print project through
        // controller.getWorkspace(). The user lands on photo selection first, with
        // AbsUIS_PrintList as the follow-up screen class and the standard format from the XTCI
        // list. Analytics here is sent after setGoing, not before.
        CWProjectOMSPrints project = controller.getWorkspace().create(CWProjectOMSPrints.class, "Test", DTProjectStatus.ProjectStatus.Normal).get();

        UIStates.setGoing(direction, controller,
            () -> new UIS_Photoselection(controller, "coming from intent", AbsUIS_PrintList.class, project,
                UIS_XTCIPrintList.getStandardFormat(controller.getContext())));
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), project);
        return;
      }
      if (cat == ArticleCategory.Postcards) {
        CWProjectPostcard postcard = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPostcard.class, "", DTProjectStatus.ProjectStatus.Normal).get();
        try {
          // The template path is used only when at least two pages are supplied and both of the
          // first two carry a template. With one page, or a missing back template, an empty
          // postcard is built instead, and pages beyond the second are ignored.
          if (additionalProjectContent != null && additionalProjectContent.getPages() != null && additionalProjectContent.getPages().length >= 2 && additionalProjectContent.getPages()[0].getTemplate() != null && additionalProjectContent.getPages()[1].getTemplate() != null) {
            // The project name is the current date in the device's date format, built by
            // getProjectName.
            postcard.initNew(articleId, getProjectName(controller.getContext()),
                additionalProjectContent.getPages()[0].getTemplate(), additionalProjectContent.getPages()[1].getTemplate(),
                additionalProjectContent.getPages()[0].getBackground(), additionalProjectContent.getPages()[1].getBackground(),
                additionalProjectContent.getPages()[0].getTexts(), additionalProjectContent.getPages()[1].getTexts(),
                additionalProjectContent.getPages()[0].getImages(), additionalProjectContent.getPages()[1].getImages());
          } else {
            postcard.initEmpty(articleId, getProjectName(controller.getContext()), 2, 1);
          }
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), postcard);
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
        ProjectSpecifics.switchToUISPostcard(direction, controller, "clicking on bastelmenu", postcard, true, false);
        return;
      }
      if (cat == ArticleCategory.Calendar) {
        // The calendar start settings are fixed: January, the current year, and no holidays. The
        // locale comes from the setup configuration.
        CalendariumSettings createCalendarSettings = new CalendariumSettings();
        createCalendarSettings.setStartMonth(CalendariumSettings.Month.JANUARY);
        createCalendarSettings.setStartYear(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        createCalendarSettings.setHolidays(false);
        createCalendarSettings.setLocale(controller.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());
        // Fallback design id, used when neither the configuration nor the URI content supplies a
        // calendar style.
        String styleId = "488-CAL11-SF";
        try {
          // Searches all of the article's categories, not just the current one, for the first
          // whose name matches a configured calendar paper size. An exception while reading the
          // configuration is logged as a warning and leaves the fallback id in place.
          for (ArticleCategory category : cats) {
            if (null != getStyle(controller, category)) {
              styleId = getStyle(controller, category);
              Log.i(this.getClass().getSimpleName(), "ModUriCat: " + getStyle(controller, category));
              break;
            }
          }
        } catch (Exception e) {
          Logger log = LoggerFactory.getLogger(ProjectSpecificsFotowelt.class.getName());
          log.warn("failed to find designStyle", e);
        }
        // A style named in the URI content takes precedence over both the configured style and the
        // fallback id.
        if (additionalProjectContent != null && additionalProjectContent.getStyle() != null) {
          createCalendarSettings.setDesignId(additionalProjectContent.getStyle());
        } else {
          createCalendarSettings.setDesignId(styleId);
        }
        CWProjectCalendar calendar = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();
        try {
          // The settings object, with its start month, year, locale and design id, is handed to
          // initEmpty, so all of it must be set before this call.
          calendar.initEmpty(articleId, "calendar", "", createCalendarSettings, true);
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), calendar);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        // Uses this class's own switchToUISCalendar with no views to hide; the editor gets the
        // shopping cart as its follow-up screen.
        switchToUISCalendar(direction, controller, "clicking on bastelmenu", calendar, true);

        return;
      }
      if (cat == ArticleCategory.Poster) {
        // Poster and wall deco are both created in the workspace with the name "poster"; they
        // differ in project class, the name given to initEmpty, and the editor opened.
        CWProjectPoster poster = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPoster.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          poster.initEmpty(articleId, "poster", UtilWDYPPM.Orientation.DEFAULT);
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), poster);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        // The poster editor is opened with isNew true and no views to hide.
        UIStates.setGoing(direction, controller, () -> new UIS_EditorPoster(controller, "clicking on bastelmenu", poster, true));
        return;
      }
      if (cat == ArticleCategory.WallDeco) {
        CWProjectWallDeco poster = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectWallDeco.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          poster.initEmpty(articleId, "wallDeco", UtilWDYPPM.Orientation.DEFAULT);
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), poster);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        UIStates.setGoing(direction, controller, () -> new UIS_EditorWallDeco(controller, "clicking on bastelmenu", poster, true));
        return;
      }
      if (cat == ArticleCategory.PrintCreative) {
        // Creative prints are created with an empty workspace name, and initEmpty here takes only
        // a name, no article id or orientation.
        CWProjectPrintCreative printCreative = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPrintCreative.class, "", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          printCreative.initEmpty("creative");
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), printCreative);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        UIStates.setGoing(direction, controller, () -> new UIS_EditorPrintCreative(controller, "clicking on bastelmenu", printCreative, true));
        return;
      }
      if (cat == ArticleCategory.Photoscreen) {
        CWProjectPhotoscreen photoscreen = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPhotoscreen.class, "", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          photoscreen.initEmpty(articleId, "photoscreen", UtilWDYPPM.Orientation.DEFAULT);
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), photoscreen);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        UIStates.setGoing(direction, controller, () -> new UIS_EditorPhotoscreen(controller, "clicking on bastelmenu", photoscreen, true));
        return;
      }
      if (cat == ArticleCategory.GreetingCard) {
        // Cards use createEmpty, which takes the resource factory in addition to the article id
        // and a name.
        CWProjectCard card = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCard.class, "", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          card.createEmpty(controller.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory(),
              articleId, "greetingCard");
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(
              controller.getCEWE().getModule(CWMResources.class).getFactory(), card);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        // The card editor gets a supplier that builds the shopping cart as its follow-up screen.
        UIStates.setGoing(direction, controller, () -> new UIS_EditorCard(controller, "clicking on bastelmenu", card, true, () -> new UIS_Shoppingcart(controller)));
        return;
      }
      if (cat == ArticleCategory.AdventCalendar) {
        CWProjectAdventCalendar adventCalendar = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectAdventCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();

        try {
          // Advent calendars are initialised like posters, with the default orientation from
          // UtilWDYPPM.
          adventCalendar.initEmpty(articleId, "advent calendar", UtilWDYPPM.Orientation.DEFAULT);
          controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(controller.getCEWE().getModule(CWMResources.class).getFactory(), adventCalendar);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        UIStates.setGoing(direction, controller, () -> new UIS_EditorAdventCalendar(controller, "clicking on bastelmenu", adventCalendar, true));
        return;
      }

    }
  }

  @Override
  public void switchToUISPostcard(UIStates.UIDirection direction, UIController controller, String origin, CWProject project, boolean isNew, boolean viewMultiPageProjectView, View... viewsToHide) {
    UIStates.setGoing(direction, controller, () -> new UIS_EditorPostcard(controller, origin, project, isNew, p -> new UIS_Shoppingcart(controller), viewMultiPageProjectView, viewsToHide));
  }

  @Override
  public void switchToUISCalendar(UIStates.UIDirection direction, UIController controller, String origin, CWProject project, boolean isNew, View... viewsToHide) {
    UIStates.setGoing(direction, controller, () -> new UIS_EditorCalendar(controller, origin, project, isNew, p -> new UIS_Shoppingcart(controller), viewsToHide));
  }

  @Override
  public void switchToUISPrintList(UIStates.UIDirection direction, UIController controller, String origin, @NotNull CWProject project, boolean isShowingSliderForProjectUpgrade, boolean projectUpgradedSuccessfully, String projectNameToUpgradeTo, View... viewsToHide) {
    Objects.requireNonNull(project);
    if (project.getProjectModelKind().equals("PHOTO_DESK_XTCI")) {
      UIStates.setGoing(direction, controller, () -> {
        UIS_XTCIPrintList uisXTCIPrintList = new UIS_XTCIPrintList(controller, (CWProjectAbstractPrints) project);
        uisXTCIPrintList.enableSnackBar(projectUpgradedSuccessfully, projectNameToUpgradeTo);
        return uisXTCIPrintList;
      });
    } else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")) {
      UIStates.setGoing(direction, controller, () -> {
        UIS_DFMPrintList uisdfmPrintList = new UIS_DFMPrintList(controller, (CWProjectOMSPrints) project);
        uisdfmPrintList.enableSnackBar(projectUpgradedSuccessfully, projectNameToUpgradeTo);
        return uisdfmPrintList;
      });
    } else {
      throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
    }
  }

  /**
   * Formats the current date with the context's date format, which follows the user's locale and
   * date setting, and inserts it into the sc_created_at string resource. The result depends on the
   * day and the locale of the call.
   */
  protected final String getProjectName(Context context) {
    java.text.DateFormat format = DateFormat.getDateFormat(context);
    Date now = new Date();
    String date = format.format(now);
    return context.getString(R.string.sc_created_at, date);
  }

  @Override
  public void switchToUISPhotobook(UIStates.UIDirection direction, UIController controller, String origin, CWProject project, boolean isNew, View... viewsToHide) {
    UIStates.setGoing(direction, controller, () -> new UIS_EditorPhotobook(controller, origin, project, isNew, viewsToHide));
  }

  @Override
  public void showProjectIssues(UIController controller, CWProject project, List<Issue> issues, Procedure<List<Issue>> toDo, Runnable done, Runnable failed) {
    if (project instanceof CWProjectCalendar) {
      ProjectCheckDialogCalendar.showIssues(controller, project, issues, toDo, done, failed);
    } else if (project instanceof CWProjectCard) {
      ProjectCheckDialogCard.showIssues(controller, project, issues, toDo, done, failed);
    } else if (project instanceof CWProjectPPM) {
      ProjectCheckDialogPPM.showIssues(controller, project, issues, toDo, done, failed);
    } else if (project instanceof CWProjectAbstractPrints) {
      ProjectCheckDialogPrints.showIssues(controller, project, issues, toDo, done, failed);
    } else {
      throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
    }
  }

  @Override
  public void switchToUISStart(UIStates.UIDirection direction, UIController controller) {
    switchToUISStart(direction, controller, "creating start screen");
  }

  @Override
  public void switchToUISStart(UIStates.UIDirection direction, UIController controller, String origin) {
    UIStates.setGoing(direction, controller, ServiceStartScreenCategories.class, categories -> new UIS_MainStart(controller, origin, categories));
  }

  @Override
  public void switchToUISFulfillment(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller, String origin, CartOrderpartsCalculations cartOrderpartsCalculations) {
    // The fulfillment screen is built through the UIS_Fulfillment.order factory from the cart
    // calculations.
    UIStates.setGoing(direction, controller, () -> UIS_Fulfillment.order(controller, cartOrderpartsCalculations));
  }

  /**
   * Decides, inside a waiting dialog's runnable, whether the finished purchase belongs to an
   * instant-print (DFM) order. Only the first order-info entry carrying a DFM access code is
   * handled: the last updated local DFM order is fetched, checked against that entry's project
   * ids, and updated. If such an order was found, the sticky-code screen opens; otherwise the
   * general order-success screen opens.
   */
  public static void switchToOrderSuccess(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller, String origin, XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderMap, String articleNumbers, List<String> adSelectorCode) {
    // Creates a WaitingDialog
    WaitingDialog.forRunnable(controller.getContext(), false,
        null,
        () -> {
          DfmOrder order = null;
          for (DTOrderInformation.CWOrderInfomation cwOrderInfomation : orderMap.keySet()) {
            if (cwOrderInfomation.getDFMAccessCode() != null) {
              order = DfmOrderManager.getLastUpdated(controller.getContext());
              // The local DFM order must belong to this order entry; if its project id is not
              // among the entry's ids, the runnable throws rather than tag an unrelated order.
              if (!orderMap.get(cwOrderInfomation).contains(order.getProjectId())) {
                throw new IllegalStateException("found unexpected order in order-queue");
              }
              // A final copy is needed because order is reassigned and the update lambda may only
              // capture effectively final variables.
              final DfmOrder order1 = order;
              // The update marks the order sticky and stores the access code and the server order
              // id. paid is only ever set to true here, never back to false.
              DfmOrderManager.updateOrder(controller.getContext(), order, () -> {
                order1.setIsSticky(true);
                order1.setAccessCode(cwOrderInfomation.getDFMAccessCode());
                order1.setXtciOrderId(cwOrderInfomation.getOrderId());
                if (cwOrderInfomation.isPaid()) {
                  order1.setPaid(true);
                }
              });
              // Stops after the first DFM entry, so later entries never replace the order handled
              // here.
              break;
            }
          }
          // A non-null order means a DFM entry was found and updated above.
          if (order != null) {
            boolean paid = order.isPaid();
            controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().load(order.getProjectId()); // ensure that the project exist
            final DfmOrder order1 = order;
            // Each screen change is posted through main.run instead of being called directly from
            // the runnable.
            main.run(() -> UIStates.setGoing(direction, controller, () -> new UIS_DfmStickyCode(controller, order1)));
          } else {
            main.run(() -> {
            UIStates.setGoing(direction, controller, () -> {
              UIS_OrderSuccess uisOrderSuccess = new UIS_OrderSuccess
                  (controller, origin, result, orderMap, articleNumbers, adSelectorCode, direction == UIStates.UIDirection.Backward);
              return uisOrderSuccess;
            });
          });
          }
        });
  }

  @Override
  public void switchToUISOrderSuccess(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller, String origin, XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderMap, String articleNumbers, List<String> adSelectorCode) {
    switchToOrderSuccess(direction, controller, origin, result, orderMap, articleNumbers, adSelectorCode);
  }

  @Override
  public void switchToUISPriceList(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller, String origin, List<PriceListCategories> categories, ArticleCategory currentCategory, CWProject project) {
    // All arguments, including the current category and project, go straight to the price-list
    // screen.
    UIStates.setGoing(direction, controller, () -> new UIS_PriceList(controller, origin, categories, currentCategory, project));
  }

  @Override
  public void switchToUISDevelopment(UIStates.UIDirection direction, UIController controller) {
    UIStates.setGoing(direction, controller, () -> new UIS_Development(controller));
  }

  @Override
  public void switchToUISMyAccount(UIStates.UIDirection direction, UIController controller) {
    UIStates.setGoing(direction, controller, () -> new UIS_MyAccount(controller, "going to my account"));
  }

  /**
   * Returns the id of the first style in the first photo-calendar style group whose paper-size
   * string equals the category's enum name; for example, a category named X matches a group whose
   * getSizePaper() is "X". Returns null if no group matches. A matching group with an empty style
   * list makes get(0) throw, which the calendar branch catches and logs.
   */
  protected String getStyle(UIController controller, ArticleCategory c) throws Exception {
    for (StyleCalendar styleCalendar : controller.decodeMPSAssistentConfiguration().getPhotoCalendar().getStyles()) {
      if (styleCalendar.getSizePaper().equals(c.name())) {
        Item style = styleCalendar.getStyles().get(0);
        return style.getId();
      }
    }
    return null;
  }


  @Override
  public void downloadRequisites(UIController controller, CWProject P) throws Exception {
    UtilDependencies.downloadProjectIndexDepdendencies(controller, P.getId());
    if (P.getModel().isPresent()) {
      if (P instanceof CWProjectCard) {
        Utils.downloadRequirements(controller, (ProjectDocumentCard) P.getModel().get());
      } else if (P instanceof CWProjectBook) {
        final ProjectDocumentBook projectDocumentPhotobook = (ProjectDocumentBook) P.getModel().get();
        if (projectDocumentPhotobook.getDesignStyle() != null) {
          UtilPhotobook.downloadRequirements(controller, projectDocumentPhotobook.getDesignStyle());
        }
      } else if (P instanceof CWProjectCalendar) {
        UtilCalenderDependencies.downloadCalendarDependencies(controller, (CWProjectCalendar) P);
      }

    }
  }

  @Override
  public boolean isArticleSupported(Context context, int articleId, boolean considerSpecialOfferDLC) {
    Set<ArticleCategory> categories = UtilArticles.getArticleCategories(context, articleId);

    if (categories.contains(ArticleCategory.Photoprint)) {
      return UtilXtciPrintArticles.isSupportedPrintArticle(context, articleId, considerSpecialOfferDLC);
    }
    if (categories.contains(ArticleCategory.PrintCreative)) {
      return UtilCreativePrintArticles.isSupportedPrintArticle(context, articleId, considerSpecialOfferDLC);
    }
    if (categories.contains(ArticleCategory.InstantPrint)) {
      return UtilPrintTypes.getSupportedDfmPrintArticles(context).contains(articleId);
    }
    return UtilArticles.getArticleProvider(context).hasArticle(articleId);

  }

  @Override
  public List<Integer> getSupportedArticles(Context context, ArticleCategory... requiredCategories) {
    List<Integer> articles;
    if (Arrays.contains(requiredCategories, ArticleCategory.Photoprint)) {
      articles = UtilXtciPrintArticles.getSupportedPrintArticles(context);
    }
    else if (Arrays.contains(requiredCategories, ArticleCategory.InstantPrint)) {
      articles = UtilPrintTypes.getSupportedDfmPrintArticles(context);
    }
    else if (Arrays.contains(requiredCategories, ArticleCategory.PrintCreative)) {
      articles = UtilCreativePrintArticles.getSupportedPrintArticles(context);
    }
    else {
      articles = UtilArticles.getArticles(context, requiredCategories);
    }
    return articles;
  }

  @Override
  public String getArticleTitle(Context context, int articleId) {
    final Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
    if(articleCategories.contains(ArticleCategory.PrintSimple)) {
      final PrintType type = PrintType.fromArticleId(context, articleId);
      return UtilPrintInfo.getProductName(context, type);
    }
    else {
      return UtilArticles.getEditorName(context, articleId);
    }
  }

  @Override
  public boolean convertToSupportedArticles(Context context, CWProject project) {
    if(project == null || context == null)
      return false;

    if(project.getModel().get() instanceof ProjectDocumentCreativePrint) {
      return UtilCreativePrintArticles.convertToSupportedArticles(context, project);
    }
    if(project instanceof CWProjectXTCIPrints) {
      return UtilXtciPrintArticles.convertToSupportedArticles(context, project);
    }

    return false;
  }
}
