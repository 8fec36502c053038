/*
 * Static entry point that forwards each call, with its arguments unchanged and in the same order,
 * to one IProjectSpecifics implementation installed through setInstance. Shared editor code such
 * as AbsUIS_Editor.order can therefore show issues or switch screens without knowing the
 * app-specific implementation. The holder is a single static field with no synchronization or null
 * check, so setInstance must run before any other static method; until then each call throws
 * NullPointerException. The interface is generic in the controller type, while the static methods
 * accept a raw UIController and call through the raw stored type.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Procedure;

/**
 * Holds no state besides the installed implementation, and all its methods are static.
 */
public class ProjectSpecifics {

    /**
     * Contract an app supplies for article support, screen switching, issue display, render
     * engines and requisite downloads. UICtrl lets an implementation receive its own controller
     * type, though several methods fix the parameter to a raw UIController instead.
     */
    public interface IProjectSpecifics<UICtrl extends UIController> {
        /**
         * The static wrapper passes its advanced argument as b.
         */
        boolean isArticleSupported(Context context, int articleId, boolean b);

        /**
         * Categories arrive as a varargs array, which may be empty when the caller names none.
         */
        List<Integer> getSupportedArticles(Context context, ArticleCategory... categories);

        boolean convertToSupportedArticles(Context context, CWProject cwproject);

        String getArticleTitle(Context context, int articleId);

        void switchToPhotobookStyleChooser(UICtrl controller, InfoAssistent infoHolder);

        /**
         * The three switchToUIS overloads differ by what selects the target: an int article id
         * with additional mod-URI content, an existing CWProject, or a Class.
         */
        void switchToUIS(UIStates.UIDirection directionDepending,
                         UICtrl controller, String name,
                         int selArticle, boolean content, ModUriAdditionalProjectContent addData,
                         View... actionViews);

        void switchToUIS(UIStates.UIDirection directionDepending,
                         UICtrl controller, String name,
                         CWProject cwproject, boolean content,
                         View... actionViews);

        void switchToUISPostcard(UIStates.UIDirection directionDepending,
                                 UICtrl controller, String name,
                                 CWProject cwproject, boolean content, boolean useStartUri,
                                 View... actionViews);

        void switchToUISPhotobook(UIStates.UIDirection directionDepending,
                                  UICtrl controller, String name,
                                  CWProject cwproject, boolean content,
                                  View... actionViews);

        void switchToUIS(UIStates.UIDirection directionDepending,
                         UICtrl controller, String name,
                         Class cewemobile, boolean content,
                         View... actionViews);

        void switchToUISPrintList(UIStates.UIDirection directionDepending, UICtrl controller,
                                  String name, CWProject cwproject, boolean stored,
                                  boolean mailSelf, String productId,
                                  View... actionViews);

        void switchToUISCalendar(UIStates.UIDirection directionDepending, UICtrl controller,
                                 String name, CWProject cwproject, boolean discardChangesOnBack,
                                 View... actionViews);

        /**
         * Used by AbsUIS_Editor.order. onIssuesAction receives issues for handling, onOk leads the
         * editor to mark the check ok and call onCheckSuccess, and onCancel leads it to mark the
         * check not ok and call onCheckCancel.
         */
        void showProjectIssues(UICtrl controller, CWProject project, List<Issue> issues,
                               Procedure<List<Issue>> onIssuesAction, Runnable onOk,
                               Runnable onCancel);

        IArtworkDrawer createArtworkDrawer(UICtrl controller, IGraphics graphics,
                                           CWProject cwp, GroupId gid);

        PPE_Cewe createProductPreviewEngine(UICtrl controller, PRE_Cewe productRenderEngine,
                                            CWProject cwproject);

        void switchToUISStart(UIStates.UIDirection directionDepending,
                              UICtrl controller,
                              String applicationtag);

        void switchToUISStart(UIStates.UIDirection directionDepending,
                              UICtrl controller);

        /**
         * This switch, like the order-success and price-list ones, takes a raw UIController rather
         * than UICtrl.
         */
        void switchToUISFulfillment(UIStates.UIDirection directionDepending,
                                    UIController controller,
                                    String applicationtag,
                                    CartOrderpartsCalculations cartholder);

