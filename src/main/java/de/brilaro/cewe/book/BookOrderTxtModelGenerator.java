/*
 * Builds the order TXT model for a book project, failing on any quantity below one.
 * convertDocument fills only the document header, then adds the page-pack supplement and the
 * inherited area supplements. produceDocument takes a full page-by-page document from
 * BookWDYPPM2TxT and appends the same page-pack supplement to it. getSupplements derives that
 * supplement by comparing the book's single pages with the production minimum. The project's model
 * is read again on every call and must be a ProjectDocumentBook.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTSupplement;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookOrderTxtModelGenerator implements OrderTxTModelGenerator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read through getModel() on each conversion rather than cached, so every call sees the model
     * as it is at that moment.
     */
    private CWProject<?> project;
    private CWResources resources;

    public BookOrderTxtModelGenerator(CWResources resources, CWProject<?> project) {
        this.project = project;
        this.resources = resources;
    }

    /**
     * Produces a document with header fields and supplements but no pages; produceDocument is the
     * variant that includes pages.
     */
    @Override public TxTDocument convertDocument(int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }
        ProjectDocumentBook book = (ProjectDocumentBook) project.getModel().get();

        TxTDocument doc = new TxTDocument();
        // The article id is held as a string on the book; a non-numeric value makes parseInt throw
        // NumberFormatException.
        doc.setArticleId(Integer.parseInt(book.getArticleId()));
        doc.setQuantity(quantity);
        doc.setTitle(project.getDisplayName());
        doc.setSupplements(getSupplements(book));

        // addAll works here because getSupplements returns an ArrayList in both of its successful
        // branches, including the empty one.
        doc.getSupplements().addAll(WDYPPM2OrderTxT.produceAreaSupplements(book));

        return doc;
    }

    @Override public TxTDocument produceDocument(ProducerContext context, int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }
        ProjectDocumentBook book = (ProjectDocumentBook) project.getModel().get();

        // The converter builds pages and header itself; its supplement list may be null, hence the
        // two branches below.
        TxTDocument doc = new BookWDYPPM2TxT().convert(context, quantity);
        if (doc.getSupplements() == null) {
            doc.setSupplements(getSupplements(book));
        } else {
            doc.getSupplements().addAll(getSupplements(book));
        }

        return doc;
    }

    /**
     * Returns at most one supplement: the count of extra page packs as quantity, with the page
     * add-on's article id.
     */
    private List<TxTSupplement> getSupplements(ProjectDocumentBook book) throws EntityNotFoundException,
            ProjectDocument.ValidationException {
        // The editor is opened without a project, only to read page counts and the page step from
        // the construction manual.
        BookEditor editor = BookEditor.edit(resources, book, null);

        // pages beyond the production minimum are ordered as page packs of the page step size
        int delta = editor.getSinglePages() - editor.getConstructionManual().getProduction().getPages()
                .getMinSinglePages();
        // A book with fewer single pages than the production minimum cannot be ordered.
        if (delta < 0) {
            throw new RuntimeException("delta is " + delta);
        }

        int step = editor.getPageStep();
        // Example: 28 single pages, minimum 24, step 4 gives delta 4 and one pack; delta 6 with
        // step 4 fails here.
        if (delta % step != 0) {
            throw new RuntimeException("page pack should be multiple of " + step + " but is " + delta);
        }
        int pagePackCount = delta / step;

        AddonCategory category = AddonCategory.getAddonPagesForPageStep(step);
        // The add-on lookup runs before the zero check, so a failing lookup propagates even for a
        // book at exactly the minimum.
        List<AddOn> addons = resources.getArticleProvider().getAddOnsByArticle(book.getArticleIdAsInt(), category);

        // A new empty list rather than an immutable one, since both callers may add to it
        // afterwards.
        if (pagePackCount == 0) {
            return new ArrayList<>(0);
        }

        // Exactly one add-on must match the article and page-step category; zero or several are
        // treated as invalid data.
        if (addons.size() != 1) {
            throw new ProjectDocument.ValidationException(
                    "got unexpected page addons for " + book.getArticleIdAsInt() + " having " + addons.size());
        }

        ArrayList<TxTSupplement> txtSupplements = new ArrayList<>();
        TxTSupplement s = new TxTSupplement();
        s.setQuantity(pagePackCount);
        s.setArticleId(addons.get(0).getId());
        txtSupplements.add(s);

        return txtSupplements;
    }

}
