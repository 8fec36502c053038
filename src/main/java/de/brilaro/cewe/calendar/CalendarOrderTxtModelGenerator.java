/*
 * Builds order-text documents for a calendar project in two ways. convertDocument fills the
 * article id, quantity, title and area supplements straight from the project's model.
 * produceDocument hands the producer context to CalendarWDYPPM2TxT with template output switched
 * on. Both reject a quantity below 1.
 */
package de.brilaro.cewe.calendar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate a TxtDocument based on a {@link CWProjectCalendar}
 */
public class CalendarOrderTxtModelGenerator implements OrderTxTModelGenerator {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private CWProjectCalendar project;
    private CWResources resources;

    public CalendarOrderTxtModelGenerator(CWResources resources, CWProjectCalendar project) {
        this.project = project;
        this.resources = resources;
    }

    @Override
    public TxTDocument convertDocument(int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }

        ProjectDocumentCalendar model = project.getModel().get();

        TxTDocument doc = new TxTDocument();
        // The model holds the article id as a string, so a non-numeric value fails here with a
        // NumberFormatException.
        doc.setArticleId(Integer.parseInt(model.getArticleId()));
        doc.setQuantity(quantity);
        doc.setTitle(project.getDisplayName());

        doc.setSupplements(WDYPPM2OrderTxT.produceAreaSupplements(model));

        return doc;
    }


    @Override
    public TxTDocument produceDocument(ProducerContext ctx, int quantity) throws Exception {
        if (quantity < 1) {
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }

        // Takes the resources from the context, not the ones given to the constructor.
        CalendarWDYPPM2TxT converter = new CalendarWDYPPM2TxT(ctx.getCWResources());
        return converter.convert(ctx, quantity, true);
    }
}
