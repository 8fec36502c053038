/*
 * End-to-end tests of a photobook built from the resource database that ships with the app. Both
 * tests register the resource frontend on the standard bus, deploy the database into a temporary
 * folder, set up fonts, open a workspace that accepts book projects, and read the minimum page
 * count of article 6001. The first test saves a book together with a store location, loads it back
 * and compares its pages and areas, checks how text is kept, and produces the order. The second
 * test checks that a change from a failed save is written by the next save.
 */
package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTStoreLocation;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResourceFactoryFrontend;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * A photobook made from the shipped resource database: created in a workspace, saved, loaded
 * again with its pages and areas, and produced into the files and quantities of its order.
 */
public class PhotobookProjectTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards; the resources, the workspace and
     * the order files all live in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Answers the resource factory's questions: deployment is allowed for any file size, progress
     * and completion are ignored, and a retryable error fails at once.
     */
    private final CWResourceFactoryFrontend frontend = new CWResourceFactoryFrontend() {
        @Override
        public boolean canDeploy(long originalFileSize) {
            return true;
        }

        @Override
        public void onProgress(Progress progress) {
        }

        @Override
        public void onDeploymentComplete(long durationMillis) {
        }

        @Override
        public OnError onRetryableError(Throwable t) {
            // Failing instead of retrying lets a deployment error end the test rather than repeat.
            return OnError.FAIL;
        }
    };

    /**
     * Never reports an interruption, so production runs through to its end.
     */
    private final ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> progress = new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
        @Override
        public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress p) {
        }

        @Override
        public boolean isInterrupted() {
            return false;
        }

        @Override
        public void interrupt() {
        }
    };

    /**
     * Keys such as "g1/a2" are built in group order and then in each group's sorted area order, so
     * comparing two lists checks both which areas exist and their order.
     */
    private static List<String> areas(ProjectDocumentBook doc) {
        List<String> ids = new ArrayList<>();
        for (Group group : doc.getGroups()) {
            for (Area area : group.getSortedAreas()) {
                ids.add(group.getId() + "/" + area.getId());
            }
        }
        return ids;
    }

    /**
     * Returns the first text area in the same walk order; a book with no text area fails the test
     * with a clear message instead of a null.
     */
    private static AreaHtml textArea(ProjectDocumentBook doc) {
        for (Group group : doc.getGroups()) {
            for (Area area : group.getSortedAreas()) {
                if (area.hasAbstraction(AreaHtml.class)) {
                    return area.getAbstraction(AreaHtml.class);
                }
            }
        }
        throw new AssertionError("the book has no text area");
    }

    @Test
    public void createdBookIsLoadedWithItsPagesAndProducedForTheOrder() throws Exception {
        MessageBusFactory.getStandardBus().registerServiceWeakly(CWResourcesFactory.MBUS_ALIAS, CWResourceFactoryFrontend.class, frontend);
        // The database is described by the zip name, database name, MD5, size and compressed size
        // taken from Version.
        CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(),
                Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), null);
        CWFonts.setupFonts(factory, SkiaGraphics.getInstance());
        File wsDir = tmp.newFolder("ws");
        CWWorkspace workspace = CWWorkspace.open(wsDir, factory, DataSourcePool.create(), "device").get();
        // Without this, the workspace could not create or load CWProjectBook.
        workspace.addProjectModelKinds(CWProjectBook.class);
        // All the page-count assertions below are derived from this minimum.
        int pages = factory.getConstructionManualsProvider().getConstructionManualPhotobook(6001).getProduction().getPages().getMinSinglePages();

        CWProjectBook book = workspace.create(CWProjectBook.class, "Urlaub", DTProjectStatus.ProjectStatus.Normal).get();
        book.initEmpty(6001, "Urlaub", "Super Urlaub", pages);
        // The model as created is kept as the reference for the area comparison after loading.
        ProjectDocumentBook saved = book.getModel().get();
        // the store the book is picked up at, kept in the workspace's saved index
        StoreLocation store = new StoreLocation();
        store.setLocId(new InnerElementInt(4711));
        // The save hook writes the store location into the index within the save; assertOk fails
        // the test on an error result.
        book.save(CWProject.SafeKind.Maintenance, t -> CWProjectIndex.writeStoreLocation(t, store)).assertOk();
        workspace.getIndex().assertOk();
        String id = book.getId();
        // Destroyed before loading, so the book comes back from storage by its id.
        book.destroy();

        CWProjectBook loaded = (CWProjectBook) workspace.load(id).get();
        try {
            ProjectDocumentBook doc = loaded.getModel().get();
            // the cover and the double pages of the book
            assertEquals(1 + (pages + 2) / 2, doc.getGroups().size());
            assertEquals(areas(saved), areas(doc));
            assertEquals(saved.getAreaCount(), doc.getAreaCount());
            // A second workspace on the same folder with a new pool, so the index is read as it
            // was stored.
            DataSource index = CWWorkspace.open(wsDir, factory, DataSourcePool.create(), "device").get().getIndex().get();
            DTO indexed = (DTO) DS.get(index, Id.create(index.getId(), id)).get();
            // 4711 is the value the save hook wrote.
            assertEquals(4711, indexed.get(DTStoreLocation.class, null).getLocId().getValue());
            // a text with '&' and '<' is kept as typed
            AreaHtml text = textArea(doc);
            HtmlTextEditorPPM.editHTML(text).setText("Tom & Jerry <3");
            // A fresh editor reads the text back; '&' and '<' must not come back escaped.
            assertEquals("Tom & Jerry <3", HtmlTextEditorPPM.editHTML(text).getText());
            // a copy of the book (the order's) keeps the text's automatic size
            text.setAutomaticallyManagedTextSize(true);
            text.setMaxAutoTextSize(12);
            // The copy is taken after both text-size settings were changed, so it has to carry
            // them.
            AreaHtml copied = textArea(ProjectDocumentBook.createCopy(doc));
            assertTrue(copied.isAutomaticallyManagedTextSize());
            assertEquals(12f, copied.getMaxAutoTextSize(), 0f);

            File folder = tmp.newFolder("order", id);
            ProducerContext context = new ProducerContext(factory, new HashMap<>(), loaded, folder, 1f,
                    ProducerContext.FileType.JPG, 90, progress, false);
            // Produces the order with quantity 2, which the position must report.
            List<OrderPosition> positions = loaded.createXTCIProducer().produce(context, 2);
            assertEquals(1, positions.size());
            assertEquals(Integer.valueOf(6001), positions.get(0).getArtId());
            assertEquals(Integer.valueOf(2), positions.get(0).getQuantity());
            // one page size per page (the cover first), then the project file for reproduction
            List<OrderPositionPart> parts = positions.get(0).getParts().getParts();
            // For 24 pages there are 26 parts: indices 0 to 24 are page sizes (the cover plus the
            // pages), and index 25 is the metafile.
            assertEquals(pages + 2, parts.size());
            for (OrderPositionPart part : parts.subList(0, pages + 1)) {
                assertEquals("pagesize", part.getType());
            }
            OrderPositionPart metafile = parts.get(pages + 1);
            assertEquals("metafile", metafile.getType());
            // The reported size has to equal the length of the file actually written.
            assertEquals(Integer.valueOf((int) new File(metafile.getFilename()).length()), metafile.getFilesize());
            assertTrue(metafile.getFilesize() > 0);
        } finally {
            // Runs even when an assertion fails, releasing the loaded book and the resource
            // factory.
            loaded.destroy();
            factory.destroy();
        }
    }

    @Test
    public void changeOfAFailedSaveIsWrittenByTheNextSave() throws Exception {
        MessageBusFactory.getStandardBus().registerServiceWeakly(CWResourcesFactory.MBUS_ALIAS, CWResourceFactoryFrontend.class, frontend);
        CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder("res"), new CWMResources.ResourceDatabase(Version.getZipFilename(),
                Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()), null);
        CWFonts.setupFonts(factory, SkiaGraphics.getInstance());
        CWWorkspace workspace = CWWorkspace.open(tmp.newFolder("ws"), factory, DataSourcePool.create(), "device").get();
        workspace.addProjectModelKinds(CWProjectBook.class);
        int pages = factory.getConstructionManualsProvider().getConstructionManualPhotobook(6001).getProduction().getPages().getMinSinglePages();
        CWProjectBook book = workspace.create(CWProjectBook.class, "Urlaub", DTProjectStatus.ProjectStatus.Normal).get();
        book.initEmpty(6001, "Urlaub", "Super Urlaub", pages);
        // This first save succeeds, so a stored version of the book exists before the failing one.
        book.save(CWProject.SafeKind.User).assertOk();
        String id = book.getId();

        // The text is changed only in the model held in memory.
        HtmlTextEditorPPM.editHTML(textArea(book.getModel().get())).setText("Tom & Jerry");
        // the write fails, so the next save with the same model still has to write it
        assertTrue(book.save(CWProject.SafeKind.User, t -> Result.err(new DSErr(DSErr.DSErrType.ChannelError, "disk full"))).hasErr());
        // A plain save with no hook; the reload below shows whether the text reached storage.
        assertFalse(book.save(CWProject.SafeKind.User).hasErr());
        book.destroy();

        CWProjectBook loaded = (CWProjectBook) workspace.load(id).get();
        try {
            assertEquals("Tom & Jerry", HtmlTextEditorPPM.editHTML(textArea(loaded.getModel().get())).getText());
        } finally {
            loaded.destroy();
            factory.destroy();
        }
    }
}