        void switchToUISOrderSuccess(UIStates.UIDirection directionDepending,
                                     UIController controller,
                                     String applicationtag,
                                     XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                     Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInfo,
                                     String orderId, List<String> productNumbersToDeliveryDate);

        void switchToUISPriceList(UIStates.UIDirection directionDepending,
                                  UIController controller,
                                  String applicationtag,
                                  List<PriceListCategories> priceCategories,
                                  ArticleCategory articleCategory,
                                  CWProject cwproject);

        void switchToUISDevelopment(UIStates.UIDirection directionDepending,
                                    UICtrl controller);

        void switchToUISMyAccount(UIStates.UIDirection directionDepending,
                                  UICtrl controller);

        /**
         * Declares throws Exception, which the static downloadRequirements passes on to its
         * caller.
         */
        void downloadRequisites(UICtrl controller, CWProject cwproject) throws Exception;

        void switchToUISPhotobookTitle(UIStates.UIDirection directionDepending,
                                       UICtrl controller, InfoAssistent infoHolder);
    }

    /**
     * Delegates straight to the installed instance and returns its answer as is; like every
     * wrapper here it throws NullPointerException if setInstance has not been called.
     */
    public static boolean isArticleSupported(Context context, int articleId, boolean advanced) {
        return sInstance.isArticleSupported(context, articleId, advanced);
    }

    /**
     * The varargs array is forwarded as is, not copied.
     */
    public static List<Integer> getSupportedArticles(
            Context context,
            ArticleCategory... categories) {
        return sInstance.getSupportedArticles(context, categories);
    }

    public static boolean convertToSupportedArticles(Context context, CWProject cwproject) {
        return sInstance.convertToSupportedArticles(context, cwproject);
    }

    public static String getArticleTitle(Context context, int articleId) {
        return sInstance.getArticleTitle(context, articleId);
    }

    /**
     * Because sInstance is a raw type, any UIController is accepted here regardless of the
     * controller type the implementation was written for.
     */
    public static void switchToPhotobookStyleChooser(UIController controller, InfoAssistent infoHolder) {
        sInstance.switchToPhotobookStyleChooser(controller, infoHolder);
    }

    /**
     * Overload selected by an int article id plus the additional project content from the mod URI.
     */
    public static void switchToUIS(UIStates.UIDirection directionDepending,
                                   UIController controller, String name,
                                   int selArticle, boolean content,
                                   ModUriAdditionalProjectContent addData,
                                   View... actionViews) {
        sInstance.switchToUIS(directionDepending, controller, name, selArticle, content, addData, actionViews);
    }

    /**
     * Overload for an existing project; the Class-based overload below has the same shape with a
     * Class in place of the project.
     */
    public static void switchToUIS(UIStates.UIDirection directionDepending,
                                   UIController controller, String name,
                                   CWProject cwproject, boolean content,
                                   View... actionViews) {
        sInstance.switchToUIS(directionDepending, controller, name, cwproject, content, actionViews);
    }

    /**
     * Compared with the project overload of switchToUIS, this adds the useStartUri flag.
     */
    public static void switchToUISPostcard(UIStates.UIDirection directionDepending,
                                           UIController controller, String name,
                                           CWProject cwproject, boolean content, boolean useStartUri,
                                           View... actionViews) {
        sInstance.switchToUISPostcard(directionDepending, controller, name, cwproject, content, useStartUri, actionViews);
    }

    public static void switchToUISPhotobook(UIStates.UIDirection directionDepending,
                                            UIController controller, String name,
                                            CWProject cwproject, boolean content,
                                            View... actionViews) {
        sInstance.switchToUISPhotobook(directionDepending, controller, name, cwproject, content, actionViews);
    }

    public static void switchToUIS(UIStates.UIDirection directionDepending,
                                   UIController controller, String name,
                                   Class cewemobile, boolean content,
                                   View... actionViews) {
        sInstance.switchToUIS(directionDepending, controller, name, cewemobile, content, actionViews);
    }

    /**
     * Forwards stored, mailSelf and productId unchanged, together with the action views.
     */
    public static void switchToUISPrintList(UIStates.UIDirection directionDepending,
                                            UIController controller, String name,
                                            CWProject cwproject, boolean stored,
                                            boolean mailSelf, String productId, View... actionViews) {
        sInstance.switchToUISPrintList(directionDepending, controller, name, cwproject, stored, mailSelf, productId, actionViews);
    }

