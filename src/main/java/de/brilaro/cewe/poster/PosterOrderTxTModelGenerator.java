/*
 * Builds the order document of a poster project: convertDocument assembles article id, quantity,
 * display name and area supplements from the project model, and produceDocument takes the document
 * PosterWDYPPM2TxT converts from the producer context. Both require a quantity of at least one, so
 * 0 or -1 throws IllegalArgumentException.
 */
package de.brilaro.cewe.poster;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.CWResources;

/**
 * Creates the order documents (OrderTxT model) of a poster project: one document with the
 * project's article, the quantity, the project name and the area supplements; for production the
 * pages are rendered by {@link PosterWDYPPM2TxT}.
 */
public class PosterOrderTxTModelGenerator implements OrderTxTModelGenerator, PosterOrderModel {

    private final CWResources resources;
    private final CWProjectPPM<ProjectDocumentPoster> project;

    public PosterOrderTxTModelGenerator(CWResources resources, CWProjectPPM<ProjectDocumentPoster> project) {
        this.resources = resources;
        this.project = project;
    }

    @Override
    public TxTDocument convertDocument(int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }
        ProjectDocumentPoster model = project.getModel().get();
        TxTDocument doc = new TxTDocument();
        // Article ids are stored as strings in the model; parseInt fails with
        // NumberFormatException on non-numeric text.
        doc.setArticleId(Integer.parseInt(model.getArticleId()));
        doc.setQuantity(quantity);
        doc.setTitle(project.getDisplayName());
        doc.setSupplements(WDYPPM2OrderTxT.produceAreaSupplements(model));
        return doc;
    }

    @Override
    public TxTDocument produceDocument(ProducerContext context, int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }
        TxTDocument doc = new PosterWDYPPM2TxT().convert(context, quantity);
        // A title set by the converter wins; the display name is the fallback only for a null
        // title.
        if (doc.getTitle() == null) {
            doc.setTitle(project.getDisplayName());
        }
        return doc;
    }
}
