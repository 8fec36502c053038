/*
 * Same contract as the single-document generator, except that both methods return a list of
 * documents and may throw any exception.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

import java.util.List;

/**
 * Turns a project into several order text documents (one per ordered product): without files for
 * the price calculation, with produced files for the order.
 */
public interface OrderTxTMultipleModelGenerator {
    List<TxTDocument> convertDocument(int quantity) throws Exception;

    List<TxTDocument> produceDocument(ProducerContext context, int quantity) throws Exception;
}