    /**
     * The method returns nothing, so outcomes reach the caller only through the three callbacks.
     */
    public static void showProjectIssues(UIController controller, CWProject project,
                                         List<Issue> issues,
                                         Procedure<List<Issue>> onIssuesAction, Runnable onOk, Runnable onCancel) {
        sInstance.showProjectIssues(controller, project, issues, onIssuesAction, onOk, onCancel);
    }

    /**
     * Returns whatever drawer the implementation creates; nothing is cached here.
     */
    public static IArtworkDrawer createArtworkDrawer(UIController controller, IGraphics graphics,
                                                     CWProject cwp, GroupId gid) {
        return sInstance.createArtworkDrawer(controller, graphics, cwp, gid);
    }

    /**
     * Returns the implementation's engine unchanged, so each call may yield a new object.
     */
    public static PPE_Cewe createProductPreviewEngine(UIController controller,
                                                      PRE_Cewe productRenderEngine,
                                                      CWProject cwproject) {
        return sInstance.createProductPreviewEngine(controller, productRenderEngine, cwproject);
    }

    /**
     * The two start-screen overloads differ only in whether an application tag is passed.
     */
    public static void switchToUISStart(UIStates.UIDirection directionDepending,
                                        UIController controller,
                                        String applicationtag) {
        sInstance.switchToUISStart(directionDepending, controller, applicationtag);
    }

    public static void switchToUISStart(UIStates.UIDirection directionDepending,
                                        UIController controller) {
        sInstance.switchToUISStart(directionDepending, controller);
    }

    public static void switchToUISFulfillment(UIStates.UIDirection directionDepending,
                                              UIController controller,
                                              String applicationtag,
                                              CartOrderpartsCalculations cartholder) {
        sInstance.switchToUISFulfillment(directionDepending, controller, applicationtag, cartholder);
    }

    /**
     * The order information map and the product number list are passed as references, so the
     * implementation sees the caller's collections.
     */
    public static void switchToUISOrderSuccess(UIStates.UIDirection directionDepending,
                                               UIController controller,
                                               String applicationtag,
                                               XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                               Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInfo,
                                               String orderId, List<String> productNumbersToDeliveryDate) {
        sInstance.switchToUISOrderSuccess(directionDepending, controller, applicationtag, purchaseResult,
                orderInfo, orderId, productNumbersToDeliveryDate);
    }

    public static void switchToUISPriceList(UIStates.UIDirection directionDepending,
                                            UIController controller,
                                            String applicationtag,
                                            List<PriceListCategories> priceCategories,
                                            ArticleCategory articleCategory,
                                            CWProject cwproject) {
        sInstance.switchToUISPriceList(directionDepending, controller, applicationtag, priceCategories,
                articleCategory, cwproject);
    }

    public static void switchToUISDevelopment(UIStates.UIDirection directionDepending,
                                              UIController controller) {
        sInstance.switchToUISDevelopment(directionDepending, controller);
    }

    public static void switchToUISMyAccount(UIStates.UIDirection directionDepending,
                                            UIController controller) {
        sInstance.switchToUISMyAccount(directionDepending, controller);
    }

    /**
     * Named downloadRequirements but delegates to the interface's downloadRequisites; any
     * exception from it propagates.
     */
    public static void downloadRequirements(UIController controller, CWProject cwproject) throws Exception {
        sInstance.downloadRequisites(controller, cwproject);
    }

    public static void switchToUISPhotobookTitle(UIStates.UIDirection directionDepending,
                                                 UIController controller, InfoAssistent infoHolder) {
        sInstance.switchToUISPhotobookTitle(directionDepending, controller, infoHolder);
    }

    /**
     * Replaces any earlier implementation. The parameter shadows the field, hence the qualified
     * ProjectSpecifics.sInstance assignment.
     */
    public static void setInstance(IProjectSpecifics sInstance) {
        ProjectSpecifics.sInstance = sInstance;
    }

    /**
     * Single process-wide implementation. It is null until setInstance runs and is written without
     * synchronization, so it has to be set before other threads call in.
     */
    private static IProjectSpecifics sInstance;

}
