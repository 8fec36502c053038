/*
 * Developer utilities for photobook articles: a design-style checker, a price calculator and a
 * style download helper. The checker looks up test styles per article in the online-assets data
 * source, or takes style ids directly. For each article and style it downloads the style's
 * dependencies and checks its fonts. It then builds a throwaway hidden book project and probes
 * every group and bleed plane for text rules and for layouts with one to nine images. Every
 * finding is collected as a text line and written to a file on external storage.
 * computeArticlePrice adds the per-step page add-on price to an article's base price.
 */
package de.brilaro.cewe.applib_book.utils;

import android.os.Environment;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;

public class UtilPhotobook {

    /**
     * Article ids checked by default: testAllStyles iterates them, and testDesignStyles falls back
     * to them when passed a null id array.
     */
    public static int[] sDesignStyleTestBooks = {
            8581,
            9221,
            9141
    };

    /**
     * For each default test article this lists the design styles of every design category and
     * keeps those whose tags match the flags. It then runs testDesignStyles once per kept style,
     * so each style writes its own result file. With both flags true every style is tested; with
     * both false none is.
     */
    public static void testAllStyles(UIController controller, boolean tagUnnamed, boolean tagNamed) throws InterruptedException {

        final CWResources factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
        for (int bookId : sDesignStyleTestBooks) {
            try {
                String articleType = factory.getArticleProvider().getArticleById(bookId).getType();
                // The trailing get() unwraps the category result; any error from it is not handled
                // here and propagates out of the loop.
                List<DesignCategory> designCategoryCategories = UtilDesignCategories.getDesignCategories(controller, bookId).get();
                ArrayList<String> testStyleIds = new ArrayList<>();

                // Styles are listed from the source registered as "SourceOnlineAssets"; the
                // returned optional is unwrapped without a check.
                DataSource dataSource = SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource();

                for (DesignCategory designCategory : designCategoryCategories) {
                    // Children of a design category are addressed by data source id, category id
                    // and article type, so only styles for this article's type are listed.
                    final Id parentId = Id.create(dataSource.getId(), designCategory.getId(), articleType);
                    final Result<List<DTO>, DSErr> result = DS.list(dataSource, parentId);
                    if (result.hasErr()) {
                        Dlg.fixShowError(controller.getContext(), result.getErr(), Optional.none());
                    } else {
                        for (DTO read : result.get()) {
                            // A style counts as tagged when its tag list contains the test-status
                            // feature value. Because && binds tighter than ||, the next condition
                            // reads as (untagged and tagUnnamed) or (tagged and tagNamed).
                            boolean tag = ((List) read.get(DTTags.class).get()).contains(FeaturesOnlineAssets.TEST_STATUS.getValue());
                            if (!tag && tagUnnamed || tag && tagNamed)
                                testStyleIds.add(read.get(DTId.class).get().getLastSegment());
                        }
                    }
                }
                if (!testStyleIds.isEmpty()) {
                    // One single-element array is reused for every call and always holds the
                    // current book id, so each style is tested against this article only.
                    int[] artIds = new int[1];
                    for (String batch : testStyleIds) {
                        artIds[0] = bookId;
                        testDesignStyles(controller, artIds, batch);
                    }
                }


            } catch (de.brilaro.cewe.xtci.EntityNotFoundException e1) {
                // A missing article or entity only skips the current book; the loop continues with
                // the next test article.
                e1.printStackTrace();
            }
        }

    }

    public static void testDesignStyle(UIController controller, CWProjectBook book) throws InterruptedException {
    }

    /**
     * Plane types probed for each group: the left and right page bleeds of a double page.
     */
    public static PlaneType[] sTestPlanes = new PlaneType[]{
            PlaneType.LeftPageBleed,
            PlaneType.RightPageBleed,
    };

    private static void runStylesTest(UIController controller, Integer artId, boolean tagUnnamed, boolean tagNamed) {
        // The dialog is tied to the calling thread and released in the finally block whether the
        // test completes, fails or is interrupted.
        final WaitingDialog dlg = new WaitingDialog(controller.getContext(), true, Thread.currentThread());
        // Downloadable resources are cleared first, so the following test has to download style
        // dependencies again.
        UtilDesignPreviews.clearDownloadableResources(controller);
        try {
            if(artId != null) {
                // The number is turned into a string and passed as the only style id, checked
                // against all default test articles.
                testDesignStyles(controller, sDesignStyleTestBooks, artId + "");
            } else {
                testAllStyles(controller, tagUnnamed, tagNamed);
            }

        } catch (InterruptedException e) {
            //silent death
        } finally {
            // An interruption ends the run silently; only the dialog is released.
            dlg.release();
        }
    }

