/*
 * Both methods take the order quantity; only produceDocument receives a ProducerContext, and
 * either may throw any exception.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

/**
 * Turns a project into one order text document: without files for the price calculation, with
 * produced files for the order.
 */
public interface OrderTxTModelGenerator {
    TxTDocument convertDocument(int quantity) throws Exception;

    TxTDocument produceDocument(ProducerContext context, int quantity) throws Exception;
}
