/*
 * Static helpers for the greeting card screens: price strings for a blank card and for a card with
 * design content, navigation to the design chooser, and background prefetching of design
 * categories. Prices come from the ArticleProvider; the design-content price is the article base
 * price plus the cheapest matching add-on found across the category's price classes.
 * goToDesignChooser hands the UIController a builder for the chooser screen, whose
 * createProjectWithDesign callback creates a card project from the picked design.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.ViewDesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import std.Result;
import std.datasource.DSErr;

public class UtilCard
{
    /**
     * A card counts as folded unless its article categories include Unfold; an unknown article id
     * gives false.
     */
    private static boolean isFoldedCard(ViewContext v, int articleId)
    {
        try
        {
            return !v.getArticleProvider().getArticleCategories(articleId).contains(ArticleCategory.Unfold);
        }
        catch(EntityNotFoundException e)
        {
            return false;
        }
    }

    public static String getBlankCardPrice(ViewContext v, int articleId)
    {
        return UtilProductInfo.getPrice(articleId, true, v.getContext(), v.getArticleProvider(), true);
    }

    /**
     * Returns the formatted price of the card plus its cheapest design-content add-on, or an empty
     * string when no add-on matches or an entity is not found.
     */
    public static String getDesignCategoryAddonPrice(ViewContext v, final DesignCategory designCategory, int cardId)
    {
        ArticleProvider provider = v.getArticleProvider();

        try
        {
            Money cheapestAddon = null;

            // Each price class is matched separately, and the cheapest price among the matches is
            // kept.
            for(Integer addonClass : designCategory.getPriceClasses())
            {
                // Reset per price class so a match from an earlier class is not reused.
                Integer matchinAddonId = null;

                for(AddOn addOn : provider.getAddOnsByArticle(cardId, AddonCategory.DesignContent))
                {
                    // Add-on product classes are strings, so the integer class is compared by its
                    // decimal text: class 3 matches product class "3".
                    if((addonClass + "").equals(addOn.getProductClass()))
                    {
                        // An add-on qualifies only if one of its linked articles is this card.
                        for(IDObject linkedArticle : addOn.getLinkedArticles().getLinkedArticles())
                        {
                            if(linkedArticle.getId() == cardId)
                            {
                                matchinAddonId = addOn.getId();
                            }
                        }
                    }

                    // Stops at the first add-on of this class that is linked to the card.
                    if(matchinAddonId != null) break;
                }

                if(matchinAddonId != null)
                {
                    // Price for one card with one add-on, using the delivery type returned by
                    // UtilDelivery for this card.
                    Money newAddon = provider.getAddonPrice(
                            cardId, 1,
                            matchinAddonId, 1,
                            UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider, cardId));

                    // Only the numeric values are compared; example: two classes yielding add-ons
                    // of 1.50 and 0.99 leave 0.99 as the cheapest.
                    if(cheapestAddon == null || newAddon.getValue() < cheapestAddon.getValue())
                    {
                        cheapestAddon = newAddon;
                    }
                }
            }

            if(cheapestAddon != null)
            {
                // Example: a base price of 2.49 plus a cheapest add-on of 0.99 gives a sum of
                // 3.48, formatted with the first asterisk level.
                Money sum = provider.getArticleBasePrice(cardId).add(cheapestAddon);
                return Formatter.formatMoneyOf(
                        v.getContext(),
                        sum,
                        Asterisks.LEVEL_ONE,
                        false,
                        true);
            }
        }
        catch(EntityNotFoundException e)
        {
            // Any missing entity aborts the whole lookup, and the method falls through to the
            // empty string.
            e.printStackTrace();
        }

        return "";
    }

    public static void goToDesignChooser(Context c, final DesignCategory category, final int articleId)
    {
        // Does not open the screen itself; it passes setGoingForward a lambda that builds the
        // chooser for this category and article when the controller invokes it.
        final UIController controller = (UIController) UIController.getInstance(c);

        // Article provider and download manager are read once here and captured by the lambda and
        // the callback.
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();

        final ArticleProvider articleProvider = resources.getArticleProvider();
        final DLCManager dlcManager = resources.getDlcManager();

        controller.setGoingForward(() ->
                new UIS_DesignChooser<>(controller,
                        "coming from ScreenGreetingCards to " + "UIS_DesignChooser",
                        category,
                        articleId,
                        articleProvider,
                        dlcManager,
                        false,
                        new ViewDesignChooser.IProjectDataProvider()
                        {
                            @Override
                            public Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDef)
                            {
                                // Creates a new card project in the workspace first; if that
                                // fails, its error is returned unchanged and no design is applied.
                                Result<CWProjectCard, DSErr> result = controller.getCEWE()
                                        .getModule
                                                (CWMWorkspace.class).getWorkspace()
                                        .create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);

                                if(result.isOk())
                                {
                                    CWProjectCard project = result.get();

                                    try
                                    {
                                        CWResourcesFactory factory = controller.getCEWE().getModule
                                                (CWMResources
                                                        .class).getFactory();

                                        Design d = new Design(factory, designDef);

                                        // Waits for every font the design requires before building
                                        // the project, blocking the calling thread until each one
                                        // is ensured.
                                        for(String requiredFont : d.getRequiredFonts())
                                        {
                                            dlcManager.ensureFont(requiredFont).await();
                                        }

                                        // Fills the new project with the chosen article and
                                        // design; the project name comes from UtilProject for the
                                        // given context.
                                        project.createWithDesign(
                                                factory,
                                                articleId,
                                                UtilProject.getProjectName(c),
                                                d);

                                        final CWMAnalytics module = controller.getCEWE().getModule(CWMAnalytics.class);

                                        // Analytics records the creation only after
                                        // createWithDesign has returned without throwing.
                                        module.getAnalytics().eventCreateProject(factory, (CWProject) result.get());

                                        return Result.ok(project);
                                    }
                                    catch(Exception e)
                                    {
                                        // Any exception during font loading, design construction,
                                        // project creation or analytics is turned into an error
                                        // result via DSErr.auto.
                                        e.printStackTrace();
                                        return Result.err(DSErr.auto(e));
                                    }

                                }
                                else
                                {
                                    return Result.err(result.getErr());
                                }
                            }
                        }));
    }

    /**
     * Loads the design categories for every card format config whose article exists, on a forked
     * thread so the caller returns at once.
     */
    public static void prefetchDesignCategories(Context c)
    {
        try
        {
            final UIController controller = (UIController) UIController.getInstance(c);

            ArticleProvider articleProvider =
                    controller.getCEWE().getModule(CWMResources.class)
                            .getFactory()
                            .getArticleProvider();

            Forked.fork(() ->
            {
                for(CardFormat.Config f : CardFormat.Config.values())
                {
                    final int articleId = f.mArticleId;

                    // Configs whose article the provider does not have are skipped.
                    if(!articleProvider.hasArticle(articleId)) continue;

                    try
                    {
                        UtilDesignCategories.getDesignCategories(controller, articleId);
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt stops the remaining prefetches instead of moving on to the
                        // next config.
                        break;
                    }
                }
            });
        }
        catch(RuntimeException e)
        {
            // Runtime failures while looking up the controller or provider, or while forking, are
            // logged and not rethrown.
            Log.e(UtilCard.class, e);
        }
    }
}
