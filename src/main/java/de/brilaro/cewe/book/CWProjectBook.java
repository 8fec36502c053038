/*
 * Book project type whose model is the XML document stored as project.ppm. It parses that
 * document, lists the migrations that bring older projects up to date, and hands out the order TXT
 * generator as an abstraction. Every initEmpty overload ends in the one taking width and height:
 * it builds a BookEditor, writes the title, sets the model and saves the project name and article
 * index. autoGenerateProduct first calls initEmpty, then reopens the saved model and uses
 * BookAssistent to create the cover, cluster the photos and lay them out, and finally sets the
 * model and saves again.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.book.migration.Migrate_1_2;
import de.brilaro.cewe.book.migration.Migrate_2_3_Fix18Pages;
import de.brilaro.cewe.book.migration.Migrate_3_4_spineLogoNotMovable;
import de.brilaro.cewe.book.migration.Migrate_4_5_backgroundNotExpectedSize;
import de.brilaro.cewe.book.migration.Migrate_5_6_DisableAutoRotForSpine;
import de.brilaro.cewe.book.migration.Migrate_AddEditorHintRestriction;
import de.brilaro.cewe.book.migration.Migrate_AddSpawnPlanesSettingKeepOut;
import de.brilaro.cewe.book.migration.Migrate_Photobook_Barcode_Change;
import de.brilaro.cewe.book.migration.Migrate_SubstituteDesignStyles;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.html.BlockElement;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Class to edit book objects with. Use initEmpty or autoGenerateProduct to instantiate a book.
 */
public class CWProjectBook extends CWProjectPPM<ProjectDocumentBook> {

    /**
     * Kind identifier returned by getProjectModelKind; subclasses declare their own.
     */
    public final static String ID = "cwbook";
    /**
     * Path of the XML model that parseModel reads.
     */
    public final static String PROJECT_NAME = "project.ppm";

    /**
     * Input for autoGenerateProduct, filled through chained setters that each return this. The
     * fields are package-private and are read directly by autoGenerateProduct and by the
     * BookAssistent calls that receive the whole object.
     */
    public static class AutoGeneratorParams {
        ArticleCategory category;
        DesignStyleV2 designStyle;
        List<Id> usersPhotos;
        List<WizardImageItem> wizardImageItems;
        int idArticle;
        int pageClaim;
        int maxPhotosPerPage;
        String title;
        String name;
        int singlePages;
        /**
         * May stay null; autoGenerateProduct checks it before each progress report.
         */
        @Nullable ProgressCallback<Float> progress;
        TreeMap<String, BookAssistent.PhotoEntry> metaMap;
        List<Id> potentialCoverPhotos;

        public AutoGeneratorParams setCategory(ArticleCategory category) {
            this.category = category;
            return this;
        }

        public AutoGeneratorParams setIdArticle(int idArticle) {
            this.idArticle = idArticle;
            return this;
        }

        public AutoGeneratorParams setTitle(String title) {
            this.title = title;
            return this;
        }

        public AutoGeneratorParams setName(String name) {
            this.name = name;
            return this;
        }

        public AutoGeneratorParams setSinglePages(int singlePages) {
            this.singlePages = singlePages;
            return this;
        }

        public AutoGeneratorParams setDesignStyle(DesignStyleV2 designStyle) {
            this.designStyle = designStyle;
            return this;
        }

        public AutoGeneratorParams setUsersPhotos(List<Id> usersPhotos) {
            this.usersPhotos = usersPhotos;
            return this;
        }

        public AutoGeneratorParams setPageClaim(int pageClaim) {
            this.pageClaim = pageClaim;
            return this;
        }

        public AutoGeneratorParams setMaxPhotosPerPage(int maxPhotosPerPage) {
            this.maxPhotosPerPage = maxPhotosPerPage;
            return this;
        }

        public AutoGeneratorParams setProgress(ProgressCallback<Float> progress) {
            this.progress = progress;
            return this;
        }

