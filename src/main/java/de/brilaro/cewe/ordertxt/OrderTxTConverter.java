/*
 * Turns a project into order positions for price calculation, then records content ids in a
 * caller's placeholder map. convert looks for a single-document generator first and falls back to
 * the multiple-document generator only when the first is absent, so a project offering both is
 * handled as single. Each generated TxTDocument becomes one position through
 * asOrderPositionCalculation. postProcessPositions returns the list it was given and only fills
 * the map.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OrderTxTConverter implements XTCIConverter {
    @Override
    public List<OrderPosition> convert(CWProject<?> projectManager, int productionDensity) throws Exception {

        // The abstraction is looked up again on the next line, and that second result is the one
        // used.
        if (projectManager.getAbstraction(OrderTxTModelGenerator.class).isPresent()) {
            OrderTxTModelGenerator orderTxTModelGenerator = projectManager.getAbstraction(OrderTxTModelGenerator.class).get();
            List<OrderPosition> res = new ArrayList<>();
            res.add(orderTxTModelGenerator.convertDocument(productionDensity).asOrderPositionCalculation());

            return res;
        } else if (projectManager.getAbstraction(OrderTxTMultipleModelGenerator.class).isPresent()) {
            OrderTxTMultipleModelGenerator orderTxTModelGenerator = projectManager.getAbstraction(OrderTxTMultipleModelGenerator.class).get();
            List<OrderPosition> res = new ArrayList<>();
            List<TxTDocument> docs = orderTxTModelGenerator.convertDocument(productionDensity);
            for (TxTDocument doc : docs) {
                res.add(doc.asOrderPositionCalculation());
            }

            return res;

        } else {
            // A project with neither generator fails here instead of yielding an empty list.
            throw new RuntimeException("the projectmanager " + projectManager + " does not support any known abstraction for xtci");
        }
    }

    @Override
    public List<OrderPosition> postProcessPositions(List<OrderPosition> orderPositions, @Nullable Map<String, String> placeholders) throws Exception {
        // A null map skips all work and the positions come back untouched.
        if (placeholders != null) {
            for (OrderPosition orderPosition : orderPositions) {
                if (orderPosition.getWdyOrderPayload() != null) {
                    // The payload must be an Order, or the cast throws ClassCastException.
                    Order tmp = (Order) orderPosition.getWdyOrderPayload();
                    // Each content id maps to itself, so a repeated id rewrites the same entry;
                    // the map must accept put.
                    placeholders.put(tmp.getContentId(), tmp.getContentId());
                }
            }
        }
        return orderPositions;
    }
}
