/*
 * Shows one postcard format as a start-screen tile and handles what follows when the user picks
 * it. initContent returns a ViewTileArticle at once and fills its image, texts and info action in
 * one forked task and its price in another. Picking the tile either opens the template style
 * screen for the format's article, or builds a project from the format's template and opens the
 * editor; a boolean resource decides which. Project creation runs as a submitted task, and its
 * callback restyles the HTML areas on the image and address sides before switching to the postcard
 * UI state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.postcard.ui.task.style.TemplateWorkerPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.projectmanager.Project;

public class ViewTile_PostcardFormat extends AbsViewSelStateTile<SelectionStatePostcard> {

    public ViewTile_PostcardFormat(ViewContext viewContext, SelectionStatePostcard state,
                                   ViewSelStateChoicePage.ListenerSwitchToNextState uiStateSwitcher) {
        super(viewContext, state, uiStateSwitcher);
    }

    @Override
    public View initContent() {
        ViewContext context = getViewContext();
        PostcardFormat format = getState().getFormat();
        // The tile is returned empty so it can be shown immediately, and the forked tasks fill it
        // afterwards.
        ViewTileArticle res = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            res.setImage(format.getImageRes());
            res.setTitle(format.getTitle(context.getContext()));
            res.setSubtitle(format.getSubtitle(context.getContext()));
            // The info button opens the product-info dialog built in showProductInfo.
            res.setInfoAction(() -> showProductInfo());
        });
        // The price lookup runs in a separate task from the image and texts.
        Forked.fork(() -> {
            res.setPrice(
                    format.getPrice(context.getContext(),
                            context.getArticleProvider()));
        });
        return res;
    }

    private void showProductInfo() {
        // The dialog content, including the shipping lookup in setPostcardFormat, is prepared in a
        // forked task. If that task is interrupted, the dialog is not shown.
        Forked.fork(() -> {
            ViewProductInfo_PostcardFormat info = new ViewProductInfo_PostcardFormat(getContext());
            try {
                info.setPostcardFormat(getViewContext(), getState().getFormat());
                info.showAsDialog(getViewContext());
            } catch (InterruptedException e) {
                //ignore
            }
        });
    }

    @Override
    public void switchToNextChoice() {
        ISelectionState next = getState().nextChoice();
        // SelectionStatePostcard.nextChoice always returns null, so this branch is the one taken
        // for postcards. Both branches call the base switch first.
        if (next == null) {
            super.switchToNextChoice();
            // If the flag is true, template selection opens for the format's article id. If it is
            // false, a project is created straight from the format's template id.
            if (getContext().getResources()
                    .getBoolean(R.bool.startscreen_let_user_select_postcard_template)) {
                goToTemplateSelection(getState().getFormat());
            } else {
                goToEditorPostcardEditor(getState().getFormat());
            }
        } else {
            super.switchToNextChoice();
        }
    }

    private void goToTemplateSelection(PostcardFormat format) {
        UIController controller = UIController.getInstance(getViewContext().getContext());
        // The new style state is built lazily by the supplied lambda and receives the format's
        // article id.
        UIStates.setGoingForward(controller, () -> new UIS_Style(controller, "cwpostcard",
                format.getArticleId()));
    }

    private void goToEditorPostcardEditor(PostcardFormat format) {
        UIController controller = UIController.getInstance(getViewContext().getContext());

        ListenableFuture<CWProjectPostcard> projectFuture = createProjectFromSelection(format,
                controller);
        // The restyling in this callback finishes before the state switch, so the editor opens
        // with the postcard text style already applied to each HTML area on both sides.
        projectFuture.addCallback(new PostFutureCallback<CWProjectPostcard>() {
            @Override
            protected void onCompleted(CWProjectPostcard postcard) {
                //Schriftarten + Stil richtig übernehmen
                final ProjectDocument doc = (ProjectDocument) postcard.getModel().get();

                // Only HTML areas are restyled. Areas of other types on the image side stay as the
                // template made them.
                Iterable<Area> iterator = doc.getGroup(GroupId.ImageSide).getSortedAreas();
                for (Area area : iterator) {
                    if (area.getType().equals(AreaType.Html)) {
                        PostcardEditor
                                .applyPostcardStyleText(area.getAbstraction(AreaHtml.class), null);
                    }
                }

                // The address side gets the same pass, reusing the variable for its sorted areas.
                iterator = doc.getGroup(GroupId.AddressSide).getSortedAreas();
                for (Area area : iterator) {
                    if (area.getType().equals(AreaType.Html)) {
                        PostcardEditor
                                .applyPostcardStyleText(area.getAbstraction(AreaHtml.class), null);
                    }
                }

                // Moves forward to the postcard UI state with the finished project.
                ProjectSpecifics
                        .switchToUISPostcard(UIStates.UIDirection.Forward, controller,
                                "open cloned postcard", postcard, true, false);
            }
        });
        // The callback is registered above before the future is handed to the controller's future
        // manager, which prepares and attaches it.
        controller.getFutureManager().prepare(projectFuture).attach();
    }

    public ListenableFuture<CWProjectPostcard> createProjectFromSelection(PostcardFormat format,
                                                                          UIController controller) {
        return GCD.submit("createproject", () -> {
            CWResources factory = controller.getCEWE()
                    .getModule(CWMResources.class).getFactory();
            String templateId = format.getTemplateId();
            // The template is fetched by the format's template id, the lambda imports the
            // resulting Project into the workspace, and get() unwraps the outcome, which is cast
            // to CWProjectPostcard.
            final CWProjectPostcard projectPostcard =
                    (CWProjectPostcard) factory.getTemplateProvider().getTemplate(templateId)
                            .ifOk((Project project) -> controller.getCEWE()
                                    .getModule(AbsCWMWorkspace.class)
                                    .getWorkspace().importProject(project))
                            .get();
            TemplateWorkerPostcard templateWorker = new TemplateWorkerPostcard(controller, true);
            // The template is applied with a new worker and a project name taken from the tile's
            // context.
            projectPostcard.applyTemplate(templateWorker, UtilProject.getProjectName(getContext()));
            CWMAnalytics cwmAnalytics = controller.getCEWE()
                    .getModule(CWMAnalytics.class);
            // The project-creation analytics event is recorded only after the template has been
            // applied, so it receives the finished project.
            cwmAnalytics.getAnalytics().eventCreateProject(
                    controller.getCEWE().getModule(CWMResources.class)
                            .getFactory(), projectPostcard);
            return projectPostcard;
        });
    }
}