        public AutoGeneratorParams setWizardImageItems(List<WizardImageItem> wizardImageItems) {
            this.wizardImageItems = wizardImageItems;
            return this;
        }

        public AutoGeneratorParams setMetaMap(TreeMap<String, BookAssistent.PhotoEntry> metaMap) {
            this.metaMap = metaMap;
            return this;
        }

        public AutoGeneratorParams setPotentialCoverPhotos(List<Id> potentialCoverPhotos) {
            this.potentialCoverPhotos = potentialCoverPhotos;
            return this;
        }
    }


    /**
     * Any failure while reading, parsing or unmarshalling yields none instead of an exception, and
     * the cause is discarded.
     */
    @Override
    protected Optional<ProjectDocumentBook> parseModel(DataSourceTransaction ts) {
        try {
            Result<ProjectDocumentBook, DSErr> r =
                    DS.read(ts, Path.create(PROJECT_NAME), i -> {
                        try {
                            Document document = XMLHelper.load(i);
                            XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
                            ProjectDocumentBook projectDocument =
                                    unmarshaller.unmarshal(document.getDocumentElement(),
                                            ProjectDocumentBook.class);
                            return Result.ok(projectDocument);

                        } catch (Throwable t) {
                            // Errors inside the read callback become a DSErr result so DS.read can
                            // report them.
                            return Result.err(DSErr.auto(t));
                        }
                    });
            if (!r.isOk()) {
                // The error result is rethrown so that the outer catch turns every failure into
                // the same none.
                throw r.getErr().asException();
            }
            return Optional.some(r.get());
        } catch (Throwable t1) {
            return Optional.none();
        }

    }

    /**
     * The first five migrations carry explicit version numbers 1 to 5; the later ones are keyed by
     * the numeric arguments passed to Migration.create. A new mutable list is returned so
     * subclasses can append to it.
     */
    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> m = new ArrayList<>();
        m.add(Migration.createFromExplicitVersion(new BookLegacyImporter(this), 1, "mcf -> ppm"));

        m.add(Migration.createFromExplicitVersion(new Migrate_1_2(getCWResources()), 2, "Issue with the bleedmargins, "
                + "which caused the right pages to get rendered wrong. Fix it. (CFWA-1370)."));

        m.add(Migration.createFromExplicitVersion(new Migrate_2_3_Fix18Pages(getCWResources()), 3, "Our HPS generated"
                + " book-templates had an ALB_28 with 18 Pages, which is absolutely invalid. Remove them."));

        m.add(Migration.createFromExplicitVersion(new Migrate_3_4_spineLogoNotMovable(getCWResources()), 4,
                "The spine logo has been set to not movable."));

        m.add(Migration.createFromExplicitVersion(new Migrate_4_5_backgroundNotExpectedSize(getCWResources()), 5,
                "Fix for background: expected that width is 4246.0 but area is 4260.0"));

        m.add(Migration.create(new Migrate_5_6_DisableAutoRotForSpine(), 2015, 6, 5, 12, 46,
                "Disable the auto rotation."));
        // The same migration class is registered a second time under a different key, so it runs
        // again as a separate step.
        m.add(Migration.create(new Migrate_5_6_DisableAutoRotForSpine(), 2015, 6, 11, 12, 46,
                "Disable the auto rotation again, coz forget to do it for creation of new books."));

        m.add(Migration.create(new Migrate_AddSpawnPlanesSettingKeepOut(), 2015, 8, 12, 16, 45,
                "Adding spawn planes on first and last page."));

        m.add(Migration.create(new Migrate_AddEditorHintRestriction(), 2016, 5, 24, 14, 24,
                "Adding Editor_Hint Restriction to first and last page"));

        m.add(Migration.create(new Migrate_Photobook_Barcode_Change(getCWResources(), this), 2017, 7, 25, 17, 59,
                "Set matrix for new barcode"));

        m.add(Migration.create(new Migrate_SubstituteDesignStyles(), 2017, 9, 11, 11, 43,
                "Substitutes old design-styles with new ones"));

