/*
 * Turns each print declared in a print-creative document into one order-text document, both for a
 * plain conversion and for production. Both paths read the project's current model, walk the
 * declarations map in GroupId order and multiply each print's quantity by the multiplier.
 * Production also renders the print's group page through PrintCreativeWDYPPM2TxT and attaches the
 * project meta file to the last document.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTMultipleModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the abstraction object to create an OrderTxT out of a Printcreative WDYPPM project.
 */
public class PrintCreativeOrderTxTModelGenerator implements OrderTxTMultipleModelGenerator, PrintCreativeOrderModel {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private CWProjectPPM<ProjectDocumentCreativePrint> project;

    public PrintCreativeOrderTxTModelGenerator(CWResources resources, CWProjectPPM<?> project) {
        // The cast assumes the project's model is a ProjectDocumentCreativePrint; both methods
        // read it through getModel().
        this.project = (CWProjectPPM<ProjectDocumentCreativePrint>) project;
    }

    @Override
    public List<TxTDocument> convertDocument(int multiplier) throws EntityNotFoundException, ProjectDocument.ValidationException {
        ProjectDocumentCreativePrint document = project.getModel().get();
        List<TxTDocument> txtDocuments = new ArrayList<>();
        // Throws ValidationException if two prints name the same group; an absent print list gives
        // an empty map and so an empty result.
        Map<GroupId, PrintCreativeMeta> declaredTickets = document.getCreativePrintsDeclarations();

        for (Map.Entry<GroupId, PrintCreativeMeta> kvp : declaredTickets.entrySet()) {
            TxTDocument txtDocument = new TxTDocument();
            txtDocument.setArticleId(kvp.getValue().getArticleId());
            // Example: a quantity of 3 with multiplier 2 gives 6 copies.
            txtDocument.setQuantity(kvp.getValue().getQuantity() * multiplier);
            txtDocument.setTitle(project.getDisplayName());

            // Only the area supplements of this print's group are attached here; no pages are
            // rendered on this path.
            txtDocument.setSupplements(WDYPPM2OrderTxT.produceAreaSupplements(document.getGroup(kvp.getKey())));

            txtDocuments.add(txtDocument);
        }

        return txtDocuments;
    }

    @Override
    public List<TxTDocument> produceDocument(ProducerContext context, int multiplier) throws Exception {
        ProjectDocumentCreativePrint document = project.getModel().get();
        List<TxTDocument> docs = new ArrayList<>();
        Map<GroupId, PrintCreativeMeta> declaredTickets = document.getCreativePrintsDeclarations();
        for (Map.Entry<GroupId, PrintCreativeMeta> tickets : declaredTickets.entrySet()) {
            // use the production density of this print's article
            context.setProductionDensity(context.getCWResources().getConstructionManualsProvider().getProductionDensity(tickets.getValue().getArticleId()));
            // The context is shared across iterations, so the density set just above must come
            // before each conversion.
            TxTDocument doc = new PrintCreativeWDYPPM2TxT().convert(context, tickets.getValue());
            doc.setArticleId(tickets.getValue().getArticleId());
            doc.setQuantity(tickets.getValue().getQuantity() * multiplier);
            doc.setTitle(project.getDisplayName());

            docs.add(doc);
        }

        // Only the last document gets the meta file; with no declared prints nothing is set and an
        // empty list is returned.
        if (docs.size() > 0) {
            WDYPPM2OrderTxT.setProjectMetaFile(docs.get(docs.size() - 1), context);
        }

        return docs;
    }

}