    /**
     * Runs the full style check for each article id × style id pair and appends every finding to a
     * line list. Errors for one pair are logged and the loop moves on. Only an interruption skips
     * logging for that pair. In the finally block the lines are written to a file, so results are
     * saved even when the loop aborts.
     */
    public static void testDesignStyles(UIController controller, int[] artIds, String... styles) {
        final CWResources factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
        final CWWorkspace workspace = controller.getCEWE().getModule(CWMWorkspace.class).getWorkspace();
        // Collects every log line in order; it is the only output and is written to the file at
        // the end.
        final List<String> out = new ArrayList<>();
        final Procedure<String> logDispatcher = new Procedure<String>() {
            @Override
            public void apply(String line) {
                out.add(line);
            }
        };

        // Stays null unless a style is found among the locally present styles. Each match
        // overwrites it, so with several styles the file is named after the last match.
        String stylesFile = null;

        try {

            // A null array falls back to the default test articles.
            if(artIds == null)
                artIds = sDesignStyleTestBooks;

            for (int bookId : artIds) {


                for (String styleId : styles) {
                    logDispatcher.apply(String.format("----------------------------------------\n"));
                    logDispatcher.apply(String.format("TEST style=%s artId=%d\n", styleId, bookId ));

                    try {
                        DesignStyleV2 designStyle = factory.getDlcManager().getDesignStyle(styleId);

                        // Finds the local metadata with the same design element id to get a
                        // display name for the log and the file name.
                        for(DLCManager.DesignStyleMeta d : factory.getDlcManager().getAllLocallyPresentDesignStyles()) {
                            if(d.getDesignElementId().equals(designStyle.getDesignElementId())) {
                                OrientationEnum oe = null;
                                // The orientation comes from the first article category that maps
                                // to one. If none maps, oe stays null and oe.name() throws, which
                                // the outer Throwable handler logs as an unexpected error.
                                for(ArticleCategory a : factory.getArticleProvider().getArticleCategories(bookId)) {
                                    oe = OrientationEnum.fromArticleCategory(a);
                                    if(oe!=null)
                                        break;
                                }
                                logDispatcher.apply(String.format("DisplayName: %s / %s\n", d.getName(), oe.name()));
                                stylesFile = String.format("styles-test- %s - %s.txt", d.getName(), oe.name());
                                break;
                            }
                        }

                        try {

                            // Failures reported through the callback are only logged, so the font
                            // and layout checks still run even when some dependencies did not
                            // download.
                            UtilDownload.downloadStyleDependencies(factory.getDlcManager(), designStyle, 4, true, new UtilDownload.ErrorCallback() {
                                @Override
                                public void onError(final String message, final String detail, final Throwable t) {
                                    final Throwable _404;
                                    if ((_404 = get404(t)) != null) {
                                        logDispatcher.apply(String.format("DL/fail art=%d style=%s %s %s  (%s)\n", bookId, styleId, message, detail, _404.toString()));
                                    } else {
                                        logDispatcher.apply(String.format("DL/otherFail art=%d style=%s %s %s  (%s)\n", bookId, styleId, message, detail, t.toString()));
                                    }
                                }

                                // Walks the cause chain and returns the first throwable whose
                                // message contains "404". It stops at a null cause or a throwable
                                // that is its own cause. Example: an IOException wrapping an
                                // exception with message "HTTP 404" returns the inner one.
                                Throwable get404(Throwable t) {
                                    if (t.getMessage() != null && t.getMessage().contains("404"))
                                        return t;
                                    if (t.getCause() != null && t.getCause() != t)
                                        return get404(t.getCause());
                                    return null;
                                }
                            });
                        } catch (DLCManager.DLCManagerException e) {
                            logDispatcher.apply(String.format("DL/x art=%d style=%s (%s)\n", bookId, styleId, e.toString()));
                        }

                        // Each required font is resolved to its download name. Errors are logged
                        // as font/err and thrown exceptions as font/X. A name that differs from
                        // the requested one is logged as a forward, e.g. "font=A->B".
                        String[] requiredFonts = designStyle.gatherRequiredFonts();
                        for (String requiredFont : requiredFonts) {
                            try {
                                Result<String, DSErr> fontNameForDownload = factory.getDlcManager().getFontNameForDownload(requiredFont);
                                if (fontNameForDownload.hasErr()) {
                                    logDispatcher.apply(String.format("font/err art=%d style=%s font=%s %s\n", bookId, styleId, requiredFont, fontNameForDownload.getErr().toString()));
                                } else {
                                    if (!fontNameForDownload.get().equals(requiredFont)) {
                                        logDispatcher.apply(String.format("font/fwd art=%d style=%s font=%s->%s\n", bookId, styleId, requiredFont, fontNameForDownload.get()));
                                    }
                                }

                            } catch (Throwable e) {
                                logDispatcher.apply(String.format("font/X art=%d style=%s font=%s %s\n", bookId, styleId, requiredFont, e.toString()));
                            }
                        }


                        try {
                            // A hidden project is created only for this probe and removed in the
                            // finally block below, even when a check throws.
                            final Result<CWProjectBook, DSErr> book = workspace.create(CWProjectBook.class, "styleTest", DTProjectStatus.ProjectStatus.Hidden);
                            if (!book.hasErr()) {
                                try {
                                    ProjectDocumentBook proj = new ProjectDocumentBook();
                                    // The project's design style is taken from the first entry of
                                    // styles, while the log lines use the current styleId.
                                    proj.setDesignStyle(styles[0]);
                                    proj.setArticleId("" + bookId);
                                    book.get().setModel(proj);

                                    final BookEditor buh;
                                    try {
                                        ConstructionManualPhotobook template = factory.getConstructionManualsProvider().getConstructionManualPhotobook(bookId);
                                        buh = new BookEditor(factory, proj, template, book.get(), factory.getArticleProvider().getArticleCategories(bookId));
                                    } catch (EntityNotFoundException e) {
                                        throw new RuntimeException("Error in init", e);
                                    }

                                    try {
                                        // depack template into doc
                                        Group coverGroup = book.get().getModel().get().addGroup(GroupId.Cover);


                                        // Adds double pages 0 to 12 after the cover, giving 13
                                        // double-page groups to probe.
                                        for (int i = 0; i < 13; i++) {
                                            proj.addGroup(GroupId.getDoublePage(i));
                                        }
                                        // Asks the editor to lay out planes for 26 pages starting
                                        // at the cover group. An exception here is logged and the
                                        // plane checks still run on whatever groups exist.
                                        buh.updatePlanes(26, coverGroup, true);

                                    } catch (Exception ex) {
                                        logDispatcher.apply(String.format("Exception art=%d style=%s %s\n", bookId, styleId, ex.toString()));
                                    }


                                    // Group ids come from the editor, and the last entry is
                                    // treated as the final double page for the bleed skip below.
                                    List<GroupId> groupIDs = buh.getGroupIDs();
                                    for (GroupId id : groupIDs) {
                                        for (PlaneType type : sTestPlanes) {
                                            // the outer bleeds of the first and last double page are not checked
                                            if (id == GroupId.DoublePage0 && type == PlaneType.LeftPageBleed) {
                                                continue;
                                            }
                                            // Compared by identity with the last group id, so the
                                            // right bleed of the final double page is skipped.
                                            if (id == groupIDs.get(groupIDs.size() - 1) && type == PlaneType.RightPageBleed) {
                                                continue;
                                            }
                                            try {

                                                // Resolves the orientation of the style that applies
                                                // to this group and plane in the current book model.
                                                // Its ruleset is then checked for text rules.
                                                Orientation orientation = PageProperties.findMatchingOrientation(designStyle, book.get().getModel().get(), factory, id, type);

                                                Ruleset effectiveRuleset = orientation.getEffectiveRuleset();
                                                // A missing text container, a null list and an empty
                                                // list all count as "no text rules" and are logged
                                                // as an issue, not as an error.
                                                if (effectiveRuleset.getTexts() == null || effectiveRuleset.getTexts().getTexts() == null || effectiveRuleset.getTexts().getTexts().isEmpty()) {
                                                    logDispatcher.apply(String.format("Issue art=%d style=%s %s %s %s\n", bookId, styleId, id, type, "(No textrules for that plane)"));
                                                }

                                                // The cover is checked only for text rules; layout
                                                // availability is probed only for double pages.
                                                if (id != GroupId.Cover) {
                                                    // Probes image counts 1 to 9, asking each time for
                                                    // templates with exactly i images (min and max both
                                                    // i).
                                                    for (int i = 1; i < 10; i++) {
                                                        try {
                                                            // An empty result is turned into
                                                            // MissingLayoutsException so both "no templates
                                                            // found" and a thrown missing-layouts case go
                                                            // through the same logging path.
                                                            if (PageProperties.findMatchingTemplateIds(new PageProperties.PagePropertiesRuntimeData(),
                                                                    designStyle, book.get().getModel().get(), id,
                                                                    type, factory, i, i, 9999, null).isEmpty()) {
                                                                throw new PageProperties.MissingLayoutsException(i, i);
                                                            }
                                                        } catch (PageProperties.MissingLayoutsException missingLayoutsException) {
                                                            // Joins the orientation's layout collection ids with
                                                            // "+", e.g. ids a and b become "a+b", to show where
                                                            // layouts were searched.
                                                            String layoutCollections = "";
                                                            for (String layoutCollectionId : orientation.getLayoutCollectionsDesignElementIds()) {
                                                                if (!layoutCollections.isEmpty())
                                                                    layoutCollections = layoutCollections + "+";
                                                                layoutCollections = layoutCollections + layoutCollectionId;
                                                            }
                                                            logDispatcher.apply(String.format("Layouts art=%d style=%s %s %s missing for %d images layoutCollections=%s\n",
                                                                    bookId,
                                                                    styleId,
                                                                    id,
                                                                    type,
                                                                    i,
                                                                    layoutCollections
                                                            ));
                                                        } catch (ApplicationException applicationException) {
                                                            logDispatcher.apply(String.format("Exception art=%d style=%s %s %s %s\n", bookId, styleId, id, type, applicationException.toString()));
                                                        }
                                                    }
                                                }
                                            } catch (ApplicationException applicationException) {
                                                logDispatcher.apply(String.format("Exception art=%d style=%s %s %s %s\n", bookId, styleId, id, type, applicationException.toString()));
                                            }
                                        }
                                    }

                                } finally {
                                    // Runs even when a check throws, so no hidden test project is
                                    // left in the workspace.
                                    workspace.remove(book.get().getId());
                                }
                            } else {
                                // A failed project creation becomes a RuntimeException; the outer
                                // Throwable handler logs it as an unexpected error for this style.
                                throw new RuntimeException(book.getErr().asException());
                            }
                        } catch (BookEditor.BookEditorException e) {
                            logDispatcher.apply(String.format("Exception art=%d style=%s %s\n", bookId, styleId, e.toString()));
                        }
                    } catch (InterruptedException e) {
                        // An interruption is only printed; no line is logged and the loop
                        // continues with the next style.
                        e.printStackTrace();
                    } catch (DLCManager.DLCManagerException e) {
                        logDispatcher.apply(String.format("Exception art=%d style=%s %s\n", bookId, styleId, e.toString()));
                    } catch (Throwable e) {
                        // Catches everything else, including runtime exceptions from the checks
                        // above, so one bad style never stops the remaining pairs.
                        logDispatcher.apply(String.format("Unexpected error art=%d style=%s %s\n", bookId, styleId, e.toString()));
                    }


                }


            }

        } finally {

            // Without a display-name match the file gets a random UUID name, so repeated runs do
            // not overwrite each other.
            if (stylesFile == null)
                stylesFile = String.format("styles-test-%s.txt", UUID.randomUUID().toString());

            // The file goes to the external storage root; its absolute path is added as the last
            // line before writing.
            final File extDir = Environment.getExternalStorageDirectory();
            final File testfile = new File(extDir, stylesFile);
            out.add("Results saved as " + testfile.getAbsolutePath() + "\n");

            FileOutputStream stream = null;
            OutputStreamWriter writer = null;
            try {
                // The writer uses the platform default charset. A write failure is only printed,
                // and both streams are closed separately, ignoring close errors.
                stream = new FileOutputStream(testfile);
                writer = new OutputStreamWriter(stream);
                for(String s : out)
                    writer.write(s);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(writer != null)
                        writer.close();
                } catch (IOException e) {
                    //just ignore
                }
                try {
                    if(stream != null)
                        stream.close();
                } catch (IOException e) {
                    //just ignore
                }
            }

            final StringBuilder sb = new StringBuilder();
            for (String s : out) {
                sb.append(s);
            }
        }
    }

    /**
     * Registers stylesTest as the styles-test hook of the management console through a static
     * method reference.
     */
    public static void setupManagementConsole() {
        ViewManagementConsole.sStylesTest = UtilPhotobook::stylesTest;
    }

    public static void stylesTest(final UIController controller, final String str) {

    }

    /**
     * Price of an article with a given page count: the base price plus the price of the page
     * add-on for the page steps above the minimum. Example: minimum 26, step 2 and 32 intended
     * pages give 6 extra pages, i.e. 3 steps, priced by the add-on's price tier.
     */
    public static Money computeArticlePrice(final ArticleProvider provider, final int articleId, final int intendedPageCount) throws Exception {

        // Articleprice
        Money articlePrice = provider.getArticleBasePrice(articleId);

        final Article article = provider.getArticleById(articleId);
        final List<AddOn> addOnByArticle = provider.getAddOnByArticle(articleId);


        // Only pages beyond the article minimum are charged; they must form whole page steps,
        // otherwise an exception is thrown.
        final int pageCount = intendedPageCount - article.getMinPages();
        if (pageCount % article.getPageStep() != 0)
            throw new Exception("pagecount is not valid: " + pageCount);
        // The add-on category is chosen by page step size; a step with no category is rejected.
        final AddonCategory pagesForPageStep = AddonCategory.getAddonPagesForPageStep(article.getPageStep());
        if (pagesForPageStep == null) throw new Exception("no addon-category for page step");

        AddOn addon = null;
        // Takes the first add-on of the article that belongs to that category.
        for (AddOn ad : addOnByArticle) {
            if (provider.getAddonCategories(ad.getId()).contains(pagesForPageStep)) {
                addon = ad;
                break;
            }
        }
        if (addon == null) throw new Exception("No addon found " + pagesForPageStep.getName());

        // The divisibility check above makes the integer division exact, e.g. 6 / 2 = 3 steps.
        final int pages = (int) Math.ceil(pageCount / article.getPageStep());

        // Picks the tier with the largest quantity strictly below the step count. Example: tiers
        // with quantities 0, 2 and 5 and 3 steps select quantity 2.
        Price bestPrice = null;
        for (Price pp : addon.getBasePrices().getPrices()) {
            if (pp.getQuantity() < pages) {
                if (bestPrice == null || bestPrice.getQuantity() < pp.getQuantity())
                    bestPrice = pp;
            }
        }

        // With zero steps no tier is strictly below, so the first listed price is used; with steps
        // but no tier, pricing fails.
        if (bestPrice == null) {
            if (pages == 0)
                bestPrice = addon.getBasePrices().getPrices().get(0);
            else throw new Exception("no price for addon");
        }

        // Preis des AddOns
        Money addOnPrice = Money.moneyOf(provider.getCurrency(), bestPrice.getPrice()).mul(pages);

        // Total price: the tier's unit price times the number of steps, added to the base price.
        return articlePrice.add(addOnPrice);
    }

    /**
     * The bookSpecs string is used as a design style id. Loading the style may throw and
     * propagates to the caller.
     */
    public static void downloadRequirements(UIController controller, String bookSpecs) throws InterruptedException, DLCManager.DLCManagerException {
        final CWResources factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
        final DesignStyleV2 designStyle = factory.getDlcManager().getDesignStyle(bookSpecs);
        // Preview failures are only logged, so the dependency download below still runs.
        try {
            factory.getDlcManager().ensureDesignStylePreviews(bookSpecs);
        } catch (DLCManager.DLCManagerException | InterruptedException e) {
            LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
        }
        //ensure previews resolved before
        UtilDownload.downloadStyleDependencies(factory.getDlcManager(), designStyle, 4);
    }


}