        return m;
    }

    /**
     * Both generator types map to a new BookOrderTxtModelGenerator for this project; any other
     * requested type gives none.
     */
    @Override
    public <E> Optional<E> getAbstraction(Class<E> type) {
        if (type.equals(OrderTxTModelGenerator.class) || type.equals(BookOrderTxtModelGenerator.class)) {
            return Optional.some((E) new BookOrderTxtModelGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    @Override
    public List<Integer> getArticleIds() {
        // A book has exactly one article, the one in its model; this throws if no model is loaded.
        return Collections.asList(getModel().get().getArticleIdAsInt());
    }

    @Override
    public Class<ProjectDocumentBook> getProjectModelType() {
        return ProjectDocumentBook.class;
    }

    /**
     * Converts the article ids to strings for the project index entry written during save.
     */
    private DTArticles getDTArticles() {
        List<Integer> articles = getArticleIds();
        String[] strArticles = new String[articles.size()];
        for (int i = 0; i < articles.size(); i++) {
            strArticles[i] = "" + articles.get(i);
        }
        return new DTArticles(DTArticles.CWArticles.create(strArticles));
    }

    /**
     * Title defaults to nothing else here; the design style is null.
     */
    public void initEmpty(int articleId, String name, String title, int singlePages) throws Exception {
        initEmpty(articleId, name, title, singlePages, null);
    }

    /**
     * Uses the name as the title.
     */
    public void initEmpty(int articleId, String name, int singlePages) throws Exception {
        initEmpty(articleId, name, name, singlePages);
    }

    public void initEmpty(int articleId, String name, String title, int singlePages, DesignStyleV2 designStyle)
            throws Exception {
        initEmpty(articleId, name, title, singlePages, designStyle, null);
    }

    /**
     * Passes -1 for width and height, which selects the create overload without explicit size.
     */
    public void initEmpty(int articleId, String name, String title, int singlePages, DesignStyleV2 designStyle,
                          @Nullable ProgressCallback<Float> progress) throws Exception {
        initEmpty(articleId, name, title, singlePages, designStyle, progress, -1, -1);
    }

    public void initEmpty(int articleId, String name, String title, int singlePages, DesignStyleV2 designStyle,
                          @Nullable ProgressCallback<Float> progress, int width, int height) throws Exception {
        BookEditor editor;
        try {
            // A custom size is used only when both values are zero or greater.
            if (width >= 0 && height >= 0) {
                editor = BookEditor
                        .create(getCWResources(), articleId, singlePages, designStyle, this, progress, width, height);
            } else {
                editor = BookEditor.create(getCWResources(), articleId, singlePages, designStyle, this, progress);
            }

            // Writes the title on the spine and the cover before the document is taken as the
            // model.
            insertTitle(editor, title);
            editor.setTextNonEditablePageDisclaimer("Leere Seite", "Diese Seite kann nicht bearbeitet werden");

            // The model must be set before save so that the editor's document is what gets stored.
            setModel(editor.getDocument());

            // Inside the save transaction the project name is written first, and the article index
            // only if that succeeds.
            Result<None, DSErr> ok = save(CWProject.SafeKind.Auto, ts -> {
                return Scrapers.writeProjectName(ts, name).ifOk(v -> {
                    return CWProjectIndex.writeProjectArticles(ts, getDTArticles());
                });
            });

            if (!ok.isOk()) {
                throw new Exception(ok.getErr().asException());
            }

        } catch (Throwable t) {
            // Every failure, including errors and failed results already wrapped above, leaves as
            // a checked Exception.
            throw new Exception(t);
        }
    }

    /**
     * Uses the name as the title and passes the design style.
     */
    public void initEmpty(int articleId, String name, int singlePages, DesignStyleV2 designStyle) throws Exception {
        initEmpty(articleId, name, name, singlePages, designStyle);
    }

    /**
     * Progress runs 0 to 0.5 during initEmpty and 0.6 to 1 during layout; between them only the
     * single 0.6 report is made.
     */
    public void autoGenerateProduct(AutoGeneratorParams p) throws Exception {
        if (p.progress != null) {
            p.progress.notifyProgress(0f);
        }

        // Checked before initEmpty, so a call with no photos creates and saves nothing.
        if (p.usersPhotos == null || p.usersPhotos.size() < 1) {
            throw new RuntimeException("No Images in Proposal");
        }

        // create the empty book with the title on the spine, then add the cover
        initEmpty(p.idArticle, p.name, p.title, p.singlePages, p.designStyle,
                ComposedProgress.interval(p.progress, 0, 0.5f));
        LoggerFactory.getLogger(getClass()).info("initEmpty done!");
        // The editor is opened again on the model that initEmpty set, this time bound to this
        // project.
        BookEditor editor = BookEditor.edit(getCWResources(), getModel().get(), this);
        BookAssistent a = BookAssistent.create(getCWResources(), editor, getModel().get(), getDSPool());
        a.createCover(p, this);
        LoggerFactory.getLogger(getClass()).info("createCover done!");


        // Runs on the params' photo list with the per-page photo limit and page claim before
        // clustering.
        BookAssistent.utilReducePhotos(p.usersPhotos, p.maxPhotosPerPage, p.pageClaim);


        // cluster the photos to each group by which photos have to be on which page
        List<ClusterInfo> clusters = a.computeClusters(p.pageClaim, p.maxPhotosPerPage, p.wizardImageItems);

        LoggerFactory.getLogger(getClass()).info("clustering done!");
        // layout the clusters on the pages

        if (p.progress != null) {
            p.progress.notifyProgress(0.6f);
        }
        // The layout step receives a sub-range callback only when a progress callback was given.
        a.layoutClusters(this, clusters, p, p.progress != null ? ComposedProgress.interval(p.progress, .6f, 1) : null);
        LoggerFactory.getLogger(getClass()).info("layouting done!");
        // The final title is the same title that initEmpty wrote on spine and cover.
        insertTitle(editor, p.title);

        setModel(editor.getDocument());

        // This save uses the Maintenance kind, while initEmpty saved with Auto.
        Result<None, DSErr> ok = save(CWProject.SafeKind.Maintenance);

        if (!ok.isOk()) {
            throw new Exception(ok.getErr().asException());
        }
    }

    /**
     * Spine text uses Arial at normal weight, upright and left-aligned. If interrupted, the
     * interrupt flag is restored and the rest is skipped, so the title may be missing without any
     * error reaching the caller.
     */
    private void insertTitle(BookEditor editor, String title) {
        try {
            editor.setTextOnSpine(title, SkiaGraphics.getInstance().getFontManager()
                            .getFontFamily("Arial")
                            .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
                    BlockElement.InlineElementLayouter.Mode.LEFT);
            editor.setTextOnCover(title);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public XTCIConverter createXTCIConverter() {
        // Orders for this project type are converted through the order TXT path.
        return new OrderTxTConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    /**
     * Validates the photo list and reports zero progress, then delegates to
     * BookAssistent.getWizardItems with the data sources, photos, meta map and progress.
     */
    public List<WizardImageItem> getWizardItems(int idArticle, String name, int singlePages,
                                                DesignStyleV2 designStyle, DataSourcePool dataSources,
                                                List<Id> usersPhotos, int maxPhotosPerPage,
                                                int pageClaim,
                                                @Nullable ProgressCallback<Float> progress,
                                                TreeMap<String, BookAssistent.PhotoEntry> metaMap)
            throws Exception {
        if (progress != null) {
            progress.notifyProgress(0f);
        }

        // An empty or null photo list fails before any data source is touched.
        if (usersPhotos == null || usersPhotos.size() < 1) {
            throw new RuntimeException("No Images in Proposal");
        }

        return BookAssistent.getWizardItems(dataSources, usersPhotos, metaMap, progress);
    }

    @Nullable
    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // This project type has no post-processing step.
        return null;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }

}
