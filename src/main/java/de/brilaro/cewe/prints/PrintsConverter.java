/*
 * Turns a prints project into order positions, one per print. Later it merges every position whose
 * article id it produced into one position per article. registeredArtIds is instance state shared
 * by the two methods: convert fills it and postProcessPositions reads it, so convert must run
 * first on the same instance. Ids from earlier convert calls stay in the list. Positions with
 * other article ids pass through unchanged.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class PrintsConverter implements XTCIConverter {

    /**
     * Only membership is checked later, so the same article id added by several prints or calls
     * does no harm.
     */
    private List<Integer> registeredArtIds = new ArrayList<>();

    @Override
    public List<OrderPosition> convert(CWProject<?> project, int repeat) throws Exception {
        List<OrderPosition> ordered = new ArrayList<>();
        // The cast requires a CWProjectAbstractPrints, and any other project type fails with a
        // ClassCastException.
        for (Print print : ((CWProjectAbstractPrints) project).getPrints()) {
            OrderPosition orderPosition = new OrderPosition();
            orderPosition.setArtId(UtilPrint.getXtciArticleId(project.getCWResources(), print));
            registeredArtIds.add(orderPosition.getArtId());
            // Quantity is scaled by repeat, e.g. a print with quantity 3 and repeat 2 gives a
            // position of 6.
            orderPosition.setQuantity(print.quantity().get() * repeat);
            ordered.add(orderPosition);
        }
        return ordered;
    }

    @Override
    public List<OrderPosition> postProcessPositions(List<OrderPosition> orderPositions, @Nullable Map<String, String> contentIdSubstitute) throws Exception {
        List<OrderPosition> postProcessedPositions = new ArrayList<>();
        Map<Integer, PositionData> mayMergePositions = new HashMap<>();

        for (OrderPosition orderPosition : orderPositions) {
            String contentId = null;
            if(orderPosition.getWdyOrderPayload()!=null) {
                // The payload is treated as an Order only to read its content id. Positions
                // without a payload keep a null content id.
                contentId = ((Order)orderPosition.getWdyOrderPayload()).getContentId();
            }
            if (!registeredArtIds.contains(orderPosition.getArtId())) {
                postProcessedPositions.add(orderPosition);
                if (contentIdSubstitute != null && contentId != null) {
                    // Positions that are not merged map their own content id to itself.
                    contentIdSubstitute.put(contentId, contentId);
                }
            } else {
                // Merging sums quantities per article id, e.g. positions of 2 and 5 become one of
                // 7. The payload kept is the one from the last position seen for that article.
                mayMergePositions.putIfAbsent(orderPosition.getArtId(), new PositionData());
                PositionData positionData = mayMergePositions.get(orderPosition.getArtId());
                positionData.quantity += orderPosition.getQuantity();
                positionData.wdyOrderPayload = orderPosition.getWdyOrderPayload();
                // Each content id is recorded once per article, and a null id can be recorded as
                // well.
                if (!positionData.includedContentIds.contains(contentId)) {
                    positionData.includedContentIds.add(contentId);
                }
            }
        }

        // HashMap iteration order is unspecified, so merged positions come after the pass-through
        // ones in no fixed order.
        for (Map.Entry<Integer, PositionData> entry : mayMergePositions.entrySet()) {
            OrderPosition orderPosition = new OrderPosition();
            orderPosition.setArtId(entry.getKey());
            orderPosition.setQuantity(entry.getValue().quantity);
            orderPosition.setWdyOrderPayload(entry.getValue().wdyOrderPayload);

            if (contentIdSubstitute != null && orderPosition.getWdyOrderPayload() != null) {
                // Every content id folded into this article is redirected to the content id of the
                // kept payload, including that payload's own id.
                for (String exterminateId : entry.getValue().includedContentIds) {
                    contentIdSubstitute.put(exterminateId, ((Order) orderPosition.getWdyOrderPayload()).getContentId());
                }
            }
            postProcessedPositions.add(orderPosition);
        }

        return postProcessedPositions;
    }

    private class PositionData {
        Integer quantity = 0;
        Object wdyOrderPayload = null;
        List<String> includedContentIds = new ArrayList<>();
    }
}
