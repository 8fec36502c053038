/*
 * Two steps in order: produce builds one project's positions for an amount, and
 * postProcessPositions later returns a reworked list for a group.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.List;

/**
 * Produces the order positions (with their files) of a project for an order, and may rework the
 * positions of a shipping group afterwards.
 */
public interface XTCIProducer {
    List<OrderPosition> produce(ProducerContext context, int amount) throws Exception;

    List<OrderPosition> postProcessPositions(List<OrderPosition> positions) throws Exception;
}
